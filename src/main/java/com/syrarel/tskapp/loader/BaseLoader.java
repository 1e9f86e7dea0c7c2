/*
 * Runs one HTTP request at a time for a subclass, on a background thread, and reports the outcome
 * back through an Android Handler on the thread that started it. Each execute method cancels the
 * previous request and checks connectivity. It then creates a fresh Handler and worker Thread and
 * stores both in fields, which also mark which request is current. The worker calls a private
 * executeHttp* method, which sends the request with Apache HttpClient (or HttpURLConnection for
 * file downloads), stores the body and hands it to handleResponse. The worker then posts success
 * or failure followed by destroy, and the handler forwards them to the abstract callbacks only
 * while it is still the current one.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class BaseLoader {
	
	/**
	 * Message codes the worker posts to its request's handler; CONTENT_LENGTH and PROCESS are sent
	 * only by file downloads and carry a Long in msg.obj.
	 */
	private static final int HTTP_HANDLER_MESSAGE_SUCCEED = 1;
	private static final int HTTP_HANDLER_MESSAGE_FAIL = 2;
	private static final int HTTP_HANDLER_MESSAGE_DESTROY = 3;
	private static final int HTTP_HANDLER_MESSAGE_CONTENT_LENGTH = 0;
	private static final int HTTP_HANDLER_MESSAGE_PROCESS = 4;
	/**
	 * Base address for subclasses to build mUrl from; the request code in this class only sends to
	 * mUrl.
	 */
	protected static String BACKEND_SERVICE_HOST = "https://apps.backend.example";
	/**
	 * 60 000 ms, used directly as the socket and connect timeout of every HttpClient and as the
	 * download connect timeout; mTimeout starts from this value.
	 */
	protected static int HTTP_TIME_OUT = 1000 * 60;

	/**
	 * Sent as a "timestamp" header by GET requests, and only when non-null.
	 */
	private String timestamp;

	/**
	 * File downloads take the expected size from mLesson when it is set, otherwise from
	 * mStoreCourse.
	 */
	private Lesson mLesson;
	private StoreCourse mStoreCourse;
	private int mTimeout;
	private String mToken;
	/**
	 * Body of the latest completed request, written on the worker thread before handleResponse and
	 * cleared on the handler thread when destroy is handled.
	 */
	private String mResponse;
	/**
	 * Target path for executeFile; cleared together with mResponse when the download's destroy
	 * message is handled.
	 */
	private String mFile;
	protected String mUrl;
	
	protected Context mContext;
	/**
	 * Identifies the current request: replaced by each execute call and nulled by cancel, and
	 * compared against by both the handler and the download loop.
	 */
	protected Handler mHttpHandler;
	/**
	 * volatile because workers compare it with Thread.currentThread() while the calling thread
	 * reassigns it in execute and cancel.
	 */
	protected volatile Thread mHttpThread;
	/**
	 * Set only by file downloads, to one of the ERROR_CODE values below, and not reset when a new
	 * request starts.
	 */
	public String err_msg;
	/**
	 * APPID goes out as the appID header on POST, PUT, GET and DELETE requests, but not on file
	 * downloads.
	 */
	protected static final String ERROR_CODE_NO_SPACE = "0";
	protected static final String ERROR_CODE_REQUEST_RESOURCE = "1";
	protected static final String ERROR_CODE_EXTRACT = "2";
	protected static final String ERROR_CODE_NETWORK_STOP = "3";
	protected static final String APPID = "tsk_stu";
	/**
	 * When it has entries, POST sends them as a UTF-8 form and ignores the body string.
	 */
	protected HashMap<String,String> pMap;
	
	/**
	 * No-op hooks for subclasses, called on the handler thread during executeFile with the
	 * expected total size and with the byte offset reached so far.
	 */
	public void handleContentLength(long contentLength) {}
	public void handleProcess(long progress) {}
	
	/**
	 * True only when the connectivity service exists and reports an active network that is
	 * connected or connecting; a missing service or network gives false.
	 */
	public boolean isNetworkAvailable() {  
		boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (cm != null) {  
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();  
            if (networkInfo != null) {
            	result = networkInfo.isConnectedOrConnecting();
            }  
        }  
        return result;  
    }

	/**
	 * Within this class the context serves only the connectivity check; mTimeout takes the
	 * class-wide default.
	 */
	public BaseLoader(Context context) {
		mContext = context;
		mTimeout = HTTP_TIME_OUT;
	}
	
	/**
	 * A new client per request: HTTP 1.1, 60 s socket and connect timeouts, plain http on port 80
	 * and https on 443 through a thread-safe connection manager that destroyHttpClient shuts down.
	 */
	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, HTTP_TIME_OUT);
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, HTTP_TIME_OUT);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		HttpClient result = new DefaultHttpClient(cm, params);
		return result;
	}
	
	/**
	 * Shutting down the connection manager releases the client's connections; the executeHttp*
	 * methods call this on each return path after creating a client.
	 */
	private void destroyHttpClient(HttpClient client) {
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
	
	public Lesson getLesson() {
		return mLesson;
	}

	public void setLesson(Lesson lesson) {
		mLesson = lesson;
	}
	
	
	public StoreCourse getStoreCourse(){
		return mStoreCourse;
	}
	
	public void setStoreCourse(StoreCourse storeCourse){
		mStoreCourse = storeCourse;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}
	
	protected String getResponse() {
		return mResponse;
	}
	
	public void setResponse(String response) {
		mResponse = response;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	
	/**
	 * handleResponse runs on the worker thread and its result decides success; succeed, fail and
	 * destroy run on the handler thread; handleCancel runs on whichever thread calls cancel.
	 */
	public abstract void handleSucceed();
	public abstract void handleFail();
	public abstract void handleDestroy();
	public abstract boolean handleResponse(String response);
	public abstract void handleCancel();
	
	public void executeGet() {
		// Cancelling first makes this the only current request, so a previous worker's results are
		// dropped.
		cancel();
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			// Created with no Looper argument, so it is bound to the calling thread's Looper and
			// all callbacks below run on that thread.
			mHttpHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mHttpHandler != this) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();
						// Cleared after handleDestroy, so subclasses can still read getResponse
						// inside it.
						mResponse = null;
					}
				}
			};
			// Captured locally so the worker posts to its own handler even after mHttpHandler has
			// been replaced.
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				public void run() {
					boolean isSuccess;
					try {
						// mUrl is read when the thread runs, not when executeGet was called.
						isSuccess = loader.executeHttpGet(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
						isSuccess = false;
					}
					// A null field means cancel ran and nothing is posted; if a newer request
					// replaced the handler, the messages are still posted but this handler drops
					// them.
					if (mHttpHandler != null) {
						if (isSuccess) {
							// The message queue keeps order, so the succeed or fail callback is
							// handled before destroy.
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						}
						else {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try{
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		}
		else {
			// Without a network, a throwaway handler on the calling thread runs fail then destroy
			// 200 ms later, so callers get asynchronous callbacks as in the networked case.
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * Same flow as executeGet; body is captured for the worker and is sent only when pMap is empty
	 * or null.
	 */
	public void executePost(final String body) {
		cancel();
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mHttpHandler != this) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();
						mResponse = null;
					}
				}
			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				public void run() {
					boolean isSuccess;
					try {
						// The worker thread does the network I/O; the handler only relays the
						// outcome.
						isSuccess = loader.executeHttpPost(mUrl, body);
					} catch (Exception e) {
						e.printStackTrace();
						isSuccess = false;
					}
					if (mHttpHandler != null) {
						if (isSuccess) {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						}
						else {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try{
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
						
					}
				}
				
			};
			mHttpThread.start();
		}
		else {
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * Same flow as executeGet; the PUT carries headers only, with no request body.
	 */
	public void executePut() {
		cancel();
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mHttpHandler != this) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();
						mResponse = null;
					}
				}
			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				public void run() {
					boolean isSuccess;
					try {
						// mUrl is read on the worker thread when the request actually starts.
						isSuccess = loader.executeHttpPut(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
						isSuccess = false;
					}
					if (mHttpHandler != null) {
						if (isSuccess) {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						}
						else {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try{
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
						
					}
				}
			};
			mHttpThread.start();
		}
		else {
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * Same flow as executeGet for a DELETE to mUrl with no request body.
	 */
	public void executeDelete() {
		cancel();
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mHttpHandler != this) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();
						mResponse = null;
					}
				}
			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				public void run() {
					boolean isSuccess;
					try {
						// The boolean result, or false on an exception, picks which message is
						// posted.
						isSuccess = loader.executeHttpDelete(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
						isSuccess = false;
					}
					if (mHttpHandler != null) {
						if (isSuccess) {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						}
						else {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try{
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
						
					}
				}
			};
			mHttpThread.start();
		}
		else {
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	

	/**
	 * Downloads mUrl into the file at the given path, resuming from its current length, with
	 * content length and progress relayed to the hooks.
	 */
	public void executeFile(String file) {
		cancel();
		// Set before the worker starts, because executeHttpFile reads mFile on the worker thread.
		mFile = file;
		LogUtil.debug(mFile);
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mHttpHandler != this) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_CONTENT_LENGTH) {
						// The downloader boxes both values as Long, and they are unboxed into the
						// hooks here.
						Long contentLength = (Long)msg.obj;
						loader.handleContentLength(contentLength);
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_PROCESS) {
						Long progress = (Long)msg.obj;
						loader.handleProcess(progress);
					}					
					else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					}
					else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();
						mResponse = null;
						// Clears the path so a later request starts with no target file.
						mFile = null;
					}
				}
			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				public void run() {
					boolean isSuccess;
					try {
						// The handler is passed so the downloader posts progress to it and can
						// tell whether it has been replaced.
						isSuccess = loader.executeHttpFile(mUrl, handler);
					} catch (Exception e) {
						e.printStackTrace();
						isSuccess = false;
					}
					if (mHttpHandler != null) {
						if (isSuccess) {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						}
						else {
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try{
							handler.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
						
					}
				}
			};
			mHttpThread.start();
		}
		else {
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * A request's thread posts to its own request's handler, which drops the messages once the
	 * request is cancelled or replaced.
	 */
	public void cancel() {
		try{
			if (mHttpThread != null) {
				// Interrupting only signals the old thread; the worker learns it is stale by
				// comparing mHttpThread or mHttpHandler.
				mHttpThread.interrupt();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// With both fields cleared, any result from the old worker fails the mHttpThread check or
		// is ignored by its handler.
		mHttpThread = null;
		mHttpHandler = null;
		// Called even when nothing was running, including at the start of every execute method.
		handleCancel();
	}
	
	/**
	 * Sends a POST to url, returns false on any non-200 status or error, and otherwise stores the
	 * URL-decoded body and returns handleResponse's verdict.
	 */
	private boolean executeHttpPost(String url, String content) {
		LogUtil.err(String.format("HttpPost=%s %s", url, content));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			request.addHeader("User-Agent", "ANDROID");
			request.addHeader("encode", "1");
			request.addHeader("appID",APPID);
			if (mToken != null) {
				// The token is sent as "oauth2 <token>" in the Authorization header; with no token
				// the header is omitted.
				request.addHeader("Authorization", String.format("oauth2 %s", mToken));
			}
			// Form pairs are built from pMap in its iteration order.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if(pMap!=null){
				for(Iterator<String> iter = pMap.keySet().iterator();iter.hasNext();){
					String key = iter.next();
					params.add(new BasicNameValuePair(key, pMap.get(key)));
				}
			}
			// Example: pMap {"a":"1"} sends a form body "a=1" and ignores content; a null or empty
			// pMap sends content as a UTF-8 string body.
			if(params.size()>0){
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			else{
				request.setEntity(new StringEntity(content, HTTP.UTF_8));
			}
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));
			// Only status 200 counts; any other code, including other 2xx, returns false without
			// reading the body.
			if (HttpStatus.SC_OK == status.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
				// The body is read through a 20480-char buffer and appended chunk by chunk until
				// the reader reports end of stream.
				CharBuffer bos = CharBuffer.allocate(20480);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A read error abandons the partial body and reports failure.
					destroyHttpClient(httpClient);
					return false;
				}
			}
			else {
				destroyHttpClient(httpClient);
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String result = sb.toString();
		try{
			// Decoding the whole body turns %XX escapes and '+' into characters, e.g. "a%20b+c"
			// becomes "a b c"; if decoding throws, the raw body is kept.
			result = URLDecoder.decode(result, "utf-8");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// a request cancelled or replaced meanwhile leaves the loader to the new one
		if (mHttpThread != Thread.currentThread()) {
			destroyHttpClient(httpClient);
			return false;
		}
		// Stored before handleResponse so subclasses can read it through getResponse while
		// parsing.
		setResponse(result);
		LogUtil.debug(String.format("%s", result));
		destroyHttpClient(httpClient);
		// handleResponse decides the final result, so a 200 with a body the subclass rejects still
		// reports failure.
		return handleResponse(result);
	}
	

	/**
	 * Sends a PUT with JSON headers and no entity; unlike GET and POST, the body is stored without
	 * URL-decoding.
	 */
	private boolean executeHttpPut(String url) {
		LogUtil.debug(String.format("HttpPut=%s", url));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpPut request = new HttpPut(url);
			request.addHeader("Content-Type", "application/json;charset=UTF-8");
			request.addHeader("Accept", "application/json;charset=UTF-8");
			request.addHeader("User-Agent", "ANDROID");
			request.addHeader("appID",APPID);
			if (mToken != null) {
				request.addHeader("Authorization", String.format("oauth2 %s", mToken));
			}
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));
			// As with POST, only status 200 is read; anything else returns false.
			if (HttpStatus.SC_OK == status.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(20480);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
					destroyHttpClient(httpClient);
					return false;
				}
			}
			else {
				destroyHttpClient(httpClient);
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String result = sb.toString();
		// a request cancelled or replaced meanwhile leaves the loader to the new one
		if (mHttpThread != Thread.currentThread()) {
			destroyHttpClient(httpClient);
			return false;
		}
		setResponse(result);
		destroyHttpClient(httpClient);
		return handleResponse(result);
	}
	
	/**
	 * Sends a GET with the token and timestamp headers when set; an unparsable URL is caught
	 * inside and gives false.
	 */
	private boolean executeHttpGet(String url) throws Exception {
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpGet request = new HttpGet();
			request.addHeader("User-Agent", "ANDROID");
			if (mToken != null) {
				request.addHeader("Authorization", String.format("oauth2 %s", mToken));
			}
			if (this.timestamp != null) {
				request.addHeader("timestamp", this.timestamp);
			}
			request.addHeader("appID",APPID);
			
			// new URI rejects malformed URLs inside the try, so they end up as a false result
			// rather than a crash.
			request.setURI(new URI(url));
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));
			if (HttpStatus.SC_OK == status.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(20480);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
					destroyHttpClient(httpClient);
					return false;
				}
			}
			else {
				destroyHttpClient(httpClient);
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String result = sb.toString();
		try{
			// Same decoding as POST: escapes are turned back into characters and the raw text is
			// kept if decoding fails.
			result = URLDecoder.decode(result, "utf-8");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// a request cancelled or replaced meanwhile leaves the loader to the new one
		if (mHttpThread != Thread.currentThread()) {
			destroyHttpClient(httpClient);
			return false;
		}
		setResponse(result);
		destroyHttpClient(httpClient);
		return handleResponse(result);
	}
	

	/**
	 * Sends a DELETE with JSON headers; its body is stored without URL-decoding, as with PUT.
	 */
	private boolean executeHttpDelete(String url) throws Exception {
		LogUtil.debug(String.format("HttpDelete=%s", mUrl));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpDelete request = new HttpDelete();
			request.addHeader("Content-Type", "application/json;charset=UTF-8");
			request.addHeader("Accept", "application/json;charset=UTF-8");
			request.addHeader("User-Agent", "ANDROID");
			request.addHeader("appID",APPID);
			if (mToken != null) {
				request.addHeader("Authorization", String.format("oauth2 %s", mToken));
			}
			// The URI is parsed inside the try, so a malformed URL returns false.
			request.setURI(new URI(url));
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));
			if (HttpStatus.SC_OK == status.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(20480);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
					destroyHttpClient(httpClient);
					return false;
				}
			}
			else {
				destroyHttpClient(httpClient);
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String result = sb.toString();
		// a request cancelled or replaced meanwhile leaves the loader to the new one
		if (mHttpThread != Thread.currentThread()) {
			destroyHttpClient(httpClient);
			return false;
		}
		setResponse(result);
		LogUtil.debug(String.format("%s", result));
		destroyHttpClient(httpClient);
		// handleResponse's result becomes the success flag, as in the other request methods.
		return handleResponse(result);
	}
	
	/**
	 * Streams url into mFile with HttpURLConnection, appending after any bytes already on disk,
	 * and sets err_msg on failure.
	 */
	private boolean executeHttpFile(String url, Handler handler) throws Exception {
		LogUtil.debug(String.format("HttpFile=%s", mUrl));
		File fileObj = new File(mFile);
		// an existing file is resumed from its current length
		long fileOffset = 0;
		if (!fileObj.exists()) {
			try {
				// A new file starts empty; if it cannot be created the method returns false
				// without setting err_msg.
				fileObj.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			fileOffset = fileObj.length();
		}
		InputStream is = null;
		// Opened before the try, so a failure to open propagates to the worker's catch, which
		// reports failure.
		RandomAccessFile fos = new RandomAccessFile(fileObj, "rw");
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection uc = (HttpURLConnection)httpUrl.openConnection();
			uc.setRequestMethod("GET");
			uc.setConnectTimeout(HTTP_TIME_OUT);
			uc.setRequestProperty("User-Agent", " Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			uc.setRequestProperty("Accept-Encoding", "identity");
			if (fileOffset > 0) {
			   if(mLesson != null)
				uc.addRequestProperty("Range", new StringBuilder("bytes=").append(fileOffset).append("-").append(mLesson.getSize()).toString());
			   else
				uc.addRequestProperty("Range", new StringBuilder("bytes=").append(fileOffset).append("-").append(mStoreCourse.getSize()).toString());
			}
			// a server that ignores the Range answers 200 with the whole file, written from the start
			if (fileOffset > 0 && uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Writing restarts from offset 0 over a truncated file, so the old bytes are not
				// duplicated.
				fileOffset = 0;
				fos.setLength(0);
			}
			// Writes continue at the resume offset, or at 0 for a new or reset file.
			fos.seek(fileOffset);
			// The server's length is replaced by the model's size when that is positive, e.g. a
			// size of 10000 is reported even for a partial response of 5904 bytes.
			int contentLength = uc.getContentLength();
			Message contentMessage = Message.obtain();
			contentMessage.what = HTTP_HANDLER_MESSAGE_CONTENT_LENGTH;
			if(mLesson!= null){
				if(mLesson.getSize() > 0)
				{
					contentLength = (int) mLesson.getSize();
				}
			}	
			else
			{
				if(mStoreCourse.getSize() > 0)
				{
					contentLength = (int) mStoreCourse.getSize();
				}
			}
			contentMessage.obj = (long)contentLength;
			// Sent before any data is read, so handleContentLength arrives before the first
			// progress call.
			handler.sendMessage(contentMessage);
			is = uc.getInputStream();
			// Each read of up to 1024 bytes posts the absolute offset, so a resume from 4096
			// reports 5120 after a full first read.
			byte[] buffer = new byte[1024];
			int bufLen = 0;
			try {
				while ((bufLen = is.read(buffer)) != -1) {
					// a request cancelled or replaced meanwhile writes nothing more to the file
					if (mHttpHandler != handler) {
						fos.close();
						// The bare Exception lands in the outer catch, which sets
						// ERROR_CODE_REQUEST_RESOURCE and returns false.
						throw new Exception();
					}
					fileOffset += bufLen;
					fos.write(buffer, 0, bufLen);
					Message progressMessage = Message.obtain();
					progressMessage.what = HTTP_HANDLER_MESSAGE_PROCESS;
					progressMessage.obj = fileOffset;
					handler.sendMessage(progressMessage);
				}
			} catch (IOException e) {
				// An I/O error while reading or writing is classified by its message: "unexpected
				// end of stream" gives ERROR_CODE_NETWORK_STOP, anything else ERROR_CODE_NO_SPACE.
				if(e.getMessage().trim().equals("unexpected end of stream"))
				{
					err_msg = ERROR_CODE_NETWORK_STOP;
				}
				else
					err_msg = ERROR_CODE_NO_SPACE;
				e.printStackTrace();
				fos.close();
				is.close();
				return false;
			}
		} catch (Exception e) {
			// Any other failure, such as a bad URL, a connection error or a stale request, is
			// reported as ERROR_CODE_REQUEST_RESOURCE.
			err_msg = ERROR_CODE_REQUEST_RESOURCE;
			e.printStackTrace();
			fos.close();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				fos.close();
				return false;
			}
		}
		// Success means the stream reached its end normally; the file is closed and the worker
		// then posts succeed.
		fos.close();
		return true;
	}
	/**
	 * The map is stored by reference and read only when a POST runs on its worker thread.
	 */
	public void setpMap(HashMap<String,String> map){
		this.pMap = map;
	}

}
