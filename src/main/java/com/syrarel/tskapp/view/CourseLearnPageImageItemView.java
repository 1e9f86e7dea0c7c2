/*
 * Shows a lesson image item in a fixed-size image view and reports taps to a registered callback.
 * The image source is chosen in order: a path in the lesson's resource map, then an http or https
 * URL read from ACache or loaded through ImageManager, otherwise the item string decoded as a
 * local file. Remote and file images are decoded with a power-of-two inSampleSize that keeps the
 * decoded height at least the view height. Touches on the image go through a GestureDetector
 * first, and anything it does not handle is forwarded to the listener given to setOnTouchListener.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ImageManager;
import com.syrarel.tskapp.manager.ImageManager.IImageLoadCallback;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.util.ImageUtil;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.StyleUtil;

import java.io.File;

import org.afinal.simplecache.ACache;

public class CourseLearnPageImageItemView extends CourseLearnPageItemView {
	private ImageView mIconImageView;
	/**
	 * Box size in pixels; in the file branch the height is later recomputed from the image's
	 * aspect ratio, but only for the outline bitmap.
	 */
	private int mIconImageViewItemWidth;
	private int mIconImageViewItemHeight;
	private int mIconImageViewItemOutlineWidth;
	/**
	 * Listener passed to setOnTouchListener, read at touch time so it can be set before or after
	 * layout.
	 */
	private OnTouchListener mOnTouchListener;
	private GestureDetector mGestureDetector;
	private OnTouchListener mGestureListener;
	
	public interface CourseLearnPageImageItemViewCallback {
		void onCourseLearnPageImageSelected(CourseLearnPageImageItemView courseLearnPageImageItemView);
	}
	
	/**
	 * Notified when the image is tapped or clicked; may stay null.
	 */
	private CourseLearnPageImageItemViewCallback mCourseLearnPageImageItemViewCallback;
	public void setCourseLearnPageImageItemViewCallback(CourseLearnPageImageItemViewCallback _CourseLearnPageImageItemViewCallback) {
		mCourseLearnPageImageItemViewCallback = _CourseLearnPageImageItemViewCallback;
	}
	
	public CourseLearnPageImageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CourseLearnPageImageItemView(Context context) {
		super(context);
	}
	
	public void onSectionItemLayout() {
		int screenWidth = MetrisUtil.screenWidthInPixels(mContext);
		
		// For example, a 1080 px screen with dip2Pixel returning 30 gives 1020 px wide and 663 px
		// high.
		mIconImageViewItemWidth = screenWidth - MetrisUtil.dip2Pixel(mContext, 10) * 2;
		mIconImageViewItemHeight = (int) (mIconImageViewItemWidth * 0.65f);
		mIconImageViewItemOutlineWidth = 1;
		this.setOrientation(LinearLayout.VERTICAL);
		
		LessonImageItem lessonImageItem = (LessonImageItem) getLessonSectionItem();

		Bitmap bitmap = null;
		BitmapFactory.Options preOption = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		preOption.inJustDecodeBounds = true;

		
		// icon
		mIconImageView = new ImageView(mContext);
		// The params take the current width and height, so a later change to
		// mIconImageViewItemHeight does not resize the view.
		LinearLayout.LayoutParams iconImageViewlayoutParam = new LinearLayout.LayoutParams(mIconImageViewItemWidth, mIconImageViewItemHeight);
		iconImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		mIconImageView.setLayoutParams(iconImageViewlayoutParam);
		this.addView(mIconImageView);
		
		String img = lessonImageItem.getImage();

		// mLesson must be set before setLessonSectionItem. A key mapped to null falls through to
		// the URL check.
		if (mLesson.getLessonResourceMap().containsKey(img) && mLesson.getLessonResourceMap().get(img) != null) { // exsits
			mIconImageView.setScaleType(ScaleType.FIT_CENTER);
			mIconImageView.setImageURI(Uri.fromFile(new File(mLesson.getLessonResourceMap().get(img))));
			Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			mIconImageView.startAnimation(fadeInAnimation);
		} else if (img.startsWith("http://") || img.startsWith("https://")) { // exsits or not...
			// A cached bitmap is shown as is, without the sampling below.
			bitmap = ACache.getImageCache().getAsBitmap(img);
			if (bitmap != null) { // has cache
				mIconImageView.setScaleType(ScaleType.FIT_CENTER);
				mIconImageView.setImageBitmap(bitmap);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				mIconImageView.startAnimation(fadeInAnimation);
			} else { // no cache
				ImageManager imageManager = ManagerFactory.managerFactory().imageManager();
				// Both paths are handled: the returned bytes are decoded right away, and the
				// callback decodes the bytes it is handed in the same way.
				byte[] bytes = imageManager.loadImageData(img, new IImageLoadCallback() {
					public void imageBytesLoaded(String uri, byte[] data) {
						BitmapFactory.Options preOption = new BitmapFactory.Options();
						preOption.inJustDecodeBounds = true;

						preOption.inJustDecodeBounds = true;
						// There is no null or empty check here, so data must hold bytes.
						BitmapFactory.decodeByteArray(data, 0, data.length, preOption);
						int outHeight = preOption.outHeight;
						int baseHeight = mIconImageViewItemHeight;
						int scale = 1;
						// Halves until the next halving would drop below the target. For example,
						// 2000 px against 663 px gives 1000 px and scale 2, then stops.
						while (true) {
							if (outHeight / 2 < baseHeight)
								break;

							outHeight /= 2;
							scale *= 2;
						}

						Options postOption = new Options();
						postOption.inSampleSize = scale;
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, postOption);

						mIconImageView.setScaleType(ScaleType.FIT_CENTER);
						mIconImageView.setImageBitmap(bitmap);
						Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
						mIconImageView.startAnimation(fadeInAnimation);
					}
				});
				// Null or empty bytes get the generic_blank placeholder; the callback may still
				// replace it.
				if (bytes != null && bytes.length != 0) {
					preOption.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, preOption);
					int outHeight = preOption.outHeight;
					int baseHeight = mIconImageViewItemHeight;
					int scale = 1;
					while (true) {
						if (outHeight / 2 < baseHeight)
							break;

						outHeight /= 2;
						scale *= 2;
					}

					Options postOption = new Options();
					postOption.inSampleSize = scale;
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, postOption);

					mIconImageView.setScaleType(ScaleType.FIT_CENTER);
					mIconImageView.setImageBitmap(bitmap);
					Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
					mIconImageView.startAnimation(fadeInAnimation);
				} else {
					mIconImageView.setImageResource(R.drawable.generic_blank);
				}
			}
		} else {

				
				
			// The bounds-only pass reads the image's size from the file path.
			BitmapFactory.decodeFile(lessonImageItem.getImage(), preOption);
			
			if (preOption.outHeight > 0) {
				// For example, an 800x600 image in a 1020 px box gives (600/800)*1020 = 765 px.
				mIconImageViewItemHeight = (int) ((float) preOption.outHeight / (float) preOption.outWidth * mIconImageViewItemWidth); // 按照比例算出高度
			}
			
			if (preOption.outHeight != 0) {
				int outHeight = preOption.outHeight;
				int baseHeight = mIconImageViewItemHeight;
				int scale = 1;
				while (true) {
					if (outHeight / 2 < baseHeight)
						break;

					outHeight /= 2;
					scale *= 2;
				}

				Options postOption = new Options();
				postOption.inSampleSize = scale;
				
				bitmap = BitmapFactory.decodeFile(lessonImageItem.getImage(), postOption);
				// Keeps the aspect ratio at the new height; with 800x600 and 765 px this is
				// 800*765/600 = 1020 px.
				int targetWidth = preOption.outWidth * baseHeight / preOption.outHeight;
				// Draws a 1 px grey outline.
				Bitmap targetBitmap = ImageUtil.getOutlineBitmap(targetWidth, baseHeight, mIconImageViewItemOutlineWidth, 0xFFCECECE, bitmap);
				// Only targetBitmap is shown, so the decoded source is recycled once the outline
				// bitmap exists.
				bitmap.recycle();
				bitmap = targetBitmap;
				mIconImageView.setScaleType(ScaleType.FIT_CENTER);
				mIconImageView.setImageBitmap(bitmap);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				mIconImageView.startAnimation(fadeInAnimation);
			} else { 
				// 复用一下bitmap对象
				bitmap = ImageUtil.getOutlineBitmap(mIconImageViewItemWidth, mIconImageViewItemHeight, mIconImageViewItemOutlineWidth, 0xFFCECECE, null);
				mIconImageView.setImageBitmap(bitmap);
			}
		}
		
		mGestureDetector = new GestureDetector( new TapGestureDetector());

		mGestureListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector returns true on the up event of a single tap, because
				// TapGestureDetector handles onSingleTapUp.
				if (mGestureDetector.onTouchEvent(event)) {
					if (mCourseLearnPageImageItemViewCallback != null) 
						mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
					
					return true;
				} 

				if (mOnTouchListener != null) 
					return mOnTouchListener.onTouch(v, event);
					
				return false;
			}
		};
		
		// A consumed tap skips the view's own click handling. The click listener then covers
		// clicks raised by other means, such as performClick.
		mIconImageView.setOnTouchListener(mGestureListener);
		mIconImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCourseLearnPageImageItemViewCallback != null) 
					mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
			}
		});
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
		super.setOnTouchListener(l);
	}
	
	class TapGestureDetector extends SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

}
