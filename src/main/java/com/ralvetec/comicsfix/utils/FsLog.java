/*
 * Thin logging helpers over Android's Log. Messages go out at verbose or warning level, tagged
 * either by the caller or with the calling file and line taken from the stack. Throwables are
 * printed to standard error, and logFile appends to a file on external storage.
 */
package com.ralvetec.comicsfix.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class FsLog {
	public static final boolean DEBUG = true;
	public static final boolean LOG_FILE = false;

	public static void log(String message) {
		StackTraceElement[] arr = Thread.currentThread().getStackTrace();
		// On Android's stack layout, index 3 is the caller of this method, giving a tag such as
		// "Reader.java:42".
		String tag = arr[3].getFileName() + ":" + arr[3].getLineNumber();
		log(tag, message);
	}

	public static void w(String message) {
		StackTraceElement[] arr = Thread.currentThread().getStackTrace();
		String tag = arr[3].getFileName() + ":" + arr[3].getLineNumber();
		w(tag, message);
	}

	public static void log(String tag, String message) {
		Log.v(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void log(Throwable throwable) {
		throwable.printStackTrace();
	}

	/**
	 * Each call appends a timestamp line and then the message line; any failure is ignored.
	 */
	public static void logFile(String s) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "comicsfix-log2.txt");
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(new Date().toString().getBytes());
			fos.write(System.getProperty("line.separator").getBytes());
			fos.write(s.getBytes());
			fos.write(System.getProperty("line.separator").getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

}
