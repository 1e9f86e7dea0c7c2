package com.syrarel.tskapp.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ImageManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.MetrisUtil;

import org.afinal.simplecache.ACache;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CourseLearnImageActivity extends BaseActivity
{
	private ImageView mImageView;

	private String mImageFile;

	private PhotoViewAttacher mAttacher;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnimageactivity);
		// The extra must be present, since startsWith is called on it with no null check.
		mImageFile = getIntent().getStringExtra(IntentExtraKeys.COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING);
		mImageView = (ImageView) findViewById(R.id.iv_photo);

		/**** 网络图片先查缓存，本地图片直接解码 ******/
		if (mImageFile.startsWith("http://") || mImageFile.startsWith("https://"))
		{
			Bitmap bitmap = ACache.getImageCache().getAsBitmap(mImageFile);
			if (bitmap != null)
			{
				mImageView.setImageBitmap(bitmap);
			}
			else
			{
				loadImage(mImageFile);
			}
		}
		else
		{
			mImageView.setImageBitmap(BitmapFactory.decodeFile(mImageFile));
		}

		// Created after whichever branch above ran, so it wraps the view in every case.
		mAttacher = new PhotoViewAttacher(mImageView);
		// 单击界面，退出图片浏览
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener
	{

		@Override
		public void onPhotoTap(View view, float x, float y)
		{
			// Any tap on the photo closes the viewer.
			finish();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * 加载网络图片
	 * 
	 */
	private void loadImage(String img)
	{
		// Called from onCreate before mAttacher is assigned. Bytes returned directly are decoded
		// in the branch below, while bytes delivered through imageBytesLoaded go through the
		// callback, which uses the attacher.
		ImageManager imageManager = ManagerFactory.managerFactory().imageManager();

		byte[] bytes = imageManager.loadImageData(img, new ImageManager.IImageLoadCallback()
		{
			@Override
			public void imageBytesLoaded(String imageUrl, byte[] imageBytes)
			{
				BitmapFactory.Options preOption = new BitmapFactory.Options();
				preOption.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);

				// The target height is 65% of the screen width. On a 1080-pixel-wide screen that
				// is 702, so a 3000-pixel-high image halves to 1500 and then 750 and stops at
				// sample size 4, since 375 < 702.
				int heightExpected = (int) (MetrisUtil.screenWidthInPixels(CourseLearnImageActivity.this) * 0.65f);
				int heightActual = preOption.outHeight;
				int scale = 1;
				while (heightActual / 2 >= heightExpected)
				{
					heightActual /= 2;
					scale *= 2;
				}
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, postOption);

				// The attacher, attached by now, keeps the view's matrix scale type and fits the image
				mImageView.setImageBitmap(bitmap);
				mAttacher.update();
				Animation fadeInAnimation = AnimationUtils.loadAnimation(CourseLearnImageActivity.this, android.R.anim.fade_in);
				mImageView.startAnimation(fadeInAnimation);
			}
		});

		// Null or empty bytes show the blank drawable instead of a decoded image.
		if (bytes == null || bytes.length == 0)
		{
			mImageView.setImageResource(R.drawable.generic_blank);
		}
		else
		{
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			preOption.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, preOption);

			// Same downsampling as in the callback, based on 65% of the screen width.
			int heightExpected = (int) (MetrisUtil.screenWidthInPixels(this) * 0.65f);
			int heightActual = preOption.outHeight;
			int scale = 1;
			while (heightActual / 2 >= heightExpected)
			{
				heightActual /= 2;
				scale *= 2;
			}
			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, postOption);

			// This path runs before the attacher is created, so the scale type is set on the view
			// directly.
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setImageBitmap(bitmap);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(CourseLearnImageActivity.this, android.R.anim.fade_in);
			mImageView.startAnimation(fadeInAnimation);
		}
	}
}
