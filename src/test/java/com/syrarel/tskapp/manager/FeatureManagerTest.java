/*
 * Asks FeatureManager for the feature list from the stub server and checks that the success
 * callback gets two features, reading the second one's name and web address through reflection on
 * its private fields.
 */
package com.syrarel.tskapp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrarel.tskapp.model.Feature;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {

    @Test
    public void requestFeaturesReturnsTheServersFeatures() throws Exception {
        stubs.server.StubServer.start();
        // One-element array so the anonymous callback can hand its list back; it stays null until
        // the success callback runs.
        final List<?>[] got = { null };
        new FeatureManager(RuntimeEnvironment.getApplication()).requestFeatures(new FeatureManager.FeatureManagerCallback() {
            public void onRequestFeaturesSuccess(List<Feature> features) { got[0] = features; }
            public void onRequestFeaturesFail(String error) {}
        });
        // Idles the main looper and sleeps 100 ms per round so a posted callback can run, failing
        // after 100 rounds, about ten seconds.
        for (int i = 0; got[0] == null; i++) {
            assertTrue(i < 100);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, got[0].size());
        Field name = Feature.class.getDeclaredField("mFeatureName");
        Field url = Feature.class.getDeclaredField("mFeatureWebUrl");
        name.setAccessible(true);
        url.setAccessible(true);
        assertEquals("班级", name.get(got[0].get(1)));
        assertEquals("http://apps.courseapp.example/views/jsp/about/compare.html", url.get(got[0].get(1)));
    }
}
