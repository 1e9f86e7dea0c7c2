package com.syrarel.tskapp.manager;

import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.model.LessonPlainTextItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the course of an extracted zip package from its course.json:
 * {"title", "lessons": [{"id", "title", "pages": [{"id", "title", "items": [{"id", "type",
 * "content"}]}]}]}. In zip courses a lesson's sections are its pages. Item types are those of the
 * course struct: 1 and 2 text, 3 image (a file in the lesson directory); others are skipped.
 */
public class CourseParser {

	private static final String COURSE_FILE = "course.json";

	/**
	 * The course, or null when the package cannot be read.
	 */
	public Course parseCourse(StoreCourse storeCourse) {
		try {
			JSONObject courseObj = new JSONObject(read(new File(storeCourse.getExtract(), COURSE_FILE)));
			Course course = new Course();
			course.setId(storeCourse.getId());
			course.setTitle(JsonUtil.getString(courseObj, "title"));
			course.setLessons(new ArrayList<Lesson>());
			JSONArray lessonArray = courseObj.getJSONArray("lessons");
			for (int i = 0; i < lessonArray.length(); i++) {
				JSONObject lessonObj = lessonArray.getJSONObject(i);
				Lesson lesson = new Lesson();
				lesson.setIndex(i);
				lesson.setId(JsonUtil.getString(lessonObj, "id"));
				lesson.setTitle(JsonUtil.getString(lessonObj, "title"));
				lesson.setExtract(String.format("%s/lesson-%02d", storeCourse.getExtract(), i + 1));
				lesson.setSections(new ArrayList<LessonSection>());
				lesson.setStatus(0);
				course.getLessons().add(lesson);
				RecordManager.initStudyLesson(Integer.valueOf(storeCourse.getId()).intValue(),
						Integer.valueOf(lesson.getId()).intValue());

				JSONArray pageArray = lessonObj.optJSONArray("pages");
				for (int j = 0; pageArray != null && j < pageArray.length(); j++) {
					JSONObject pageObj = pageArray.getJSONObject(j);
					LessonSection page = new LessonSection();
					page.setIndex(j);
					page.setId(JsonUtil.getInt(pageObj, "id"));
					page.setTitle(JsonUtil.getString(pageObj, "title"));
					page.setItems(new ArrayList<LessonSectionItem>());
					lesson.getSections().add(page);

					JSONArray itemArray = pageObj.optJSONArray("items");
					for (int k = 0; itemArray != null && k < itemArray.length(); k++) {
						JSONObject itemObj = itemArray.getJSONObject(k);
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
							((LessonImageItem) item).setImage(content);
							lesson.getLessonResourceMap().put(content, lesson.getExtract() + "/" + content);
							break;
						default:
							continue;
						}
						item.setId(JsonUtil.getInt(itemObj, "id"));
						item.setIndex(page.getItems().size());
						page.getItems().add(item);
					}
				}
			}
			return course;
		} catch (Exception e) {
			LogUtil.err("课程包解析失败：" + e);
			return null;
		}
	}

	private static String read(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
