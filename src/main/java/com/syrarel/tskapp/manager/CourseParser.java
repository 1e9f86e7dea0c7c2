/*
 * Turns an extracted package into the in-memory course. parseCourse reads course.json, fills the
 * course fields and glossaries, then walks lessons, sections and pages, passing each item object
 * to parseItem, which switches on the type code and builds the matching item. While turning a file
 * name into a path, file records it in the lesson's resource map, so parsing also collects each
 * lesson's resources. RecordManager.initStudyLesson is called once per lesson as it is added. Any
 * exception, in any lesson or item, makes parseCourse log it and return null rather than a partial
 * course.
 */
package com.syrarel.tskapp.manager;

import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.Glossary;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonDidYouKnowTextItem;
import com.syrarel.tskapp.model.LessonExampleTextItem;
import com.syrarel.tskapp.model.LessonFlashItem;
import com.syrarel.tskapp.model.LessonHtmlItem;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.model.LessonImportantTextItem;
import com.syrarel.tskapp.model.LessonLEIAudioItem;
import com.syrarel.tskapp.model.LessonLEIAudioResponse;
import com.syrarel.tskapp.model.LessonLEIAudioResponseItem;
import com.syrarel.tskapp.model.LessonLEIAudioTextItem;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIPracticeQuestion;
import com.syrarel.tskapp.model.LessonLEIRolePlayDialog;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.model.LessonLEIVideoItem;
import com.syrarel.tskapp.model.LessonOptionTestItem;
import com.syrarel.tskapp.model.LessonPlainTextItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.LessonStatementTestItem;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the course of an extracted zip package from its course.json: {"id", "title",
 * "description", "objective", "cover", "minratio", "passmark", "glossaries": [{"name", "content"}],
 * "lessons": [{"id", "title", "resourceDownloadLink", "sections": [{"id", "title", "pages": [{"id", "title",
 * "items"}]}]}]},
 * the lessons in the course struct shape. In zip courses a lesson's sections are its pages: every
 * page of every section, in order. An item is {"type", "id", "content"} plus the fields its type
 * needs; file names name files in the lesson directory (lesson-01 for the first lesson) and are
 * given to the items as paths, each also kept in the lesson's resource map. Item types: 1 and 2
 * text, 3 image, 4 video (cover, direction, transcript), 5 audio, 6 practice ("questions":
 * [{"questionid", "question", "score", "options", "images", "audios", "answers",
 * "subquestionlist"}], images and audios one per option, "" for none), 7 important, 8 html
 * (markup), 9 flash, 10 did you know, 11 example, 12 option test (content is the question;
 * options, answers, feedback), 13 statement test (statements, answers: 0 true, 1 false), 14 audio
 * with text (text), 15 audio response ("responses": [{"text", "audio", "model", "playback"}]),
 * 16 role play (content is the video; transcript, "dialogs": [{"speaker", "helpscripts"}]).
 * Answers are option indexes. Other types are skipped.
 */
public class CourseParser {

	private static final String COURSE_FILE = "course.json";

	/**
	 * The course, or null when the package cannot be read.
	 */
	public Course parseCourse(StoreCourse storeCourse) {
		try {
			// The file is read whole as UTF-8; a missing file or malformed JSON throws and ends in
			// null.
			JSONObject courseObj = new JSONObject(read(new File(storeCourse.getExtract(), COURSE_FILE)));
			Course course = new Course();
			course.setId(JsonUtil.getString(courseObj, "id"));
			course.setTitle(JsonUtil.getString(courseObj, "title"));
			course.setIntroduction(JsonUtil.getString(courseObj, "description"));
			course.setObjective(JsonUtil.getString(courseObj, "objective"));
			// The cover joins the extract directory and the name directly, not through file, so it
			// goes into no resource map; an empty name gives a path ending in a slash.
			course.setCover(storeCourse.getExtract() + "/" + JsonUtil.getString(courseObj, "cover"));
			course.setExpireDate(storeCourse.getLimit());
			course.setMinratio(JsonUtil.getInt(courseObj, "minratio"));
			course.setPassmark(JsonUtil.getInt(courseObj, "passmark"));
			JSONArray glossaryArray = courseObj.optJSONArray("glossaries");
			for (int i = 0; glossaryArray != null && i < glossaryArray.length(); i++) {
				Glossary glossary = new Glossary();
				glossary.setName(JsonUtil.getString(glossaryArray.getJSONObject(i), "name"));
				glossary.setContent(JsonUtil.getString(glossaryArray.getJSONObject(i), "content"));
				course.getGlossaries().add(glossary);
			}
			course.setLessons(new ArrayList<Lesson>());
			// Glossaries, sections, pages and items may be absent, but a missing lessons array
			// throws and the whole course is null.
			JSONArray lessonArray = courseObj.getJSONArray("lessons");
			for (int i = 0; i < lessonArray.length(); i++) {
				JSONObject lessonObj = lessonArray.getJSONObject(i);
				Lesson lesson = new Lesson();
				// The lesson's index is its position in the array, not its id.
				lesson.setIndex(i);
				lesson.setId(JsonUtil.getString(lessonObj, "id"));
				lesson.setTitle(JsonUtil.getString(lessonObj, "title"));
				lesson.setResourceDownloadLink(JsonUtil.getString(lessonObj, "resourceDownloadLink"));
				// %02d pads to two digits: i 0 gives lesson-01, i 11 gives lesson-12, and i 99
				// gives lesson-100.
				lesson.setExtract(String.format("%s/lesson-%02d", storeCourse.getExtract(), i + 1));
				lesson.setSections(new ArrayList<LessonSection>());
				lesson.setStatus(0);
				course.getLessons().add(lesson);
				// Both ids must be integer text, or Integer.valueOf throws and the parse returns
				// null; by then this call has already run for the earlier lessons.
				RecordManager.initStudyLesson(Integer.valueOf(storeCourse.getId()).intValue(),
						Integer.valueOf(lesson.getId()).intValue());

				JSONArray sectionArray = lessonObj.optJSONArray("sections");
				for (int s = 0; sectionArray != null && s < sectionArray.length(); s++) {
					JSONArray pageArray = sectionArray.getJSONObject(s).optJSONArray("pages");
					for (int j = 0; pageArray != null && j < pageArray.length(); j++) {
						JSONObject pageObj = pageArray.getJSONObject(j);
						LessonSection page = new LessonSection();
						// Pages are numbered across the lesson, not per section: with 3 pages in
						// the first section, the first page of the second section gets index 3.
						page.setIndex(lesson.getSections().size());
						page.setId(JsonUtil.getInt(pageObj, "id"));
						page.setTitle(JsonUtil.getString(pageObj, "title"));
						page.setItems(new ArrayList<LessonSectionItem>());
						lesson.getSections().add(page);

						JSONArray itemArray = pageObj.optJSONArray("items");
						for (int k = 0; itemArray != null && k < itemArray.length(); k++) {
							// parseItem may also change the page, marking it as practice.
							LessonSectionItem item = parseItem(itemArray.getJSONObject(k), lesson, page);
							if (item != null) {
								// Only kept items are counted, so unknown types leave no gap:
								// types 1, 99, 3 give indexes 0 and 1.
								item.setIndex(page.getItems().size());
								page.getItems().add(item);
							}
						}
					}
				}
			}
			return course;
		} catch (Exception e) {
			LogUtil.err("课程包解析失败：" + e);
			return null;
		}
	}

	private static LessonSectionItem parseItem(JSONObject itemObj, Lesson lesson, LessonSection page) throws Exception {
		String content = JsonUtil.getString(itemObj, "content");
		LessonSectionItem item;
		switch (JsonUtil.getInt(itemObj, "type")) {
		case 1:
		case 2:
			item = new LessonPlainTextItem();
			((LessonPlainTextItem) item).setText(content);
			break;
		case 3:
			item = new LessonImageItem();
			((LessonImageItem) item).setImage(file(lesson, content));
			break;
		case 4:
			LessonLEIVideoItem videoItem = new LessonLEIVideoItem();
			// Video and cover names go through file, so they become paths and enter the resource
			// map.
			videoItem.setVideo(file(lesson, content));
			videoItem.setCover(file(lesson, JsonUtil.getString(itemObj, "cover")));
			videoItem.setDirection(JsonUtil.getString(itemObj, "direction"));
			videoItem.setTranscript(JsonUtil.getString(itemObj, "transcript"));
			item = videoItem;
			break;
		case 5:
			item = new LessonLEIAudioItem();
			((LessonLEIAudioItem) item).setAudio(file(lesson, content));
			break;
		case 6:
			LessonLEIPracticeItem practiceItem = new LessonLEIPracticeItem();
			JSONArray questionArray = itemObj.optJSONArray("questions");
			for (int i = 0; questionArray != null && i < questionArray.length(); i++) {
				practiceItem.getQuestions().add(parseQuestion(questionArray.getJSONObject(i), lesson));
			}
			// A practice item marks its whole page as practice. The count is the number of
			// top-level questions, and a second practice item on the same page overwrites it.
			page.setIsPracticeSection(true);
			page.setPracticeCount(practiceItem.getQuestions().size());
			item = practiceItem;
			break;
		case 7:
			item = new LessonImportantTextItem();
			((LessonImportantTextItem) item).setText(content);
			break;
		case 8:
			item = new LessonHtmlItem();
			((LessonHtmlItem) item).setHtmlUrl(content);
			break;
		case 9:
			item = new LessonFlashItem();
			((LessonFlashItem) item).setFlashUrl(file(lesson, content));
			break;
		case 10:
			item = new LessonDidYouKnowTextItem();
			((LessonDidYouKnowTextItem) item).setText(content);
			break;
		case 11:
			item = new LessonExampleTextItem();
			((LessonExampleTextItem) item).setText(content);
			break;
		case 12:
			LessonOptionTestItem optionItem = new LessonOptionTestItem();
			optionItem.setQuestion(content);
			// A null lesson keeps options as plain text instead of paths.
			optionItem.setOptions(strings(itemObj, "options", null));
			optionItem.setAnswers(ints(itemObj, "answers"));
			optionItem.setFeedback(JsonUtil.getString(itemObj, "feedback"));
			item = optionItem;
			break;
		case 13:
			LessonStatementTestItem statementItem = new LessonStatementTestItem();
			statementItem.setStatements(strings(itemObj, "statements", null));
			statementItem.setAnswers(ints(itemObj, "answers"));
			item = statementItem;
			break;
		case 14:
			LessonLEIAudioTextItem audioTextItem = new LessonLEIAudioTextItem();
			audioTextItem.setAudio(file(lesson, content));
			audioTextItem.setText(JsonUtil.getString(itemObj, "text"));
			item = audioTextItem;
			break;
		case 15:
			LessonLEIAudioResponseItem responseItem = new LessonLEIAudioResponseItem();
			JSONArray responseArray = itemObj.optJSONArray("responses");
			for (int i = 0; responseArray != null && i < responseArray.length(); i++) {
				JSONObject responseObj = responseArray.getJSONObject(i);
				LessonLEIAudioResponse response = new LessonLEIAudioResponse();
				response.setText(JsonUtil.getString(responseObj, "text"));
				response.setAudio(file(lesson, JsonUtil.getString(responseObj, "audio")));
				response.setModel(file(lesson, JsonUtil.getString(responseObj, "model")));
				// Playback is kept as text, unlike audio and model.
				response.setPlayback(JsonUtil.getString(responseObj, "playback"));
				responseItem.getResponses().add(response);
			}
			item = responseItem;
			break;
		case 16:
			LessonLEIRolePlayItem rolePlayItem = new LessonLEIRolePlayItem();
			rolePlayItem.setVideo(file(lesson, content));
			rolePlayItem.setTranscript(JsonUtil.getString(itemObj, "transcript"));
			JSONArray dialogArray = itemObj.optJSONArray("dialogs");
			for (int i = 0; dialogArray != null && i < dialogArray.length(); i++) {
				LessonLEIRolePlayDialog dialog = new LessonLEIRolePlayDialog();
				dialog.setSpeaker(JsonUtil.getInt(dialogArray.getJSONObject(i), "speaker"));
				// helpscripts are text and are added to the dialog's own list.
				dialog.getHelpscripts().addAll(strings(dialogArray.getJSONObject(i), "helpscripts", null));
				rolePlayItem.getSpeakerDialogs().add(dialog);
			}
			item = rolePlayItem;
			break;
		default:
			// Unknown types return before the id is set, and parseCourse drops the null.
			return null;
		}
		// Set here once for every built type.
		item.setId(JsonUtil.getInt(itemObj, "id"));
		return item;
	}

	/**
	 * Recurses through subquestionlist, so nested questions get the same fields and path handling
	 * at any depth.
	 */
	private static LessonLEIPracticeQuestion parseQuestion(JSONObject questionObj, Lesson lesson) throws Exception {
		LessonLEIPracticeQuestion question = new LessonLEIPracticeQuestion();
		question.setID(JsonUtil.getInt(questionObj, "questionid"));
		question.setQuestion(JsonUtil.getString(questionObj, "question"));
		question.setScore(JsonUtil.getInt(questionObj, "score"));
		question.setOptions(strings(questionObj, "options", null));
		// Images and audios become paths, but empty entries stay empty, which keeps them aligned
		// with the options: images ["a.png", ""] give ["<lesson dir>/a.png", ""].
		question.setImages(strings(questionObj, "images", lesson));
		question.setAudios(strings(questionObj, "audios", lesson));
		question.setAnswers(ints(questionObj, "answers"));
		JSONArray subArray = questionObj.optJSONArray("subquestionlist");
		// Without subquestionlist the question's sub-question list is left as it was; an empty
		// array gives an empty list.
		if (subArray != null) {
			question.setSubQuestionList(new ArrayList<LessonLEIPracticeQuestion>());
			for (int i = 0; i < subArray.length(); i++) {
				question.getSubQuestionList().add(parseQuestion(subArray.getJSONObject(i), lesson));
			}
		}
		return question;
	}

	/**
	 * The path of a file in the lesson directory, kept in the lesson's resource map under its
	 * name; an empty name stays empty.
	 */
	private static String file(Lesson lesson, String name) {
		if (name.length() == 0) {
			return name;
		}
		// For lesson directory D and name "x.mp3" the path is "D/x.mp3"; a name used twice maps to
		// the same path again.
		String path = lesson.getExtract() + "/" + name;
		lesson.getLessonResourceMap().put(name, path);
		return path;
	}

	/**
	 * The strings of an array, as file paths when a lesson is given; empty when missing.
	 */
	private static ArrayList<String> strings(JSONObject obj, String key, Lesson lesson) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		JSONArray array = obj.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(lesson == null ? array.getString(i) : file(lesson, array.getString(i)));
		}
		return list;
	}

	private static ArrayList<Integer> ints(JSONObject obj, String key) throws Exception {
		ArrayList<Integer> list = new ArrayList<Integer>();
		JSONArray array = obj.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			// getInt accepts numbers and numeric strings; anything else throws, and the course
			// comes out null.
			list.add(array.getInt(i));
		}
		return list;
	}

	private static String read(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			return new String(ApplicationUtil.getBytesFromInputStream(is), "UTF-8");
		} finally {
			// Closed in finally, so the stream is released even when reading throws.
			is.close();
		}
	}
}
