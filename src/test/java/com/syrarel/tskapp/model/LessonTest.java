/*
 * Unit tests for `Lesson`, which reports a status and a download percentage from its map of
 * resources, and for `Course.clone` giving the copy a lesson list of its own. The lesson test
 * changes the resource map after handing it over, so it relies on the lesson reading that same map
 * on each call.
 */
package com.syrarel.tskapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class LessonTest {

    @Test
    public void resourceLessonIsDownloadedOnceEveryResourceIsFetched() {
        Lesson lesson = new Lesson();
        lesson.setStatus(2);
        // Map from a resource URL to its local path; a null path is a resource not yet fetched, so
        // one path in two gives the 50 checked below.
        HashMap<String, String> resources = new HashMap<String, String>();
        resources.put("http://h/a.mp3", "/sd/a.mp3");
        resources.put("http://h/b.mp4", null);
        lesson.setLessonResourceMap(resources);
        assertEquals(2, lesson.getStatus(false));
        assertEquals(50, lesson.getDownloadProgress());

        // The same map object is changed after `setLessonResourceMap`, with no further setter
        // call, so the new status must come from the lesson reading this map again.
        resources.put("http://h/b.mp4", "/sd/b.mp4");
        assertEquals(1, lesson.getStatus(false));
        // With `true` the status stays 2, where `false` now gives 1.
        assertEquals(2, lesson.getStatus(true));

        lesson.reDownloadSource();
        assertEquals(2, lesson.getStatus(false));
        assertEquals(0, lesson.getDownloadProgress());
    }

    @Test
    public void cloneKeepsItsOwnLessonList() {
        Course course = new Course();
        course.setLessons(new ArrayList<Lesson>());
        course.getLessons().add(new Lesson());
        // Only the clone's list loses its lesson; the original must still hold the one lesson
        // added above.
        course.clone().getLessons().remove(0);
        assertFalse(course.getLessons().isEmpty());
    }
}
