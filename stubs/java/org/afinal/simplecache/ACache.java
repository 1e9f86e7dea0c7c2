// Stand-in for ASimpleCache's ACache with the app's own static caches: one file per key under a cache directory.
package org.afinal.simplecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Scanner;

import org.json.JSONArray;

public class ACache {

    /** The app's cache directory, set by each get(Context) (java.io.tmpdir before the first); the static caches live under it. */
    private static File sBaseDir = new File(System.getProperty("java.io.tmpdir"));

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public static ACache get(Context ctx) {
        sBaseDir = ctx.getApplicationContext().getCacheDir();
        return new ACache(new File(sBaseDir, "ACache"));
    }

    public static ACache getCache() {
        return new ACache(new File(sBaseDir, "ACache"));
    }

    public static ACache getCoursesCache() {
        return new ACache(new File(sBaseDir, "courses"));
    }

    public static ACache getCourseRecordsCache() {
        return new ACache(new File(sBaseDir, "courseRecords"));
    }

    public static ACache getImageCache() {
        return new ACache(new File(sBaseDir, "images"));
    }

    public static ACache getStudyRecordCache() {
        return new ACache(new File(sBaseDir, "studyRecords"));
    }

    private File file(String key) {
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        try {
            FileOutputStream out = new FileOutputStream(file(key));
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    public void put(String key, Serializable value) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
            out.writeObject(value);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void put(String key, Bitmap value) {
        try {
            FileOutputStream out = new FileOutputStream(file(key));
            value.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getAsObject(String key) {
        if (!file(key).exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(key)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        if (!file(key).exists()) {
            return null;
        }
        try {
            Scanner in = new Scanner(file(key), "UTF-8").useDelimiter("\\A");
            try {
                return new JSONArray(in.hasNext() ? in.next() : "");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap getAsBitmap(String key) {
        return file(key).exists() ? BitmapFactory.decodeFile(file(key).getPath()) : null;
    }

    public boolean remove(String key) {
        return file(key).delete();
    }
}
