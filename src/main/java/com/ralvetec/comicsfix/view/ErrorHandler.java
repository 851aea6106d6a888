/*
 * Records crashes as stack-trace text appended to a log file on external storage. init installs
 * this object as the default handler for uncaught exceptions and keeps the one it replaces. After
 * logging, each crash is passed on to that earlier handler. errorToString and writeLog can also be
 * called directly.
 */
package com.ralvetec.comicsfix.view;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	public void init(Context context) {
		// The old handler is saved before this one is installed, so the crash is passed on to it
		// rather than back to this object.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String report = "";
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		report += result.toString();

		Throwable cause = e.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			report = result.toString();
			cause = cause.getCause();
		}
		printWriter.close();

		// Logging runs before delegation, because the earlier handler may end the process.
		writeLog(report);

		previousHandler.uncaughtException(t, e);
	}

	public static String errorToString(Throwable e) {
		String report = "";
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		report += result.toString();

		Throwable cause = e.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			report = result.toString();
			cause = cause.getCause();
		}
		printWriter.close();
		return report;
	}

	/**
	 * Appends to comicsfix-log.txt: the current date, then the text, with no separator between
	 * them. Every exception is swallowed, so a failed write never throws from inside the crash
	 * handler.
	 */
	public static void writeLog(String s) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					"comicsfix-log.txt");
			FileOutputStream fos = new FileOutputStream(file, true);
			try {
				fos.write(new Date().toString().getBytes());
				fos.write(s.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
		}
	}
}
