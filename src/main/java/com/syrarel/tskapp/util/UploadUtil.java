/*
 * Uploads a file to Qiniu storage and blocks the caller until the completion callback fires or the
 * wait times out. It renames a file whose name contains Chinese to a generated name, asks the
 * server for an upload token through URLConnectionUtil.doPost, and hands the file to one shared
 * UploadManager. It then waits on a CountDownLatch and finally restores the original file name.
 * result and signal are static and shared by every call.
 */
package com.syrarel.tskapp.util;

import android.annotation.SuppressLint;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadUtil {
	
	/**
	 * TIMEOUT is 120 and is used in minutes, so a stalled upload can block for up to two hours.
	 */
	private final static int TIMEOUT = 2 * 60;
	private static String result;
	static CountDownLatch signal ; 
	private static final String getTokenUrl = JNIUtil.getServerHost()+"token/getToken";
	private static UploadManager uploadManager = new UploadManager();
	/** 
	 * 上传文件到七牛云
	*/  
	@SuppressLint("NewApi")
	public static String upload2Qiniu(File file) {
		 // Starts as "error", so a timed-out or interrupted wait returns error.
		 result = "error";
		 final CountDownLatch latch = signal = new CountDownLatch(1);
		 String tempName = file.getName();
		 String oldFileName = file.getAbsolutePath();
		 boolean hasChinese = StringUtil.containsChinese(tempName);
		 if(hasChinese){
		     // Keeps the extension from the last dot, so a name like 录音.amr becomes the generated
		     // time_userID name plus .amr.
		     tempName = tempName.substring(tempName.lastIndexOf("."), tempName.length());
		     tempName = StringUtil.getFileName() + tempName;
		     File newFile = new File(file.getParent()+"/"+tempName);
		     file.renameTo(newFile);
		     file = newFile;
		 } 
		 String filename = String.format("/android/record/%s",tempName);
		 String token = URLConnectionUtil.doPost(getTokenUrl, "filename=" + tempName);
		 // A null reply or "-1" means no token: the file gets its old name back and error is
		 // returned.
		 if(token!=null && !token.equals("-1")){
		    uploadManager.put(file,filename,token,new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info,JSONObject response) {
					if(info!=null&&info.statusCode==200){
						// On status 200, a key containing .amr is returned with .mp3 in its place;
						// any other key is returned unchanged.
						if(key.lastIndexOf(".amr")!=-1){ 
			    			result = key.replace(".amr", ".mp3");
			    		}else{
			    			result = key;
			    		}
					}else{
						result = "error";
					}
					latch.countDown();
					signal = null;		
				}
			}, null);
		    try {
		    	// Blocks the calling thread until countDown runs or the timeout passes.
		    	latch.await(TIMEOUT, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }else{
			file.renameTo(new File(oldFileName));
			return "error";
		 }
		 // The local file always gets its original name back, while the returned key keeps the
		 // generated name.
		 file.renameTo(new File(oldFileName));
		 return result;	
	}
}
