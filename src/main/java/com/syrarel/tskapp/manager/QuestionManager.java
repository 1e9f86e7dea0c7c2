/*
 * Keeps a per-user SQLite cache of questions, their answer options, category lists, favourites and
 * the user's answers, and fronts a QuestionLoader that fetches the same data from a server. The
 * scope, tag and question queries check network state first. When online they install a fresh
 * loader callback, ask the loader, write what comes back into the local tables and pass it on
 * through the caller's QuestionManagerCallback. When offline, or when the request fails, they read
 * the cached tables instead. The loader, the callback and the cached lists are instance fields
 * shared by all requests, so each new request replaces the callback the previous one set. Answers
 * go both to local tables through addMyAnswerQuestions and to the server through syncAnswers, and
 * answerReport merges local statistics with server ranking figures.
 */
package com.syrarel.tskapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.loader.QuestionLoader;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionItem;
import com.syrarel.tskapp.model.QuestionTag;
import com.syrarel.tskapp.util.DateUtil;
import com.syrarel.tskapp.util.TimeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionManager {
	/**
	 * Format pattern for the database file name; the constructor fills in the user ID, so each
	 * user gets a separate database, e.g. ID "abc" gives "question_abc.db".
	 */
	private final String NAME = "question_%s.db";
	private Context mContext;
	private SqliteHelper dbHelper;
	/**
	 * Levels handed to QuestionLoader.setLevel to choose what requestQuestionTags fetches: scopes
	 * and then question types under queryQuestionScope, and the tags of one type under
	 * queryQuestionTags.
	 */
	protected final int SCOPE_LEVEL = 1;
	protected final int QUESTION_TAG_LEVEL = 2;
	protected final int QUESTION_TYPE_LEVEL = 3;

	/**
	 * Callback of the most recent public query. Every asynchronous or local result is reported
	 * here, so a second query started before the first one finishes takes over the first one's
	 * results.
	 */
	private QuestionManagerCallback mCallback;
	/**
	 * Created lazily and shared by every request; each request installs its own
	 * QuestionLoader.Callback, which replaces the one before.
	 */
	private QuestionLoader mQuestionLoader;
	/**
	 * A non-empty mQuestionScope makes queryQuestionScope do nothing. mQuestions is cleared and
	 * refilled by each question query, so a list handed out earlier changes under the caller.
	 */
	private List<QuestionTag> mQuestionScope;
	private List<QuestionTag> mQuestionType;
	private List<QuestionTag> mQuestionTags;
	private List<Question> mQuestions;

	/**
	 * query and queryQuestionsFromStore read these columns by position: 0 id, 1 questionID, 2
	 * title, 4 scope, 5 tagType, 6 type, 7 hardLevel, 8 content, 9 rightAnswer, 10 answerXq, 11
	 * answerJiex, 13 isStore. Adding or reordering columns shifts those indices. parentID is 0 for
	 * top-level questions and the parent's questionID for child questions.
	 */
	private final String CREATE_QUESTION_SQL = "create table if not exists question(id integer PRIMARY KEY AUTOINCREMENT, questionID integer not null,title text, childTitle text, scope integer, tagType integer, type integer, hardLevel integer, content text, rightAnswer text, answerXq text, answerJiex text, classID integer, isStore integer, parentID integer)";
	private final String CREATE_QUESTION_STORE_SQL = "create table if not exists question_store(id integer primary key autoincrement, questionID integer, questionType integer)";
	/**
	 * Readers take itemIndex from column 1 and itemText from column 2; addQuestions keeps one row
	 * per questionID and itemIndex by looking the pair up before inserting.
	 */
	private final String CREATE_QUESTION_ITEM_SQL = "create table if not exists question_item(questionID integer,itemIndex integer, itemText text)";
	/**
	 * Selects favourites (isStore = 1) of one question type; the join drops questions whose
	 * tagType has no row in question_type.
	 */
	private final String SELECT_STORE_QUESTION_SQL = "select q.* from question_type qt join question q on qt.id = q.tagtype where q.isstore = 1 and q.tagtype = ?";
	private final String CREATE_MY_ANSWER_QUESTION_SQL = "create table if not exists my_answer_question(id integer primary key autoincrement,questionID integer, myAnswer text, answerDate timestamp)";
	private final String CREATE_RECORD_SQL = "create table if not exists answer_record(id integer primary key autoincrement, answer_time integer)";
	/**
	 * Unlike the other tables these two have no "if not exists"; they are only created from
	 * onCreate.
	 */
	private final String CREATE_QUESTION_SCOPE_SQL = "create table question_scope(id integer, title text)";
	private final String CREATE_QUESTION_TYPE_SQL = "create table question_type(id integer, title text)";

	private final String CREATE_QUESTION_TAG_SQL = "create table if not exists question_tag(id integer, title text, questionType integer)";
	private final String QUERY_QUESTION_TAG_SQL = "select * from question_tag where questionType = ? order by id";
	/**
	 * One row per question type that has at least one favourite: its id, its title and the number
	 * of favourites.
	 */
	private final String QUERY_STORE_QUESTION_GROUP_BY_QUESTION_TYPE = "select qt.id, qt.title,count(1) from question_type qt join question q on qt.id = q.tagtype where q.isstore = 1 group by qt.id";
	private final String QUERY_STORE_QUESTION_BY_QUESTION_TYPE = "select q.* from question_store qs join question q on qs.questionID = q.questionID join question_type qt on qt.id = q.tagType where qt.id = ?";

	public QuestionManager(Context ctx) {
		mContext = ctx;
		// Needs a logged-in user from the account manager, because the user ID names the database
		// file.
		String userID = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
		String dbName = String.format(NAME, userID);

		// SQLiteOpenHelper opens lazily: the file is created and onCreate runs on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new SqliteHelper(mContext, dbName, null, TskApplication.DBVERSION);
	}

	/**
	 * Afterwards dbHelper is null and every database method of this manager would throw, so this
	 * belongs at the end of the manager's use.
	 */
	public void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Records one practice session. A question with child questions adds one row per child and
	 * none for itself; any other question adds one row. All rows share one timestamp, and a single
	 * answer_record row stores the session's answerTime. E.g. two questions, one with three
	 * children, give four my_answer_question rows and one answer_record row.
	 */
	public void addMyAnswerQuestions(List<Question> questions, long answerTime) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Date date = Calendar.getInstance().getTime();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			if (q.getChildQuestions() != null && q.getChildQuestions().size() > 0) {
				for (int j = 0; j < q.getChildQuestions().size(); j++) {
					Question cq = q.getChildQuestions().get(j);
					ContentValues values = new ContentValues();
					values.put("questionID", cq.getQuestionID());
					values.put("myAnswer", cq.getMyAnswer());
					values.put("answerDate", DateUtil.toLongDateString(date));
					sd.insert("my_answer_question", null, values);
				}
			} else {
				ContentValues values = new ContentValues();
				values.put("questionID", q.getQuestionID());
				values.put("myAnswer", q.getMyAnswer());
				values.put("answerDate", DateUtil.toLongDateString(date));
				sd.insert("my_answer_question", null, values);
			}
		}
		ContentValues values = new ContentValues();
		values.put("answer_time", answerTime);
		sd.insert("answer_record", null, values);

	}

	@SuppressWarnings("rawtypes")
	private Object queryFromServer(String methodName, Object... args) {
		Object result = null;
		if (mQuestionLoader == null)
			mQuestionLoader = new QuestionLoader(mContext);
		try {
			Class[] parameterTypes = null;
			if (args != null) {
				parameterTypes = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					parameterTypes[i] = args[i].getClass();
				}
			}
			Method method = mQuestionLoader.getClass().getMethod(methodName, parameterTypes);
			result = method.invoke(mQuestionLoader, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Loads scopes and question types and reports both through onQuestionTagsRequestSuccessed.
	 * Nothing happens, and no callback fires, while scopes are already cached. The remote path is
	 * taken only when the network is up and no loader exists yet; it chains two requests on the
	 * same loader, each success replacing its local table. Otherwise the cached tables are read.
	 */
	public void queryQuestionScope(QuestionManagerCallback callback) {
		mCallback = callback;
		if (mQuestionScope == null || mQuestionScope.size() <= 0) {
			// Fresh lists, so that queryTags appends to empty ones on the local path.
			mQuestionScope = new ArrayList<QuestionTag>();
			mQuestionType = new ArrayList<QuestionTag>();
			if (TskApplication.getInstance().checkNetworkInfo() != -1 && mQuestionLoader == null) {

				mQuestionLoader = new QuestionLoader(this.mContext);
				mQuestionLoader.setLevel(SCOPE_LEVEL);
				mQuestionLoader.setCallback(new QuestionLoader.Callback() {

					@Override
					public void onQuestionsRequestSuccessed(List<Question> l) {

					}

					@Override
					public void onQuestionTimestampRequestSuccessed(String t) {

					}

					@Override
					public void onQuestionTagsRequestSuccessed(List<QuestionTag> result) {
						mQuestionScope = result;
						addQuestionScope(mQuestionScope);
						// The level has to change before the second requestQuestionTags, so that
						// the same loader fetches question types instead of scopes again.
						mQuestionLoader.setLevel(QUESTION_TAG_LEVEL);
						mQuestionLoader.setCallback(new QuestionLoader.Callback() {

							@Override
							public void onQuestionsRequestSuccessed(List<Question> l) {

							}

							@Override
							public void onQuestionTimestampRequestSuccessed(String t) {

							}

							@Override
							public void onQuestionTagsRequestSuccessed(List<QuestionTag> result) {
								mQuestionType = result;
								addQuestionType(mQuestionType);
								mCallback.onQuestionTagsRequestSuccessed(mQuestionScope, mQuestionType);
							}

							@Override
							public void onQuestionTimestampRequestFailed() {

							}

							// Falls back to the local copy, which holds the scopes just stored.
							@Override
							public void onQuestionTagsRequestFailed() {
								// Emptied first because queryTags appends every stored scope,
								// which would otherwise double the list just received.
								mQuestionScope = new ArrayList<QuestionTag>();
								queryTags();
							}

							@Override
							public void onQuestionsRequestFailed() {

							}

							@Override
							public void onQuestionReportSuccessed(Map<String, Integer> paiMMap) {

							}

							@Override
							public void onQuestionReportFailed() {

							}
						});

						mQuestionLoader.requestQuestionTags();
					}

					@Override
					public void onQuestionTimestampRequestFailed() {

					}

					@Override
					public void onQuestionTagsRequestFailed() {
						// The first request failed, so mQuestionScope and mQuestionType are still
						// the empty lists created above, and queryTags fills both from the tables.
						queryTags();
					}

					@Override
					public void onQuestionsRequestFailed() {

					}

					@Override
					public void onQuestionReportSuccessed(Map<String, Integer> paiMMap) {

					}

					@Override
					public void onQuestionReportFailed() {

					}
				});

				mQuestionLoader.requestQuestionTags();
			} else {
				queryTags();
			}

		}
	}

	// Without a type, loads scopes and question types from the local db; otherwise the tags of the given type.
	private void queryTags(int... questionType) {
		if (questionType == null || questionType.length == 0) {
			SQLiteDatabase sd = dbHelper.getReadableDatabase();
			Cursor cursor = sd.rawQuery("select * from question_scope", null);
			while (cursor.moveToNext()) {
				QuestionTag tag = new QuestionTag();
				tag.setId(cursor.getInt(0));
				tag.setTitle(cursor.getString(1));
				mQuestionScope.add(tag);
			}
			cursor.close();
			cursor = sd.rawQuery("select * from question_type", null);
			while (cursor.moveToNext()) {
				QuestionTag tag = new QuestionTag();
				tag.setId(cursor.getInt(0));
				tag.setTitle(cursor.getString(1));
				mQuestionType.add(tag);
			}
			cursor.close();
			mCallback.onQuestionTagsRequestSuccessed(mQuestionScope, mQuestionType);
		} else {
			// mQuestionTags is appended to and so must be non-null; queryQuestionTags creates or
			// clears it before it reaches here.
			SQLiteDatabase sd = dbHelper.getReadableDatabase();
			Cursor cursor = sd.rawQuery(QUERY_QUESTION_TAG_SQL, new String[] { questionType[0] + "" });

			while (cursor.moveToNext()) {
				QuestionTag tag = new QuestionTag();
				tag.setId(cursor.getInt(0));
				tag.setTitle(cursor.getString(1));
				mQuestionTags.add(tag);
			}
			cursor.close();
			mCallback.onQuestionTypesSuccessed(mQuestionTags);
		}
	}

	public List<QuestionTag> getQuestionScope() {
		return mQuestionScope;
	}

	public List<QuestionTag> getQuestionType() {
		return mQuestionType;
	}

	/**
	 * Replaces the whole table: all rows are deleted before the given list is inserted, so an
	 * empty list leaves question_scope empty. addQuestionType below works the same way on
	 * question_type.
	 */
	public void addQuestionScope(List<QuestionTag> scopes) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.delete("question_scope", null, null);
		for (int i = 0; i < scopes.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("title", scopes.get(i).getTitle());
			values.put("id", scopes.get(i).getId());
			sd.insert("question_scope", null, values);
		}
	}

	public void addQuestionType(List<QuestionTag> types) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.delete("question_type", null, null);
		for (int i = 0; i < types.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("title", types.get(i).getTitle());
			values.put("id", types.get(i).getId());
			sd.insert("question_type", null, values);
		}
	}

	/**
	 * Loads the tags of one question type. Online it fetches them at QUESTION_TYPE_LEVEL and
	 * replaces only that type's cached rows; offline or on failure it reads them from
	 * question_tag. Either way the result arrives through onQuestionTypesSuccessed.
	 */
	public void queryQuestionTags(final int questionType, QuestionManagerCallback callback) {
		mCallback = callback;
		// Cleared or created, so that the local path appends to an empty list.
		if (mQuestionTags == null) {
			mQuestionTags = new ArrayList<QuestionTag>();
		} else {
			mQuestionTags.clear();
		}
		if (TskApplication.getInstance().checkNetworkInfo() != -1) {
			if (mQuestionLoader == null)
				mQuestionLoader = new QuestionLoader(mContext);
			mQuestionLoader.setLevel(QUESTION_TYPE_LEVEL);
			mQuestionLoader.setCallback(new QuestionLoader.Callback() {

				@Override
				public void onQuestionsRequestSuccessed(List<Question> l) {

				}

				@Override
				public void onQuestionTimestampRequestSuccessed(String t) {

				}

				@Override
				public void onQuestionTagsRequestSuccessed(List<QuestionTag> result) {
					mQuestionTags = result;
					addQuestionTags(mQuestionTags, questionType);
					mCallback.onQuestionTypesSuccessed(mQuestionTags);

				}

				@Override
				public void onQuestionTimestampRequestFailed() {

				}

				@Override
				public void onQuestionTagsRequestFailed() {
					queryTags(questionType);
				}

				@Override
				public void onQuestionsRequestFailed() {

				}

				@Override
				public void onQuestionReportSuccessed(Map<String, Integer> paiMMap) {

				}

				@Override
				public void onQuestionReportFailed() {

				}
			});
			mQuestionLoader.requestQuestionTags(questionType);
		} else {
			queryTags(questionType);
		}
	}

	public void addQuestionTags(List<QuestionTag> questionTags, int questionType) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// Deletes only the rows of this questionType, so the cached tags of other types stay.
		sd.delete("question_tag", "questionType=?", new String[] { questionType + "" });

		for (int i = 0; i < questionTags.size(); i++) {
			QuestionTag tag = questionTags.get(i);
			ContentValues values = new ContentValues();
			values.put("title", tag.getTitle());
			values.put("id", tag.getId());
			values.put("questionType", questionType);
			sd.insert("question_tag", null, values);
		}
	}

	/**
	 * Fetches a question set. questionType and hardLevel go only to the server; the local fallback
	 * filters by scope and tagType alone and picks count random top-level questions. A server
	 * result is stored as top-level questions (parentID 0) before it is reported.
	 */
	public void queryQuestions(final int scope, final int tagType, String questionType, String hardLevel, final int count, QuestionManagerCallback callback) {
		mCallback = callback;
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			mQuestions.clear();
		}
		if (TskApplication.getInstance().checkNetworkInfo() != -1) {

			if (mQuestionLoader == null)
				mQuestionLoader = new QuestionLoader(mContext);
			mQuestionLoader.setCallback(new QuestionLoader.Callback() {

				@Override
				public void onQuestionsRequestSuccessed(List<Question> result) {
					mQuestions = result;
					addQuestions(mQuestions, 0);
					mCallback.onQuestionsRequestSucceed((ArrayList<Question>) mQuestions);
				}

				@Override
				public void onQuestionTimestampRequestSuccessed(String t) {

				}

				@Override
				public void onQuestionTagsRequestSuccessed(List<QuestionTag> l) {

				}

				@Override
				public void onQuestionTimestampRequestFailed() {

				}

				@Override
				public void onQuestionTagsRequestFailed() {

				}

				@Override
				public void onQuestionsRequestFailed() {
					// The server failed, so the cache answers instead, as on the offline branch.
					query(scope, tagType, count);
				}

				@Override
				public void onQuestionReportSuccessed(Map<String, Integer> paiMMap) {

				}

				@Override
				public void onQuestionReportFailed() {

				}

			});

			mQuestionLoader.requestQuestions(scope, tagType, questionType, hardLevel, count);
		} else {
			query(scope, tagType, count);
		}
	}

	/**
	 * Two passes: first up to count random top-level questions (parentid = 0) with their items,
	 * then the child questions of each, found by parentid equal to the parent's questionID. The
	 * result goes to mCallback, not to a return value.
	 */
	private void query(int scope, int tagType, int count) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// count is concatenated into the SQL, not bound. order by random() gives a fresh pick on
		// every call, e.g. count 10 returns at most 10 rows.
		String sql = "select * from question where scope = ? and tagType = ? and parentid = 0 order by random() limit " + count;

		Cursor cursor = sd.rawQuery(sql, new String[] { scope + "", tagType + "", });
		while (cursor.moveToNext()) {
			Question q = new Question();
			q.setId(cursor.getInt(0));
			q.setQuestionID(cursor.getInt(1));
			q.setTitle(cursor.getString(2));
			q.setScope(cursor.getInt(4));
			q.setTagType(cursor.getInt(5));
			q.setType(cursor.getInt(6));
			q.setHardLevel(cursor.getInt(7));
			q.setContent(cursor.getString(8));
			q.setRightAnswer(cursor.getString(9));
			q.setAnswerXq(cursor.getString(10));
			q.setAnswerJiex(cursor.getString(11));
			// isStore is 1 only for questions marked through storeQuestion.
			q.setStore(cursor.getInt(13) == 1);
			q.setItems(new ArrayList<QuestionItem>());
			mQuestions.add(q);
			// "distinct" drops identical item rows, and the items come back in itemIndex order.
			Cursor itemCursor = sd.rawQuery("select distinct * from question_item where questionID = ? order by itemIndex", new String[] { q.getQuestionID() + "" });
			while (itemCursor.moveToNext()) {
				QuestionItem qi = new QuestionItem();
				qi.setIndex(itemCursor.getInt(1));
				qi.setItemText(itemCursor.getString(2));
				q.getItems().add(qi);
			}
			itemCursor.close();
		}
		cursor.close();
		for (int i = 0; i < mQuestions.size(); i++) {
			Question q = mQuestions.get(i);
			// Child rows are matched through the parentID that addQuestions wrote; their isStore
			// column is not read.
			cursor = sd.rawQuery("select * from question where parentid = ?", new String[] { q.getQuestionID() + "" });
			while (cursor.moveToNext()) {
				Question cq = new Question();
				cq.setId(cursor.getInt(0));
				cq.setQuestionID(cursor.getInt(1));
				cq.setTitle(cursor.getString(2));
				cq.setScope(cursor.getInt(4));
				cq.setTagType(cursor.getInt(5));
				cq.setType(cursor.getInt(6));
				cq.setHardLevel(cursor.getInt(7));
				cq.setContent(cursor.getString(8));
				cq.setRightAnswer(cursor.getString(9));
				cq.setAnswerXq(cursor.getString(10));
				cq.setAnswerJiex(cursor.getString(11));
				cq.setItems(new ArrayList<QuestionItem>());
				if (q.getChildQuestions() == null)
					q.setChildQuestions(new ArrayList<Question>());
				Cursor itemCursor = sd.rawQuery("select distinct * from question_item where questionID = ? order by itemIndex", new String[] { cq.getQuestionID() + "" });
				while (itemCursor.moveToNext()) {
					QuestionItem qi = new QuestionItem();
					qi.setIndex(itemCursor.getInt(1));
					qi.setItemText(itemCursor.getString(2));
					cq.getItems().add(qi);
				}
				itemCursor.close();
				q.getChildQuestions().add(cq);
			}
			cursor.close();
		}
		mCallback.onQuestionsRequestSucceed((ArrayList<Question>) mQuestions);
	}

	/**
	 * Upserts questions by questionID and keeps an existing row's isStore, so refreshing from the
	 * server doesn't clear favourites; that flag is also copied into the Question so the caller
	 * sees it. Items are upserted by questionID and itemIndex. Children are stored recursively
	 * with parentID set to this questionID, e.g. question 42 with children 43 and 44 yields rows
	 * 43 and 44 with parentID 42. Null or empty input does nothing.
	 */
	public void addQuestions(List<Question> questions, int parentID) {
		if (questions == null || questions.size() == 0)
			return;
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			ContentValues values = new ContentValues();
			values.put("questionID", q.getQuestionID());
			values.put("title", q.getTitle());
			values.put("scope", q.getScope());
			values.put("tagType", q.getTagType());
			values.put("type", q.getType());
			values.put("hardLevel", q.getHardLevel());
			values.put("content", q.getContent());
			values.put("rightAnswer", q.getRightAnswer());
			values.put("answerXq", q.getAnswerXq());
			values.put("answerJiex", q.getAnswerJiex());
			values.put("parentID", parentID);
			// Matched by questionID, because id is a local autoincrement key that server data
			// doesn't carry.
			Cursor cursor = sd.rawQuery("select isStore from question where questionID=?", new String[] { "" + q.getQuestionID() });
			if (cursor.moveToNext()) {
				int isStore = cursor.getInt(0);
				q.setStore(isStore == 1);
				values.put("isStore", isStore);
				sd.update("question", values, "questionID=?", new String[] { "" + q.getQuestionID() });
			} else
				sd.insert("question", null, values);

			if (q.getItems() != null && q.getItems().size() > 0) {
				for (int j = 0; j < q.getItems().size(); j++) {
					QuestionItem qi = q.getItems().get(j);
					ContentValues v = new ContentValues();
					v.put("questionID", q.getQuestionID());
					v.put("itemIndex", qi.getIndex());
					v.put("itemText", qi.getItemText());
					Cursor cur = sd.rawQuery("select * from question_item where questionID=? and itemIndex = ?", new String[] { q.getQuestionID() + "", "" + qi.getIndex() });
					if (cur.moveToNext()) {
						sd.update("question_item", v, "questionID=? and itemIndex = ?", new String[] { "" + q.getQuestionID(), "" + qi.getIndex() });
					} else {
						sd.insert("question_item", null, v);
					}
					cur.close();
				}
			}

			if (q.getChildQuestions() != null && q.getChildQuestions().size() > 0) {
				addQuestions(q.getChildQuestions(), q.getQuestionID());
			}
			cursor.close();
		}
	}

	/**
	 * Each map holds typeID, typeTitle and count for one question type; types without favourites
	 * are missing because of the inner join.
	 */
	public List<Map<String, Object>> queryQuestionStore() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		Cursor cursor = sd.rawQuery(QUERY_STORE_QUESTION_GROUP_BY_QUESTION_TYPE, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("typeID", cursor.getInt(0));
			map.put("typeTitle", cursor.getString(1));
			map.put("count", cursor.getInt(2));
			result.add(map);
		}
		cursor.close();
		return result;
	}

	/**
	 * Picks favourites by the isStore flag, not from the question_store table, then attaches items
	 * and child questions the same way query does. Returns the shared mQuestions list, which the
	 * next question query clears.
	 */
	public List<Question> queryQuestionsFromStore(int questionTypeID) {
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			mQuestions.clear();
		}
		Question q = null;
		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		Cursor cursor = sd.rawQuery(SELECT_STORE_QUESTION_SQL, new String[] { questionTypeID + "" });
		while (cursor.moveToNext()) {
			q = new Question();
			q.setId(cursor.getInt(0));
			q.setQuestionID(cursor.getInt(1));
			q.setTitle(cursor.getString(2));
			q.setScope(cursor.getInt(4));
			q.setTagType(cursor.getInt(5));
			q.setType(cursor.getInt(6));
			q.setHardLevel(cursor.getInt(7));
			q.setContent(cursor.getString(8));
			q.setRightAnswer(cursor.getString(9));
			q.setAnswerXq(cursor.getString(10));
			q.setAnswerJiex(cursor.getString(11));
			q.setStore(true);
			q.setItems(new ArrayList<QuestionItem>());
			mQuestions.add(q);
			Cursor itemCursor = sd.rawQuery("select distinct * from question_item where questionID = ? order by itemIndex", new String[] { q.getQuestionID() + "" });
			while (itemCursor.moveToNext()) {
				QuestionItem qi = new QuestionItem();
				qi.setIndex(itemCursor.getInt(1));
				qi.setItemText(itemCursor.getString(2));
				q.getItems().add(qi);
			}
			itemCursor.close();
		}
		cursor.close();

		for (int i = 0; i < mQuestions.size(); i++) {
			q = mQuestions.get(i);
			cursor = sd.rawQuery("select * from question where parentid = ?", new String[] { q.getQuestionID() + "" });
			while (cursor.moveToNext()) {
				Question cq = new Question();
				cq.setId(cursor.getInt(0));
				cq.setQuestionID(cursor.getInt(1));
				cq.setTitle(cursor.getString(2));
				cq.setScope(cursor.getInt(4));
				cq.setTagType(cursor.getInt(5));
				cq.setType(cursor.getInt(6));
				cq.setHardLevel(cursor.getInt(7));
				cq.setContent(cursor.getString(8));
				cq.setRightAnswer(cursor.getString(9));
				cq.setAnswerXq(cursor.getString(10));
				cq.setAnswerJiex(cursor.getString(11));
				cq.setItems(new ArrayList<QuestionItem>());
				if (q.getChildQuestions() == null)
					q.setChildQuestions(new ArrayList<Question>());
				Cursor itemCursor = sd.rawQuery("select distinct * from question_item where questionID = ? order by itemIndex", new String[] { cq.getQuestionID() + "" });
				while (itemCursor.moveToNext()) {
					QuestionItem qi = new QuestionItem();
					qi.setIndex(itemCursor.getInt(1));
					qi.setItemText(itemCursor.getString(2));
					cq.getItems().add(qi);
				}
				itemCursor.close();
				q.getChildQuestions().add(cq);
			}
			cursor.close();
		}

		return mQuestions;
	}

	/**
	 * Changes existing rows only; an unknown questionID updates nothing. addQuestions keeps this
	 * flag when the question is fetched again.
	 */
	public void storeQuestion(int questionID, boolean store) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		if (store) {
			values.put("isStore", 1);
		} else {
			values.put("isStore", 0);
		}
		sd.update("question", values, "questionID = ?", new String[] { questionID + "" });
	}

	/**
	 * Builds the report from local tables, then asks the server for ranking values. The callback
	 * is invoked only from the loader's result, and on failure the four ranking keys are set to 0.
	 */
	public void answerReport(final AnswerReportCallback callback) {

		final Map<String, Object> reportMap = new HashMap<String, Object>();

		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		// Counts answer rows, so a question answered in three sessions counts three times.
		Cursor cursor = sd.rawQuery("select count(*) from my_answer_question", null);

		if (cursor.moveToNext()) {
			reportMap.put("practicedQuestionCount", cursor.getInt(0));
		} else {
			reportMap.put("practicedQuestionCount", 0);
		}

		if (mQuestionLoader == null) {
			mQuestionLoader = new QuestionLoader(mContext);
		}
		// An answer counts as right only when its text equals rightAnswer exactly.
		cursor = sd.rawQuery("select count(*) from my_answer_question a join question q on q.questionid = a.questionid where a.myanswer = q.rightanswer", null);
		if (cursor.moveToNext()) {
			int right = cursor.getInt(0);
			// Percentage truncated to int, e.g. 30 right of 40 gives 0.75 * 100 = 75. With no
			// answers, 0f / 0 is NaN and the int cast turns it into 0.
			reportMap.put("rightAccuracy", (int) ((float) right / (Integer) reportMap.get("practicedQuestionCount") * 100));
		} else {
			reportMap.put("rightAccuracy", 0);
		}
		cursor = sd.rawQuery("select count(1), sum(answer_time) from answer_record", null);
		if (cursor.moveToNext()) {
			reportMap.put("practiceCount", cursor.getInt(0));
			// practiceCount is the number of sessions written by addMyAnswerQuestions; the summed
			// answer_time is multiplied by 1000 before formatting.
			reportMap.put("practiceTime", TimeUtil.longTimeToString(cursor.getLong(1) * 1000));
		}

		List<QuestionItem> answeredCounts = new ArrayList<QuestionItem>();
		// Groups answers by the question type of the answered question's parent row, so only
		// answers to questions that have a parent in the table are counted. Each entry is a
		// QuestionItem holding the type title and its count.
		cursor = sd.rawQuery("select qt.title,count(*) from my_answer_question a," + " question q on a.questionid = q.questionid join question q1 on q1.questionid = q.parentid" + " join question_type qt on qt.id = q1.tagtype group by qt.id", null);
		while (cursor.moveToNext()) {
			answeredCounts.add(new QuestionItem(cursor.getString(0), cursor.getInt(1)));
		}
		reportMap.put("answeredQuestionCount", answeredCounts);
		cursor.close();
		mQuestionLoader.setCallback(new QuestionLoader.Callback() {
			@Override
			public void onQuestionTimestampRequestSuccessed(String t) {
			}

			@Override
			public void onQuestionTimestampRequestFailed() {
			}

			@Override
			public void onQuestionTagsRequestSuccessed(List<QuestionTag> l) {
			}

			@Override
			public void onQuestionTagsRequestFailed() {
			}

			@Override
			public void onQuestionsRequestSuccessed(List<Question> l) {
			}

			@Override
			public void onQuestionsRequestFailed() {
			}

			@Override
			public void onQuestionReportSuccessed(Map<String, Integer> paiMMap) {
				reportMap.put("paiM", paiMMap.get("paiM"));
				reportMap.put("paiMingAll", paiMMap.get("paiMingAll"));
				reportMap.put("accuracyPaiM", paiMMap.get("accuracyPaiM"));
				reportMap.put("accuracyPaiMingAll", paiMMap.get("accuracyPaiMingAll"));
				callback.answerReport(reportMap);
			}

			@Override
			public void onQuestionReportFailed() {
				reportMap.put("paiM", 0);
				reportMap.put("paiMingAll", 0);
				reportMap.put("accuracyPaiM", 0);
				reportMap.put("accuracyPaiMingAll", 0);
				callback.answerReport(reportMap);
			}

		});
		mQuestionLoader.requestReport();

	}

	/**
	 * Sends answers to the server, flattened as addMyAnswerQuestions does: child questions stand
	 * in for their parent. Every question sent needs a non-null submitDate, which goes out as
	 * epoch milliseconds.
	 */
	public void syncAnswers(List<Question> questions) {
		if (mQuestionLoader == null)
			mQuestionLoader = new QuestionLoader(mContext);
		List<Map<String, Object>> syncData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			if (q.getChildQuestions() != null && q.getChildQuestions().size() > 0) {
				for (int j = 0; j < q.getChildQuestions().size(); j++) {
					Question cq = q.getChildQuestions().get(j);
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("myAnswer", cq.getMyAnswer());
					m.put("rightAnswer", cq.getRightAnswer());
					m.put("questionID", cq.getQuestionID());
					m.put("submitDate", cq.getSubmitDate().getTime());
					m.put("totalTime", cq.getTotalTime());
					syncData.add(m);
				}
			} else {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("myAnswer", q.getMyAnswer());
				m.put("rightAnswer", q.getRightAnswer());
				m.put("questionID", q.getQuestionID());
				m.put("submitDate", q.getSubmitDate().getTime());
				m.put("totalTime", q.getTotalTime());
				syncData.add(m);
			}
		}
		mQuestionLoader.syncAnswers(syncData);
	}

	/**
	 * Creates all eight tables the first time a user's database is opened.
	 */
	class SqliteHelper extends SQLiteOpenHelper {

		public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_QUESTION_SQL);
			db.execSQL(CREATE_QUESTION_STORE_SQL);
			db.execSQL(CREATE_QUESTION_ITEM_SQL);
			db.execSQL(CREATE_MY_ANSWER_QUESTION_SQL);
			db.execSQL(CREATE_RECORD_SQL);

			db.execSQL(CREATE_QUESTION_TAG_SQL);
			db.execSQL(CREATE_QUESTION_SCOPE_SQL);
			db.execSQL(CREATE_QUESTION_TYPE_SQL);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Never returns null; gives the list that the last question query filled.
	 */
	public List<Question> getQuestions() {
		if (mQuestions == null)
			mQuestions = new ArrayList<Question>();
		return mQuestions;
	}

	private boolean checkExistsTable(String tableName, String sql) {
		String[] args = { "table", tableName };
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from sqlite_master where type = ? and name = ?", args);
		if (!cursor.moveToNext()) {
			dbHelper.getWritableDatabase().execSQL(sql);
		}
		return true;

	}

	/**
	 * Results of the manager's query methods. On the local path they are delivered before the
	 * query method returns; on the remote path, from the loader's callback.
	 */
	public interface QuestionManagerCallback {
		public void onQuestionTagsRequestSuccessed(List<QuestionTag> scopes, List<QuestionTag> QuestionTypes);

		public void onQuestionTypesSuccessed(List<QuestionTag> l);

		public void onQuestionsRequestSucceed(ArrayList<Question> l);

		public void onQuestionsRequestFail(String string);
	}

	/**
	 * Receives the map built by answerReport, holding Integer counts, a formatted time String, a
	 * List of QuestionItem and the four ranking values.
	 */
	public interface AnswerReportCallback {
		public void answerReport(Map<String, Object> reportMap);
	}

}
