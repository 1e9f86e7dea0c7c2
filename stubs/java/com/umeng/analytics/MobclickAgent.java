// Stand-in for Umeng's MobclickAgent: appends each page and event to the app's file umeng_events.log.
package com.umeng.analytics;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class MobclickAgent {

    public static void onResume(Context context) {
        record(context, "resume\t" + context.getClass().getName());
    }

    public static void onPause(Context context) {
        record(context, "pause\t" + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record(context, "event\t" + eventId + "\t" + map);
    }

    private static synchronized void record(Context context, String line) {
        try {
            FileWriter writer = new FileWriter(context.getFilesDir() + "/umeng_events.log", true);
            writer.write(System.currentTimeMillis() + "\t" + line + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
