package com.syrarel.tskapp.generic;

import android.app.Application;
import android.util.Log;

import com.syrarel.tskapp.util.LogUtil;

/**
 * The app-wide handler for uncaught exceptions: logs the trace, then hands over to the handler
 * that was the default before, which ends the process.
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public UnCeHandler(Application application) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.err("未捕获的异常 in " + thread.getName() + ": " + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
