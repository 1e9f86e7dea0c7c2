/*
 * Lists the user's store courses whose status is 3 and lets the user clear one of them. onCreate
 * loads the courses on a worker thread and hands them to mHandler, which makes every change to
 * mDownloadedCourses and picks the list or the empty view. Tapping a row's clear button goes
 * through the list's item listener to a confirm dialog. Confirming starts a second thread that
 * stops lesson and package downloads, deletes the course's files, resets it through CourseManager,
 * broadcasts an update and asks the handler to drop the row.
 */
package com.syrarel.tskapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.LessonManager;
import com.syrarel.tskapp.manager.LessonManagerPool;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.PackageManager;
import com.syrarel.tskapp.manager.PackageManagerPool;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadsClearActivity extends BaseActivity {
	private GenericHeaderView mGenericHeaderView;
	/**
	 * Shared by the adapter, the handler and the clearing thread; that thread reads an entry by
	 * row position and reads the size before the handler removes the row.
	 */
	private ArrayList<StoreCourse> mDownloadedCourses;
	private ListView mDownloadsListView;
	private DownloadsListViewAdapter mDownloadsListViewAdapter;
	/**
	 * Shown instead of the list when no course remains; the adapter's notifyDataSetChanged also
	 * switches it by count.
	 */
	private View mDownloadsEmptyView;
	
	/**
	 * Created in onCreate, so it runs on the main thread. Every message first hides the progress
	 * dialog; what 0 shows the list and refreshes it, what 1 shows the empty view. A message's
	 * object is the courses the loading thread found or the course the clearing thread cleared:
	 * the adapter's list changes only here, on the main thread, right before its refresh.
	 */
	private Handler mHandler = new Handler(){
		public void dispatchMessage(Message msg){
			hideProgressDialog();
			// The clearing thread sends the same instance it read from this list, so remove finds
			// it even if StoreCourse does not override equals.
			if(msg.obj instanceof StoreCourse){
				mDownloadedCourses.remove(msg.obj);
			}else if(msg.obj != null){
				mDownloadedCourses.addAll((ArrayList<StoreCourse>)msg.obj);
			}
			switch(msg.what){
			case 0:
				// 更新列表
				mDownloadsEmptyView.setVisibility(View.GONE);
				mDownloadsListView.setVisibility(View.VISIBLE);
				mDownloadsListViewAdapter.notifyDataSetChanged();
				break;
			case 1:
				// 显示空
				mDownloadsEmptyView.setVisibility(View.VISIBLE);
				mDownloadsListView.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.downloadclearactivity);
		// Stays up until the loading thread's message reaches the handler, which hides it first.
		super.showProgressDialog();
		
		// 加载页面标题
		mGenericHeaderView = (GenericHeaderView)findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.downloads_clear_activity_title));
		// 设置返回按键的监听
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 设置已下载列表
		mDownloadedCourses = new ArrayList<StoreCourse>();
		mDownloadsListView = (ListView)findViewById(R.id.downloads_clear_listview);
		mDownloadsListViewAdapter = new DownloadsListViewAdapter();
		mDownloadsListView.setAdapter(mDownloadsListViewAdapter);
		
		// 增加监听
		mDownloadsListView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// 清除课程
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsClearActivity.this);
				builder.setMessage("您确定要删除已下载的课程吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog covers the clearing thread, and the handler hides it
						// when the thread's message arrives.
						DownloadsClearActivity.this.showProgressDialog();
						new Thread(){
							@Override
							public void run() {		
								// The position captured at tap time still matches this list,
								// because the row is only removed later, by the handler.
								StoreCourse course = mDownloadedCourses.get(position);
								
								// 停止下载
								LessonManagerPool lessonManagerPool = 
										ManagerFactory.managerFactory().lessonManagerPool();
								// Lesson managers are keyed by course id and lesson id joined by a
								// hyphen; for example, course 12 with lesson 5 gives "12-5". Each
								// one found is cancelled and taken out of the pool.
								if(course.getCourse() != null && course.getCourse().getLessons() != null){
									for(int i=0; i<course.getCourse().getLessons().size(); i++){
										String _key = String.format("%s-%s", 
												course.getId(), course.getCourse().getLessons().get(i).getId());
										if(lessonManagerPool.hasLessonManager(_key)){
											LessonManager lessonManager = lessonManagerPool.getLessonManager(_key);
											lessonManager.cancelPackageRequest();
											lessonManagerPool.removeLessonManager(_key);
										}
									}
								}
								
								// 删除本地文件
								// 1、删除目录
								String downloadPath = course.getExtract();
								if(downloadPath != null && downloadPath.length() > 0){
									File downloadFile = new File(downloadPath);
									if(downloadFile.exists()){
										deleteRecursive(downloadFile);
									}
								}
								// 2、删除下载包
								String downloadPackage = course.getDownload();
								if(downloadPackage != null && downloadPackage.length() > 0){
									File packageFile = new File(downloadPackage);
									if(packageFile.exists()){
										// deleteRecursive only acts on directories, so when the
										// package is a plain file the delete call below is what
										// removes it.
										deleteRecursive(packageFile);
										packageFile.delete();
									}
								}
								
								// 清除数据库，初始化这个课程
								CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
								courseManager.clearStoreCourse(course);
								
								// 处理正在下载的课程
								PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
								// The package manager is cancelled and removed only while progress
								// is below 97; at 97 or above it stays in the pool.
								if(packageManagerPool.hasPackageManager(course) && course.getProgress() < 97){
									PackageManager packageManager = 
											packageManagerPool.getPackageManager(course);
									packageManager.cancelPackageRequest();
									packageManagerPool.removePackageManager(course);
								}
								
								// 发送广播
								Intent intent = new Intent(IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE);
								DownloadsClearActivity.this.sendBroadcast(intent);
								
								// 列表操作: the handler removes the course
								if(mDownloadedCourses.size() <= 1){
									mHandler.obtainMessage(1, course).sendToTarget();
								}else{
									mHandler.obtainMessage(0, course).sendToTarget();
								}
							}
						}.start();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		mDownloadsListView.setBackgroundColor(getResources().getColor(R.color.white));
		// Must be found before the loading thread starts below, because the handler uses this view
		// on every message.
		mDownloadsEmptyView = (View)findViewById(R.id.downloads_clear_empty_layout);
		mDownloadsEmptyView.setBackgroundColor(getResources().getColor(R.color.white));
		
		new Thread(){
			@Override
			public void run() {
				CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
				ArrayList<StoreCourse> courses = courseManager.getMyStoreCourses();
				ArrayList<StoreCourse> downloadedCourses = new ArrayList<StoreCourse>();
				for(StoreCourse course : courses){
					// Only status 3 courses are kept. An empty result sends what 1 with no object,
					// so the handler adds nothing.
					if(course.getStatus() == 3){
						downloadedCourses.add(course);
					}
				}
				
				// 告诉UI线程，更新列表: the handler adds the courses to the list
				if(downloadedCourses.size() <= 0){
					mHandler.sendEmptyMessage(1);
				}else{
					mHandler.obtainMessage(0, downloadedCourses).sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * Walks a directory depth first, deleting files directly and subdirectories by recursion, then
	 * deletes the emptied directory. A path that is not a directory is left untouched.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()){
	        String[] children = fileOrDirectory.list();
	        for (int i = 0; i < children.length; i++){
	             File temp = new File(fileOrDirectory, children[i]);
	        	 if(temp.isDirectory()){
	                deleteRecursive(temp);
	        	 }else{
	        	    temp.delete();
		        }
	        }
	        
	        fileOrDirectory.delete();
	    }
	}
	
	private class DownloadsListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDownloadedCourses.size();
		}

		@Override
		public Object getItem(int position) {
			 return mDownloadedCourses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; getView passes the same value for both when it
			// forwards a click.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StoreCourse storeCourse = mDownloadedCourses.get(position);
			DownloadedCourseListViewItem view;
			if(convertView == null){
				view = new DownloadedCourseListViewItem(DownloadsClearActivity.this);
			}else{
				view = (DownloadedCourseListViewItem)convertView;
			}
			view.setStoreCourse(storeCourse);

			final int itemPosition = position;
			// The row's setOnClickListener binds only the clear button, so the button forwards to
			// the list's item listener and its confirm dialog, passing the ListView as both parent
			// and view.
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mDownloadsListView.getOnItemClickListener().onItemClick(
							mDownloadsListView, mDownloadsListView, 
							itemPosition, itemPosition);
				}
			});
			return view;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Keeps the empty view in step with the count on every refresh, then lets BaseAdapter
			// notify the ListView.
			if(getCount() > 0){
				mDownloadsEmptyView.setVisibility(View.GONE);
			}else{
				mDownloadsEmptyView.setVisibility(View.VISIBLE);
			}
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * One list row: inflates its layout into itself and shows a course's title and limit date.
	 */
	private class DownloadedCourseListViewItem extends LinearLayout {
		private Context mContext;
		private TextView mTitleTextView;
		private TextView mDescriptionTextView;
		private Button  mClearButton;
		
		public DownloadedCourseListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public DownloadedCourseListViewItem(Context context) {
			super(context);
			initView(context);
		}
		
		/**
		 * Overrides View.setOnClickListener, so a listener set on the row goes to the clear button
		 * only.
		 */
		public void setOnClickListener(OnClickListener listener){
			mClearButton.setOnClickListener(listener);
		}

		private void initView(Context context){
			this.mContext = context;
			LayoutInflater inflater = 
					(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this row as root attaches the layout to it, so the lookups below
			// search that layout.
			View view = inflater.inflate(R.layout.downloadclearactivity_listview_item, this);
			mTitleTextView = (TextView)view.findViewById(R.id.more_card);
			mDescriptionTextView = (TextView)view.findViewById(R.id.listview_description_textview);
			mClearButton = (Button)view.findViewById(R.id.listview_clear_button);
		}

		@SuppressLint("SimpleDateFormat")
		public void setStoreCourse(StoreCourse storeCourese) {
			// Status 3 and status 2 fill the row the same way: the title, then the limit date
			// formatted as year-month-day and appended to the expiry label. Any other status
			// leaves the views unchanged.
			if(storeCourese.getStatus() == 3){
				mTitleTextView.setText(storeCourese.getTitle());
				
				Date expiredDate = storeCourese.getLimit();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String expiredDateString = simpleDateFormat.format(expiredDate);
				mDescriptionTextView.setText(
						getResources().getString(R.string.downloads_clear_expired_date
								).concat(expiredDateString));
			}else if(storeCourese.getStatus() == 2){
				mTitleTextView.setText(storeCourese.getTitle());
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String expiredDateString = simpleDateFormat.format(storeCourese.getLimit());
				mDescriptionTextView.setText(
						getResources().getString(R.string.downloads_clear_expired_date
								).concat(expiredDateString));
			}
		}
	}
}
