/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the handler
 * it replaced. On a crash it writes a text report with the app version, device, thread name and
 * stack trace to a timestamped file. It then passes the exception to the remembered handler, so
 * the usual crash handling still happens. getInstance must be called early with a context, because
 * the constructor does the installing.
 */
package com.dormeren.smartms.exception;

import android.content.Context;
import android.os.Build;

import com.dormeren.smartms.BuildConfig;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report of every uncaught exception into FileUtil.getCrashFolderPath() (the "+logs"
 * command mails that folder), then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler mInstance;

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler(Context context) {
		mContext = context;
		// Read before the replacement below, so the previous handler can still be called.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized CrashHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CrashHandler(context);
		}
		return mInstance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A failure while writing is logged and swallowed, so the previous handler still runs.
		try {
			writeReport(thread, ex);
		} catch (Throwable t) {
			Logger.e(TAG, "can not write the crash report", t);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void writeReport(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));
		String report = "Date: " + now + "\n"
				+ "Application: " + mContext.getPackageName() + " " + BuildConfig.VERSION_NAME
				+ " (" + BuildConfig.VERSION_CODE + ")\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "Thread: " + thread.getName() + "\n\n"
				+ stackTrace;
		// Named to the second with the pattern yyyyMMdd-HHmmss and Locale.US digits, so the name
		// does not depend on the device language.
		File file = new File(FileUtil.getCrashFolderPath(),
				"crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".txt");
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(report);
		} finally {
			writer.close();
		}
		Logger.e(TAG, "crash report written to " + file, ex);
	}
}
