/*
 * Background thread that downloads one lesson's zip archive over HTTP to a local file, resuming
 * from the file's current length when it can, then extracts it and deletes the archive. Progress
 * and outcome reach the caller's Handler as message codes: 4 carries a server-reported length, 2
 * percent and byte count, 5 the start of extraction, 1 success and 0 failure. Another thread stops
 * the transfer with setRun(false), which disconnects the shared connection, and run() then exits
 * without reporting failure.
 */
package com.syrarel.tskapp.util;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownloadUtil extends Thread {

    private StoreCourse storeCourse;
    private int lessonIndex;
    private String filePath;
    private String destPath;
    private Handler handler;
    private HttpURLConnection connection;
    private boolean run = true;
    private String extractPath;

    public boolean isRun() {
        return run;
    }

    /**
     * lessonIndex is 1-based: run() reads the lesson at lessonIndex - 1 and uses its length as the
     * expected size. filePath is the download URL.
     */
    public DownloadUtil(int lessonIndex, StoreCourse storeCourse, String destPath,
            String filePath, String extractPath, Handler handler) {
        this.lessonIndex = lessonIndex;
        this.storeCourse = storeCourse;
        this.destPath = destPath;
        this.filePath = filePath;
        this.extractPath = extractPath;
        this.handler = handler;
    }

    @Override
    public void run() {
        RandomAccessFile file = null;
        InputStream input = null;
        long down, len;
        try {
            Lesson downloadLesson = storeCourse.getCourse().getLessons().get(lessonIndex - 1);
            len = downloadLesson.getLength();
            URL url = new URL(filePath);

            connection = (HttpURLConnection) url.openConnection();

            // Mode "rw" creates the file if missing and keeps existing bytes, which is what allows
            // a partial download to be resumed.
            file = new RandomAccessFile(destPath, "rw");

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("User-Agent",
                    " Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
            connection.setRequestProperty("Accept-Encoding", "identity");

            File downloadFile = new File(destPath);
            down = 0;
            long total = 0;
            if (downloadFile.exists())
                total = downloadFile.length();

            // resume a partial download from where the local file ends
            if (total > 0 && len > total) {
                down = total;
                // Example: a 300-byte local file with a 1000-byte lesson gives down = 300 and
                // "Range: bytes=300-1000". The header must be added before getResponseCode, which
                // sends the request.
                connection.addRequestProperty("Range", "bytes=" + down + "-" + len);
            }
            // a server that ignores the Range answers 200 with the whole file, written from the start
            if (down > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                down = 0;
                file.setLength(0);
            }
            file.seek(down);
            // A non-positive lesson length means no resume was attempted, so this full response's
            // Content-Length becomes the total, and message 4 reports it.
            if(len <= 0){
               len = connection.getContentLength();
               Message message=Message.obtain();
               message.what=4;
               message.obj=len;
               handler.sendMessage(message);
            }



            byte[] b = new byte[1024];
            int readLength = 0;
            input = connection.getInputStream();
            while ((readLength = input.read(b)) != -1) {
                down += readLength;
                file.write(b, 0, readLength);
                // The stop flag is checked after each 1024-byte chunk is written, so the file
                // keeps every byte received and can be resumed from its length.
                if (!run) {
                    file.close();
                    break;
                }

                Message message = Message.obtain();
                message.what = 2;
                // Example: 512000 of 1024000 bytes gives arg1 = 50; arg2 carries the raw byte
                // count.
                int percent = (int) ((down/(float)len) * 100);
                message.arg1 = percent;
                message.arg2 = (int) down;
                handler.sendMessage(message);
            }

            // stopped before completion: skip extraction
            if (!run) {
                return;
            }

            Message message = Message.obtain();
            message.what = 5;
            handler.sendMessage(message);
            ZipFile zipFile = new ZipFile(destPath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("syrarel");
            }
            List<?> headerList = zipFile.getFileHeaders();
            for (int i = 0; i < headerList.size(); i++) {
                FileHeader fileHeader = (FileHeader) headerList.get(i);
                // Entries whose resolved path would land outside extractPath, such as "../x", are
                // skipped rather than extracted.
                if (!isInsideDirectory(extractPath, fileHeader.getFileName())) {
                    continue;
                }
                zipFile.extractFile(fileHeader, extractPath);
            }

            // The archive is removed only after every accepted entry has been extracted; message 1
            // follows.
            File f = new File(destPath);
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            // After setRun(false) the disconnect usually makes the blocking read throw; this check
            // keeps a requested stop from being reported as failure 0.
            if (!run) {
                return;
            }
            Message message = Message.obtain();
            message.what = 0;
            handler.sendMessage(message);
            e.printStackTrace();
            return;
        } finally {
            try {
                connection.disconnect();
                file.close();
                input.close();
                handler = null;
            } catch (Exception e) {
                Message message = Message.obtain();
                message.what = 0;
                handler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET only to read Content-Length, then disconnects. Returns -1 when the server gives
     * no length and 0 on any exception. The calling thread's StrictMode policy is relaxed so this
     * blocking request may run there.
     */
    public static long getFileSize(String fileUrl) {
        HttpURLConnection connection = null;
        long totalSize = 0;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("User-Agent",
                    " Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
            connection.setRequestProperty("Accept-Encoding", "identity");

            totalSize = connection.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return totalSize;
    }

    /**
     * Both paths are resolved canonically, so "." and ".." segments collapse first. Example: base
     * /data/x with entry "../y" resolves to /data/y, which does not start with "/data/x/" and
     * fails; the added separator also keeps /data/xy from matching.
     */
    public static boolean isInsideDirectory(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.equals(base) || target.getPath().startsWith(basePath);
    }

    /**
     * Disconnects before setting the flag, so a read blocked in run() returns or throws instead of
     * waiting for more data.
     */
    public void setRun(boolean run) {
        if (connection != null) { // 如果connection不为null
            connection.disconnect(); // 断开connection的连接
        }
        this.run = run;
    }
}
