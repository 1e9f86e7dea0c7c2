/*
 * QuestionPracticeView fills itself with a list whose first row shows the chosen question scope
 * and whose other rows show question type titles. loadData fetches scopes and types through the
 * question manager while a loading dialog is shown, and only if no scopes are held yet. Tapping
 * the first row opens a single-choice dialog of scope titles, and choosing a different one
 * rewrites that first row. The scope index, level array and row list are shared between the load
 * callback, the dialog and the adapter.
 */
package com.syrarel.tskapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.QuestionManager;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionTag;
import com.syrarel.tskapp.util.ViewUtil;
import com.syrarel.tskapp.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class QuestionPracticeView extends RelativeLayout {

	private Context mContext;
	private ListView mQuestionTypeListView;
	private QuestionTypeListAdapter mQuestionTypeListAdapter;
	private List<String> typeListData;
	private Dialog loadDialog;
	/**
	 * Put in front of the scope title in row 0 by onQuestionScopeChange.
	 */
	private final String QUESTION_PREFIX = "题目范围: ";
	private String[] mLevelArray;
	private List<QuestionTag> mQuestionScope;
	private List<QuestionTag> mQuestionType;

	public QuestionPracticeView(Context context) {
		super(context);
		mContext = context;
		initView();
	}
	public QuestionPracticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	

	/**
	 * Index into mLevelArray of the scope shown in row 0; the load callback resets it to 0 and the
	 * scope dialog updates it.
	 */
	private int mCurrentSelected;
	
	

	/**
	 * Replaces row 0 in place, so typeListData must already hold a row; loadData adds one before
	 * the first call.
	 */
	private void onQuestionScopeChange(int index) {
		typeListData.remove(0);
		typeListData.add(0, QUESTION_PREFIX+mLevelArray[index]);
		if (mQuestionTypeListAdapter != null) {
			mQuestionTypeListAdapter.notifyDataSetChanged();
		}
	}
	private void initView(){
		typeListData = new ArrayList<String> ();
		
		// The dialog is built once per view and reused for every load.
		if (loadDialog == null) {
			loadDialog = new MyDialog(mContext, R.style.myDialogTheme,ViewUtil.inflate(mContext, null, R.layout.commen_load_layout), new int[]{});
		}
		
		mQuestionTypeListView = new ListView(mContext);
		mQuestionTypeListView.setDrawingCacheEnabled(false);
		mQuestionTypeListView.setCacheColorHint(getResources().getColor(R.color.black));
		mQuestionTypeListView.setDivider(getResources().getDrawable(R.color.gray_line));
		mQuestionTypeListView.setDividerHeight(2);
		LayoutParams typeListParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mQuestionTypeListView.setLayoutParams(typeListParams);
		mQuestionTypeListAdapter = new QuestionTypeListAdapter();
		mQuestionTypeListView.setAdapter(mQuestionTypeListAdapter);
		mQuestionTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Only row 0, the scope row, reacts to taps; the type rows do nothing here.
				if (index == 0) {
					if(builder == null){
						builder = new AlertDialog.Builder(mContext);  
						builder.setTitle("请选择题目范围");
					}
					// The builder is kept, but its items and checked index are set again on every
					// tap, so the dialog opens on the current scope.
					builder.setSingleChoiceItems(mLevelArray, mCurrentSelected, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Picking the scope that is already selected only closes the dialog,
							// without rebuilding the row.
							if (mCurrentSelected != which) {
								mCurrentSelected = which;
								onQuestionScopeChange(mCurrentSelected);
							}
							
						}
					});
					builder.create().show();
				}
				
			}
		});
		addView(mQuestionTypeListView);
	}
	
	/**
	 * Created on the first tap of row 0 with its title, then reused.
	 */
	private AlertDialog.Builder builder;
	
	public void loadData(){
		// Once scopes are held, later calls return without a query, so the list is built only
		// once.
		if(mQuestionScope == null || mQuestionScope.size() <= 0){
			loadDialog.show();
			ManagerFactory.managerFactory().getQuestionManager().queryQuestionScope(new QuestionManager.QuestionManagerCallback() {
				
				@Override
				public void onQuestionTypesSuccessed(List<QuestionTag> tags) {
					
				}
				
				@Override
				public void onQuestionTagsRequestSuccessed(List<QuestionTag> scope, List<QuestionTag> type) {
					// Offline, the manager answers with the scopes kept by the last fetch, none before
					// the first one: that is a failed query, and the next loadData asks again.
					if (scope.size() <= 0) {
						onQuestionsRequestFail(mContext.getString(R.string.login_error_message_no_connection));
						return;
					}
					mQuestionScope = scope;
					mQuestionType = type;
					// Scope titles are copied into an array because the single-choice dialog takes
					// a String array.
					mLevelArray = new String[mQuestionScope.size()];
					for (int i = 0; i < mQuestionScope.size(); i++) {
						mLevelArray[i] = mQuestionScope.get(i).getTitle();
					}
					
					mCurrentSelected = 0;
					// Row 0 first gets the bare title so that onQuestionScopeChange has a row to
					// remove; it is then rewritten with the prefix. The type titles follow as rows
					// 1 onward.
					typeListData.add(mLevelArray[mCurrentSelected]);
					for (int i = 0; i < mQuestionType.size(); i++) {
						typeListData.add(mQuestionType.get(i).getTitle());
					}
					onQuestionScopeChange(mCurrentSelected);
					loadDialog.dismiss();
				}
				
				@Override
				public void onQuestionsRequestSucceed(ArrayList<Question> questions) {
					
				}
				
				@Override
				public void onQuestionsRequestFail(String errorString) {
					// Also reached from the empty-scope branch above, which closes the dialog and
					// shows the no-connection message.
					loadDialog.dismiss();
					Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	
	 class QuestionTypeListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return typeListData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each row is built again from typeListData.
			View v = ViewUtil.inflate(mContext, null, R.layout.question_type_item_layout);
			TextView titleText = (TextView)v.findViewById(R.id.textView1);
			titleText.setText(typeListData.get(position));
			// Row 0 gets a down-arrow drawable on its right, with bounds 10 pixels larger than the
			// drawable's minimum size, to show it opens a chooser. The other rows get text size
			// 18.
			if (position == 0) {
				Drawable drawable= getResources().getDrawable(R.drawable.arrow_down);
		        drawable.setBounds(0, 0, drawable.getMinimumWidth()+10, drawable.getMinimumHeight()+10);
				titleText.setCompoundDrawables(null, null, drawable, null);
			}else {
				titleText.setTextSize(18);
			}
			
			return v;
		}
	}
}
