/*
 * Wraps an HTML fragment in a minimal page and swaps embedded <object> blocks or an <embed> tag
 * for HTML5 video or audio elements. createHtml calls replace, which handles one match per call
 * and recurses while "<object" remains in the text.
 */
package com.syrarel.tskapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Html5Util {

    /**
     * Reads byte by byte until the end of the stream and does not close the input.
     */
    private static byte[] InputStreamToByte(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len;

        while ((len = inputStream.read()) != -1) {
            outputStream.write(len);
        }

        byte[] imgData = outputStream.toByteArray();

        outputStream.close();

        return imgData;
    }

    public static String createHtml(String html){
        String htmlHead = "<!DOCTYPE html><html><head></head><body><script></script>";
        String htmlBody = replace(html);
        String htmlFoot = "</body></html>";
        html = htmlHead+htmlBody+htmlFoot;
        return html;
    }

    /**
     * Tag searches run on a lower-cased copy, so <OBJECT> and <object> both match.
     */
    private static String replace(String html) {
        int indexStart = html.toLowerCase().indexOf("<object");
        int indexEnd = html.toLowerCase().indexOf("</object>");
        int embedStart = html.toLowerCase().indexOf("<embed ");
        if((indexStart != -1 && indexEnd != -1)||embedStart!=-1){
            StringBuffer replaceBuff = new StringBuffer();
            String waitReplaceStr;
            String waitReplacePath;
            // A complete <object>...</object> block takes priority; an <embed> tag is used only
            // when no closing </object> exists.
            if(indexEnd!=-1){
                waitReplaceStr = html.substring(indexStart,indexEnd+"</object>".length());
                String filePath = "file=";
                // The media path is the text after the first "file=" up to the next double quote;
                // for example, value="player.swf?file=a.mp4" gives "a.mp4".
                waitReplacePath = waitReplaceStr.substring(waitReplaceStr.indexOf(filePath)+filePath.length(),waitReplaceStr.indexOf("\"",waitReplaceStr.indexOf(filePath)));
                if(FileUtil.isVideoFile(waitReplacePath)){
                    replaceBuff.append("<video autoplay=\"autoplay\" name='media' width=\"320\" height=\"240\" preload=\"none\" controls=\"controls\"><source src=\""+waitReplacePath+"\" type=\"video/mp4\"></video>");
                }else if(FileUtil.isAudioFile(waitReplacePath)){
                    replaceBuff.append("<audio name='media' controls=\"controls\"><source src=\""+waitReplacePath+"\" /></audio>");
                }
                // When FileUtil classifies the path as neither video nor audio, the buffer stays
                // empty and the block is simply removed. String.replace swaps every identical copy
                // of the block.
                html=html.replace(waitReplaceStr,replaceBuff.toString());
            }else if(embedStart!=-1){
                waitReplaceStr = html.substring(embedStart,html.indexOf(">",embedStart)+1);
                String filePath = "file=";
                waitReplacePath = waitReplaceStr.substring(waitReplaceStr.indexOf(filePath)+filePath.length(),waitReplaceStr.indexOf("\"",waitReplaceStr.indexOf(filePath)));
                if(FileUtil.isVideoFile(waitReplacePath)){
                    replaceBuff.append("<video autoplay=\"autoplay\" name='media' width=\"320\" height=\"240\" preload=\"none\" controls=\"controls\"><source src=\""+waitReplacePath+"\" type=\"video/mp4\"></video>");
                }else if(FileUtil.isAudioFile(waitReplacePath)){
                    replaceBuff.append("<audio name='media' controls=\"controls\"><source src=\""+waitReplacePath+"\" /></audio>");
                }
                html=html.replace(waitReplaceStr,replaceBuff.toString());
            }
            // Only remaining <object> tags trigger another pass; further <embed> tags are left as
            // they are.
            if(html.toLowerCase().indexOf("<object")!=-1){
                html = replace(html);
            }
        }
        return html;
    }
}
