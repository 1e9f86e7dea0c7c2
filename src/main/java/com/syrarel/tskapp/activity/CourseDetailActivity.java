/*
 * Shows the details of one course from the user's store, chosen by the position passed in the
 * launching intent, and lets the user start learning it. onCreate does all the work: it looks the
 * course up through the course manager, decodes and frames the cover, fills in title, page count,
 * expiration date, introduction and objective, and wires the start button. The same position is
 * passed to CourseLearnMenuActivity when the course has not expired. It is also returned to the
 * caller as the result when Back is pressed.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.ImageUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseDetailActivity extends BaseActivity
{
	/**
	 * Cover size and outline thickness in dip; onCreate converts them to pixels once, and those
	 * pixel values size the framed cover bitmap.
	 */
	private static final int COURSE_IMAGE_ITEM_WIDTH_DIP = 85;
	private static final int COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;
	private static final int COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;

	private int mCourseImageViewItemWidth;
	private int mCourseImageViewItemHeight;
	private int mCourseImageViewItemOutlineWidth;

	private GenericHeaderView mGenericHeaderView;

	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mInformationTextView;
	private TextView mExpirationTextView;

	private TextView mIntroductionTitleTextView;
	private TextView mIntroductionTextView;

	private TextView mObjectiveTitleTextView;
	private TextView mObjectiveTextView;

	private Button mLearnStartButton;

	private ScrollView mDetailScrollView;

	private StoreCourse mStoreCourse;

	/**
	 * Index of the course in the course manager's store list, read from the intent with -1 when
	 * the extra is absent; it is the only key used here to find the course, to open the next
	 * activity and to report back to the caller.
	 */
	private int mStoreCoursePosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedetailactivity);
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		mCourseImageViewItemWidth = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_WIDTH_DIP);
		mCourseImageViewItemHeight = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_HEIGHT_DIP);
		mCourseImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.course_detail_activity_title));
		mCoverImageView = (ImageView) findViewById(R.id.course_icon_imageview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_text_view);
		mInformationTextView = (TextView) findViewById(R.id.course_information_text_view);
		mExpirationTextView = (TextView) findViewById(R.id.course_expiration_text_view);
		mIntroductionTitleTextView = (TextView) findViewById(R.id.course_introduction_title_text_view);
		mIntroductionTextView = (TextView) findViewById(R.id.course_introduction_text_view);
		mObjectiveTitleTextView = (TextView) findViewById(R.id.course_objective_title_text_view);
		mObjectiveTextView = (TextView) findViewById(R.id.course_objective_text_view);
		mDetailScrollView = (ScrollView) findViewById(R.id.course_detail_scrollview);
		mDetailScrollView.setSmoothScrollingEnabled(true);
		
		// 解析课程封面图片
		BitmapFactory.Options preOption = new BitmapFactory.Options();
		// This first pass reads only the image dimensions, so the full-size cover is never decoded
		// just to learn its height.
		preOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mStoreCourse.getCourse().getCover(), preOption);
		// A zero height from the bounds pass takes the else branch, which shows an empty outline
		// frame of the same size.
		if (preOption.outHeight != 0)
		{
			int heightExpected = MetrisUtil.dip2Pixel(this, mCourseImageViewItemHeight);
			int heightActual = preOption.outHeight;
			int scale = 1;
			// Picks the largest power-of-two sample size that keeps the decoded height at or above
			// heightExpected: for an outHeight of 1000 and a heightExpected of 200, the loop goes
			// to 500 (scale 2) and 250 (scale 4), then stops since 125 < 200, so inSampleSize is
			// 4.
			while (heightActual / 2 >= heightExpected)
			{
				heightActual /= 2;
				scale *= 2;
			}
			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = scale;
			Bitmap sampledBitmap = BitmapFactory.decodeFile(mStoreCourse.getCourse().getCover(), postOption);
			Bitmap outlineBitmap = ImageUtil.getOutlineBitmap(mCourseImageViewItemWidth, mCourseImageViewItemHeight, mCourseImageViewItemOutlineWidth, 0xFFCECECE, sampledBitmap);
			// The sampled bitmap is recycled right after getOutlineBitmap returns, so only the
			// returned outline bitmap reaches the view and the sampled one must not be touched
			// after this line.
			sampledBitmap.recycle();
			mCoverImageView.setImageBitmap(outlineBitmap);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			mCoverImageView.startAnimation(fadeInAnimation);
		}
		else
		{
			// A null source still yields a framed bitmap of the same pixel size, so the layout
			// keeps its shape without a cover.
			Bitmap outlineBitmap = ImageUtil.getOutlineBitmap(mCourseImageViewItemWidth, mCourseImageViewItemHeight, mCourseImageViewItemOutlineWidth, 0xFFCECECE, null);
			mCoverImageView.setImageBitmap(outlineBitmap);
		}
		mTitleTextView.setText(mStoreCourse.getCourse().getTitle());
		// 共几页
		int pages = 0;
		ArrayList<Lesson> courseLessons = mStoreCourse.getCourse().getLessons();
		if (courseLessons != null)
		{
			for (Lesson lesson : courseLessons)
			{
				if (lesson.getSections() != null)
				{
					pages += lesson.getSections().size();
				}
			}
		}
		String informationPagesString = String.format(getResources().getText(R.string.course_detail_pages).toString(), pages);
		mInformationTextView.setText(informationPagesString);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The expiration date is formatted with no null check, so every course shown here must
		// carry one.
		Date expirationDate = mStoreCourse.getCourse().getExpireDate();
		String expirationString = dateFormat.format(expirationDate);
		mExpirationTextView.setText(String.format(getResources().getText(R.string.course_detail_expiration).toString(), expirationString));
		mIntroductionTitleTextView.setText(R.string.course_introduction_title);
		mObjectiveTitleTextView.setText(R.string.course_objective_title);
		String introduction = mStoreCourse.getCourse().getIntroduction();
		mIntroductionTextView.setText(introduction);
		// %d%% prints the minimum ratio followed by a literal percent sign, so a minratio of 80
		// and a passmark of 60 read as 80% of pages viewed and a test score of at least 60.
		String objectiveString = String.format("必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。", mStoreCourse.getCourse().getMinratio(), mStoreCourse.getCourse().getPassmark());
		mObjectiveTextView.setText(objectiveString);
		mLearnStartButton = (Button) findViewById(R.id.course_download_button);
		mLearnStartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Date expiredDate = mStoreCourse.getCourse().getExpireDate();
				Date currentDate = new Date();
				// compareTo is non-negative when the expiration instant equals or follows now; the
				// comparison uses the full timestamp, not just the day, and any earlier instant
				// shows the expired toast instead.
				if (expiredDate.compareTo(currentDate) >= 0)
				{
					Intent intent = new Intent(CourseDetailActivity.this, CourseLearnMenuActivity.class);
					// Only the store position is passed on, the same key this activity used to
					// find the course.
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
					startActivity(intent);
				}
				else
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// The expired message is filled with the expiration date in the same
					// year-month-day form as the detail text.
					String expirationString = String.format(getResources().getString(R.string.my_store_course_expired_message), dateFormat.format(expiredDate));
					Toast toast = Toast.makeText(getApplicationContext(), expirationString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Back is consumed here instead of by the default handling: the store position is sent back
	 * with RESULT_OK before finishing, so the caller can tell which course was viewed. Other keys
	 * go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
			setResult(RESULT_OK, intent);
			finish();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}
