/*
 * One loader serves four GET requests to the training service (update timestamp, chapter tags,
 * questions, ranking report) and also posts answers in the background. Each request method records
 * requestType before executeGet, and handleResponse, handleSucceed and handleFail switch on that
 * one field to parse into, then report, the matching result field through Callback. Because
 * requestType and the result fields are shared, starting a new request replaces the state of the
 * previous one. The handlers call mCallback directly, so setCallback is needed before any request
 * completes.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionItem;
import com.syrarel.tskapp.model.QuestionTag;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.EscapeUtil;
import com.syrarel.tskapp.util.StringUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.WebURLConstans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * 
 * @description 试题加载器类
 */
public class QuestionLoader extends BaseLoader {
	/**
	 * @description 回调设置,使用该加载器的类必须实现本回调接口的所有方法
	 * 
	 */
	public interface Callback {
		public abstract void onQuestionTimestampRequestSuccessed(
				String timestamp);

		public abstract void onQuestionTimestampRequestFailed();

		public abstract void onQuestionTagsRequestSuccessed(
				List<QuestionTag> tags);

		public abstract void onQuestionTagsRequestFailed();

		public abstract void onQuestionReportSuccessed(
				Map<String, Integer> report);

		public abstract void onQuestionReportFailed();

		public abstract void onQuestionsRequestSuccessed(
				List<Question> questions);

		public abstract void onQuestionsRequestFailed();
	}

	private final int QUESTION_TIMESTAMP_REQUEST = 0; // 获取最新试题的标记
	private final int QUESTION_TAG_REQUEST = 1; // 获取试题章节标记
	private final int QUESTIONS_REQUEST = 2; // 获取对应章节试题标记
	private final int QUESTION_REPORT = 3; // 练习报告标记

	/**
	 * Chooses both the level query parameter and the tag parser: 1 or 3 read tagID/tagTitle, 2
	 * reads tagTypeID/typeTitle, and any other value leaves mTags unchanged.
	 */
	private int level;
	/**
	 * Written by each request method and read by all three handlers to decide which result field
	 * and callback pair apply.
	 */
	private int requestType;
	private Callback mCallback;
	private List<QuestionTag> mTags; // 试题章节列表
	private List<Question> mQuestions; // 试题列表
	private Map<String, Integer> mReportMap; // 试题报告记录
	private String mTimestamp;
	/**
	 * Remembered from requestQuestions and stamped onto every parsed question and child question,
	 * so each carries the scope and tag it was requested with.
	 */
	private int mScopeID;
	private int mQuestionTagID;

	/**
	 * The single %s is filled with the current level.
	 */
	private final String requestTagURL = WebURLConstans.LEI_HOST
			+ "/lei/user/autoTraining.do?operation=getTags&level=%s"; // 试题章节的get请求接口

	/**
	 * Filled with the user's organisation id, then the user id.
	 */
	private final String requestReportURL = WebURLConstans.LEI_HOST
			+ "/lei/user/autoTraining.do?operation=getRanking&orgID=%s&userID=%s"; // 练习报告接口

	/**
	 * Carries only the operation; requestQuestions appends the remaining query parameters.
	 */
	private final String requestQuestionURL = WebURLConstans.LEI_HOST
			+ "/lei/user/autoTraining.do?operation=getQuestions"; // 试题列表接口

	// 提交答案接口
	private final String postSaveAnswerURL = WebURLConstans.LEI_HOST
			+ "/lei/user/autoTraining.do?operation=saveAnswer";

	public QuestionLoader(Context context) {
		super(context);
	}

	/**
	 * 设置回调函数
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * 处理返回的内容，即对返回的内容进行解析
	 */
	@Override
	public boolean handleResponse(String repsonse) {
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			// This branch ignores the body, so a successful timestamp request always reports an
			// empty string.
			mTimestamp = "";
			break;
		case QUESTION_TAG_REQUEST:
			if ((level == 1) || (level == 3))
			{
				try {
					// Cleared before parsing so that, on a ParseException, no earlier list
					// survives and false is returned.
					mTags = null;
					JSONArray array = (JSONArray) JSONValue
							.parseWithException(repsonse);
					mTags = parseQuestionTag(array);
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			} else if (level == 2) {
				try {
					mTags = null;
					JSONArray array = (JSONArray) JSONValue
							.parseWithException(repsonse);
					mTags = parseQuestionTypeTag(array);
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			}
			break;
		case QUESTIONS_REQUEST:
			// A fresh list is made for each response; parseQuestion catches its own errors, so
			// this branch returns true even with a partial or empty list.
			mQuestions = new ArrayList<Question>();
			parseQuestion(repsonse);
			break;
		case QUESTION_REPORT:
			// Each getInt throws when its key is missing or not numeric; entries put before that
			// point stay in the map and true is still returned.
			mReportMap = new HashMap<String, Integer>();
			try {
				JSONObject json;
				json = new JSONObject(repsonse);
				mReportMap.put("paiM", json.getInt("countRanking"));
				mReportMap.put("paiMingAll", json.getInt("countRankingSize"));
				mReportMap.put("accuracyPaiM", json.getInt("correctRanking"));
				mReportMap.put("accuracyPaiMingAll",
						json.getInt("correctRankingSize"));
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * 试题解析
	 */
	private void parseQuestion(String json) {
		try {
			// Questions are parsed with org.json, unlike the tags, which use json-simple.
			org.json.JSONArray jsonA = new org.json.JSONArray(json);
			for (int i = 0; i < jsonA.length(); i++) {
				JSONObject obj = jsonA.getJSONObject(i);

				// 跳过题型为16和0的试题
				if ((obj.getInt("type") != 16) && (obj.getInt("type") != 0)) {
					// Caught per question so one malformed entry is skipped without losing the
					// rest of the list.
					try {
						Question question = parseOne(obj);
						if (question != null) {
							mQuestions.add(question);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (org.json.JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds one Question, with its children and choice items, from a JSON object. Missing
	 * questionID, title, type, correctReply or childQuestions throws, and parseQuestion then skips
	 * the question; a null return also means it is skipped.
	 */
	private Question parseOne(org.json.JSONObject obj) throws Exception {
		Question question = new Question();
		question.setQuestionID(obj.getInt("questionID")); // 设置试题id
		String title = obj.getString("title");
		title = EscapeUtil.unescape(title);
		question.setTitle(title); // 设置题目
		question.setType(obj.getInt("type")); // 设置题型

		String content;
		// The content key is read as "conent"; absent or JSON null gives "".
		if (obj.isNull("conent")) { // 试题内容
			content = "";
		} else {
			content = obj.getString("conent");
		}

		if (content != null) {
			content = EscapeUtil.unescape(content);
		}

		question.setScope(mScopeID); // 设置范围
		question.setTagType(mQuestionTagID); // 设置试题章节
		question.setContent(content);

		String rightAnswer;
		if (obj.isNull("correctAnswer")) { // 正确答案
			rightAnswer = null;
		} else {
			rightAnswer = obj.getString("correctAnswer");
		}

		// Absent or JSON null answers become ""; otherwise the answer is trimmed before
		// unescaping.
		if (rightAnswer == null) {
			rightAnswer = "";
		} else {
			rightAnswer = EscapeUtil.unescape(rightAnswer.trim());
		}

		question.setRightAnswer(rightAnswer); // 设置正确答案
		// correctReply must be present, since getString throws otherwise; when StringUtil.valid
		// rejects it, a placeholder text is stored instead.
		String jiex = obj.getString("correctReply");
		if (StringUtil.valid(jiex)) {
			jiex = EscapeUtil.unescape(jiex);
		} else {
			jiex = "暂无解析";
		}
		question.setAnswerJiex(jiex);

		// 子试题
		ArrayList<Question> childQuestions = new ArrayList<Question>();
		// The list is attached before it is filled, so children added in the loop below end up on
		// the question.
		question.setChildQuestions(childQuestions);
		org.json.JSONArray ja = obj.getJSONArray("childQuestions");
		for (int i = 0; i < ja.length(); i++) {
			org.json.JSONObject childObj = ja
					.getJSONObject(i);
			Question childQuestion = new Question();
			childQuestion.setQuestionID(childObj.getInt("questionID"));
			String childQuestionTitle = childObj.getString("title");
			childQuestionTitle = EscapeUtil.unescape(childQuestionTitle);
			childQuestion.setTitle(childQuestionTitle);
			childQuestion.setType(childObj.getInt("type"));
			childQuestion.setTagType(mQuestionTagID);
			childQuestion.setScope(mScopeID);

			// Children whose type is in this set are dropped before their content and items are
			// read.
			int type = childQuestion.getType();
			if ((type == 8) || (type == 9) || (type == 10) || (type == 11)
					|| (type == 14) || (type == 15) || (type == 16)) {
				continue; // 过滤
			}

			String childQuestionContent;
			if (childObj.isNull("conent")) {
				childQuestionContent = "";
			} else {
				childQuestionContent = childObj.getString("conent");
			}

			if (childQuestionContent != null) {
				childQuestionContent = EscapeUtil
						.unescape(childQuestionContent);
			}

			childQuestion.setContent(childQuestionContent);

			if (childObj.isNull("correctAnswer")) {
				rightAnswer = null;
			} else {
				rightAnswer = childObj.getString("correctAnswer");
			}

			if (rightAnswer == null) {
				rightAnswer = "";
			} else {
				rightAnswer = EscapeUtil.unescape(rightAnswer.trim());
			}

			childQuestion.setRightAnswer(rightAnswer);
			String xq = childObj.getString("correctReply");
			if (StringUtil.valid(xq)) {
				xq = EscapeUtil.unescape(xq);
			} else {
				xq = "暂无详解";
			}
			childQuestion.setAnswerJiex(xq);

			ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
			childQuestion.setItems(items);

			// Child choices are optional; each item's index is its position in the array, and a
			// missing or null title gives "".
			if (!childObj.isNull("choiceItems")) {
				org.json.JSONArray choiceJA = childObj
						.getJSONArray("choiceItems");
				for (int j = 0; j < choiceJA.length(); j++) {
					QuestionItem item = new QuestionItem();
					item.setIndex(j);

					String itemTitle = "";
					if (!choiceJA.getJSONObject(j).isNull("title")) {
						itemTitle = choiceJA.getJSONObject(j).getString(
								"title");
					}

					if (itemTitle != null) {
						itemTitle = EscapeUtil.unescape(itemTitle);
					}

					item.setItemText(itemTitle);
					items.add(item);
				}
			}

			childQuestions.add(childQuestion);
		}

		// 试题的选项
		ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
		question.setItems(items);
		// Unlike child choices, a top-level choice without a title throws, which drops the whole
		// question.
		if (!obj.isNull("choiceItems")) {
			org.json.JSONArray choiceJA = obj.getJSONArray("choiceItems");
			for (int j = 0; j < choiceJA.length(); j++) {
				QuestionItem item = new QuestionItem();
				item.setIndex(j);
				String itemTitle = choiceJA.getJSONObject(j).getString("title");
				if (itemTitle != null) {
					itemTitle = EscapeUtil.unescape(itemTitle);
				}

				item.setItemText(itemTitle);
				items.add(item);
			}
		}

		// A question of one of these types is returned only when it has children or items.
		// Example: type 8 with an empty childQuestions array and no choiceItems yields null.
		int type = question.getType();
		if ((type == 8) || (type == 9) || (type == 10) || (type == 11)
				|| (type == 14) || (type == 15) || (type == 16)) {
			if ((question.getChildQuestions().size() == 0)
					&& (question.getItems().size() == 0)) {
				question = null;
			}
		}

		return question;
	}

	/**
	 * 试题目录的解析
	 * 
	 * @param tagData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<QuestionTag> parseQuestionTag(JSONArray tagData) {
		// Entries without a tagID key are skipped; the Long id is narrowed to int.
		List<QuestionTag> tags = new ArrayList<QuestionTag>();

		if (tagData != null) {
			for (int i = 0; i < tagData.size(); i++) {
				org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData
						.get(i);
				QuestionTag tag = new QuestionTag();
				if (obj.containsKey("tagID")) {
					long tagID = (Long) obj.get("tagID");
					String title = (String) obj.get("tagTitle");
					tag.setId((int) tagID);
					tag.setTitle(title);
					tags.add(tag);
				}
			}
		}

		return tags;
	}

	/**
	 * 试题二级目录的解析
	 * 
	 * @param tagData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<QuestionTag> parseQuestionTypeTag(JSONArray tagData) {
		// Every entry is read without a key check, so a missing tagTypeID fails in the Long
		// unboxing.
		List<QuestionTag> tags = new ArrayList<QuestionTag>();

		if (tagData != null) {
			for (int i = 0; i < tagData.size(); i++) {
				org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData
						.get(i);
				QuestionTag tag = new QuestionTag();

				long tagID = (Long) obj.get("tagTypeID");
				String title = (String) obj.get("typeTitle");
				tag.setId((int) tagID);
				tag.setTitle(title);
				tags.add(tag);
			}
		}

		return tags;
	}

	/**
	 * 试题列表请求，记录请求参数
	 */
	public void requestQuestions(int scopeID, int questionTagID,
			String questionTypeIDs, String hardLevel, int count) {
		requestType = QUESTIONS_REQUEST;

		mScopeID = scopeID;
		mQuestionTagID = questionTagID;
		// Parameters are appended as given, without encoding. Example: (1, 5, "2,3", "1", 20) adds
		// &scopeID=1&tagID=5&typeIDs=2,3&hardLevel=1&count=20.
		setUrl(requestQuestionURL + "&scopeID=" + scopeID + "&tagID=" + questionTagID + "&typeIDs="
				+ questionTypeIDs + "&hardLevel=" + hardLevel + "&count=" + count);

		executeGet();
	}

	/**
	 * 请求试题目录
	 */
	public void requestQuestionTags(int... args) {
		// Only the first argument is used, as questionTagID. Example: level 2 and args (7) give
		// ...getTags&level=2&questionTagID=7.
		requestType = QUESTION_TAG_REQUEST;
		if (args != null && args.length > 0) {
			setUrl(String.format(requestTagURL, level) + "&questionTagID="
					+ args[0]);
		} else {
			setUrl(String.format(requestTagURL, level));
		}

		executeGet();
	}

	/**
	 * 请求练习报告
	 */
	public void requestReport() {
		requestType = QUESTION_REPORT;
		// The organisation and user ids come from the account manager's current user.
		UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
		setUrl(String.format(requestReportURL, user.getOrg().getId(), user.getUserID()));

		executeGet();
	}

	/**
	 * Get 请求
	 */
	public void requestQuestionTimestamp() {
		// Cleared so a stale value is never reported; handleResponse then sets it to "" for this
		// request type.
		mTimestamp = null;
		requestType = QUESTION_TIMESTAMP_REQUEST;

		executeGet();
	}

	/**
	 * Post 同步答案
	 * @param syncData
	 */
	public void syncAnswers(final List<Map<String, Object>> syncData) {
		// Each map contributes its myAnswer, rightAnswer, questionID, submitDate and totalTime
		// values to an answerQuestions array, which is sent as the form field record=<json>.
		JSONObject obj = new JSONObject();
		try {
			org.json.JSONArray ja = new org.json.JSONArray();

			for (int i = 0; i < syncData.size(); i++) {
				Map<String, Object> data = syncData.get(i);

				JSONObject jsonData = new JSONObject();
				jsonData.put("myAnswer", data.get("myAnswer"));
				jsonData.put("rightAnswer", data.get("rightAnswer"));
				jsonData.put("questionID", data.get("questionID"));
				jsonData.put("submitDate", data.get("submitDate"));
				jsonData.put("totalTime", data.get("totalTime"));

				ja.put(jsonData);
			}

			obj.put("answerQuestions", ja);

			final StringBuffer postBody = new StringBuffer();
			postBody.append("record=" + obj.toString());

			// The post runs on its own thread outside BaseLoader, so no handler or callback runs
			// and its result is not read.
			Thread t = new Thread() {
				@Override
				public void run() {
					URLConnectionUtil.doPost(postSaveAnswerURL, postBody.toString());
				}
			};

			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSucceed() {
		// Reports the field filled by handleResponse for the current requestType.
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			mCallback.onQuestionTimestampRequestSuccessed(mTimestamp);
			break;
		case QUESTION_TAG_REQUEST:
			mCallback.onQuestionTagsRequestSuccessed(mTags);
			break;
		case QUESTIONS_REQUEST:
			mCallback.onQuestionsRequestSuccessed(mQuestions);
			break;
		case QUESTION_REPORT:
			mCallback.onQuestionReportSuccessed(mReportMap);
			break;
		default:
		}
	}

	@Override
	public void handleCancel() {
	}

	@Override
	public void handleFail() {
		// Routes the failure to the callback matching the current requestType.
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			mCallback.onQuestionTimestampRequestFailed();
			break;
		case QUESTION_TAG_REQUEST:
			mCallback.onQuestionTagsRequestFailed();
			break;
		case QUESTIONS_REQUEST:
			mCallback.onQuestionsRequestFailed();
			break;
		case QUESTION_REPORT:
			mCallback.onQuestionReportFailed();
			break;
		default:
		}
	}

	@Override
	public void handleDestroy() {
		// mReportMap is left as it is here.
		mTimestamp = null;
		mTags = null;
		mQuestions = null;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Read when requestQuestionTags builds its URL and when the tag response is parsed, so it has
	 * to be set before the tag request.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
}
