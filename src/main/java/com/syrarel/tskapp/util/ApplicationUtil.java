/*
 * Static helpers for reading a stream into bytes, checking free space in a per-user directory on
 * external storage, reading this app's package info, and building key strings from course and item
 * IDs. Both space checks resolve the directory through getSpaceDirectory, which needs mounted
 * storage and a logged-in user from ManagerFactory. They then measure that directory with StatFs
 * and show a toast when space is short.
 */
package com.syrarel.tskapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class ApplicationUtil {

    private static final String PREFIX = "syrarel:tsk";

    /**
     * Reads one byte per call until -1 and returns everything read. Returns null for a null stream
     * or when reading throws, and leaves the input stream open for the caller to close.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        byte[] buffer;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bytes;

            while (true) {
                bytes = inputStream.read();

                if (bytes == -1) {
                    break;
                }

                outputStream.write(bytes);
            }

            buffer = outputStream.toByteArray();

            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    /**
     * Returns true only when the directory resolves and has at least m megabytes free; an
     * unresolved directory gives false without the space toast. Example: 10000 free blocks of 4096
     * bytes is 40960000 bytes, and the two integer divisions give 39, so m = 50 shows the toast
     * and returns false.
     */
    public static boolean checkSpaceAvailability(Context context, int m) {
        boolean success = false;

        String spaceDirectory = getSpaceDirectory(context);
        if (spaceDirectory != null) {
            StatFs statFs = new StatFs(spaceDirectory);
            long availableBlocksLong = statFs.getAvailableBlocks();
            long blockSizeLong = statFs.getBlockSize();
            long sizeAvailableLong = availableBlocksLong * blockSizeLong / 1024 / 1024;

            if (sizeAvailableLong < m) {
                Toast.makeText(context, R.string.my_store_course_internal_space_full,
                        Toast.LENGTH_LONG).show();
            } else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Same check as the two-argument form, with the threshold fixed at 25 MB.
     */
    public static boolean checkSpaceAvailability(Context context) {
        boolean success = false;

        String spaceDirectory = getSpaceDirectory(context);
        if (spaceDirectory != null) {
            StatFs statFs = new StatFs(spaceDirectory);
            long availableBlocksLong = statFs.getAvailableBlocks();
            long blockSizeLong = statFs.getBlockSize();
            long sizeAvailableLong = availableBlocksLong * blockSizeLong / 1024 / 1024;
            if (sizeAvailableLong < 25) {
                Toast.makeText(context, R.string.my_store_course_internal_space_full,
                        Toast.LENGTH_LONG).show();
            } else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Builds the external storage path plus "/syrarel/tsk/" plus the current user's login name.
     * mkdir creates only that last level, so the result is null if a parent is missing or storage
     * is not mounted.
     */
    public static String getSpaceDirectory(Context context) {
        String dir = null;

        System.out.println("Environment.getExternalStorageState():"
                + Environment.getExternalStorageState());
        // Only the MEDIA_MOUNTED state counts as usable; read-only or absent storage takes the
        // toast branch and returns null.
        boolean sdExist = android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdExist) {
            dir = Environment.getExternalStorageDirectory().toString() + "/syrarel/tsk/"
                    + ManagerFactory.managerFactory().accountManager().getUser().getLoginName();

            File file = new File(dir);
            // An existing directory is returned as is; otherwise a failed mkdir turns the result
            // into null, so the space checks skip StatFs.
            if (!file.exists()) {
                if (!file.mkdir()) {
                    dir = null;
                }
            }
        } else {
            Toast.makeText(context, "请检查SD卡是否插好！", Toast.LENGTH_LONG).show();
        }

        return dir;
    }

    /**
     * Looks up this app's own package through the TskApplication singleton. Returns null, after
     * printing the trace, if the lookup throws NameNotFoundException.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager packageManager = TskApplication.getInstance().getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(TskApplication.getInstance().getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    /**
     * For courseID "7" and questionID "3" this gives "courseID:7;questionID:3". The resource and
     * page variants below differ only in the second label.
     */
    public static String getQuestionErWeiMaKey(String courseID, String questionID) {
        return String.format("courseID:%s;questionID:%s", courseID, questionID);
    }

    public static String getResourceErWeiMaKey(String courseID, String resourceID) {
        return String.format("courseID:%s;resourceID:%s", courseID, resourceID);
    }

    public static String getPageErWeiMaKey(String courseID, String pageID) {
        return String.format("courseID:%s;pageID:%s", courseID, pageID);
    }
}
