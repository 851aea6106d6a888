/*
 * Static accessors for app-wide settings and for book files kept on the device. Settings (user
 * info as a JSON string, parent password, age, last clean time and version) live in one private
 * SharedPreferences file, and each write is committed before the method returns. Book content,
 * cached JSON for each book and other caches sit under a hidden ".cf" folder on external storage.
 * The directory getters return null when that storage is not mounted. getOfflineBooks joins the
 * two areas: it lists the book folders and pairs each one with its cached JSON.
 */
package com.ralvetec.comicsfix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData {
	
	private static final String GLOBAL_PREFS_NAME = "GLOBAL_PREFS_NAME";
	private static final String USER_INFO = "USER_INFO";
	private static final String PARENT_PASSWORD = "PARENT_PASSWORD";
	private static final String AGE = "AGE";
	
	private static final String LAST_CLEAN_DATE = "LAST_CLEAN_DATE";

	private static final String VERSION = "VERSION";
	
	public static void setUserInfo(Context context, JSONObject userInfo)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// A null userInfo is stored as a null string, which removes the key, so getUserInfo and
		// isUserLoggedin then report no user.
		String userInfoJson = null;
		if (userInfo != null) {
			userInfoJson = userInfo.toString();
		}
		editor.putString(USER_INFO, userInfoJson);
		editor.commit();
	}
	
	public static JSONObject getUserInfo(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		String uiStr = settings.getString(USER_INFO, null);
		// Returns null both when nothing is stored and when the stored text is not valid JSON.
		if (uiStr != null) {
			try
			{
				return new JSONObject(uiStr);
			}
			catch(JSONException e)
			{
				FsLog.log(e);
			}
		}
		return null;
	}
	
	public static boolean isUserLoggedin(Context context)
	{
		// Logged in means only that a user info string is stored; its content is not parsed here.
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		String uiStr = settings.getString(USER_INFO, null);
		if (uiStr != null) {
			return true;
		}
		return false;
	}
	
	public static boolean isUserPaid(Context context)
	{
		JSONObject uInfo = GlobalData.getUserInfo(context);
		if (uInfo != null) {
			// Access comes from the appaccess flag, or else from a roles string that contains
			// "paid" anywhere. For example, roles "paid_member" passes, while a missing roles
			// field gives "" and fails.
			boolean appAccess = uInfo.optBoolean("appaccess", false);
			if (appAccess) {
				return appAccess;
			}
			String roles = uInfo.optString("roles");
			if (roles.contains("paid")) {
				return true;
			}
		}
		return false;
	}

	
	public static void setAppAccess(Context context, boolean hasAccess)
	{
		// Reads the stored user info, sets appaccess on it and writes the whole object back.
		JSONObject uInfo = GlobalData.getUserInfo(context);
		try
		{
			uInfo.put("appaccess", hasAccess);
		}
		catch(JSONException e) { }
		GlobalData.setUserInfo(context, uInfo);
	}
	
	public static void setParentPassword(Context context, String password)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARENT_PASSWORD, password);
		editor.commit();
	}
	
	public static String getParentPassword(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		String password = settings.getString(PARENT_PASSWORD, null);
		return password;
	}
	
	public static void setAge(Context context, String age)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AGE, age);
		editor.commit();
	}
	
	public static String getAge(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		// Age is kept as text and defaults to "18" when unset; ReadingListStorage parses it into
		// an int for its filter.
		String age = settings.getString(AGE, "18");
		return age;
	}
	
	public static long getLastCleanDate(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no clean time has been recorded.
		long lastCleanDate = settings.getLong(LAST_CLEAN_DATE, 0);
		return lastCleanDate;
	}
	
	public static void setLastCleanDate(Context context, long date)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LAST_CLEAN_DATE, date);
		editor.commit();
	}

	public static void setVersion(Context context, int version)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(VERSION, version);
		editor.commit();
	}

	public static int getVersion(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no version has been stored.
		int version = settings.getInt(VERSION, 0);
		return version;
	}

	/**
	 * Returns <external storage>/.cf/books, creating it when absent, or null when external storage
	 * is not mounted.
	 */
	public static File getBookDirectory()
	{
		File file = null;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			file = new File(Environment.getExternalStorageDirectory(),".cf");
			file = new File(file, "books");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;

	}

	public static boolean isBookExists(String bookId)
	{
		File bookFile = new File(GlobalData.getBookDirectory(), bookId);
		// A book counts as present only when its folder holds a "loadfinish" marker file; a folder
		// without the marker is reported as absent.
		File f = new File(bookFile, "loadfinish");
		return f.exists();		
	}

	public static File getBookCacheDirectory()
	{

		File file = null;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			file = new File(Environment.getExternalStorageDirectory(),".cf");
			file = new File(file, "bookCache");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;

	}
	public static File getHomeCacheDirectory(){
		File file = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(),".cf");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	/**
	 * Reads the whole file line by line into one string, dropping the line breaks, and parses it
	 * as a JSON object. Returns null when storage is unmounted, the file is missing, or reading or
	 * parsing fails.
	 */
	public static JSONObject loadBookCache(String bookId)
	{
		File dir = getBookCacheDirectory();
		try
		{
			if (dir != null) {
				File f = new File(dir,bookId);
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(f);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					StringBuilder out = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						out.append(line);
					}
					reader.close();
					fis.close();        			

					return new JSONObject(out.toString());
				}				
			}
		}
		catch(Exception e)
		{
			FsLog.log(e);
		}
		return null;
	}


	/**
	 * Returns null instead of an empty array when there is no storage, no book folders, or no
	 * folder with a readable cache entry.
	 */
	public static JSONArray getOfflineBooks(boolean includeDirSize)
	{
		JSONArray offArray = new JSONArray();

		File bookDir = getBookDirectory();
		File[] list = bookDir == null ? null : bookDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Only subdirectories are kept; each folder name is a book id.
				return (new File(dir,filename)).isDirectory();
			}
		});
		// no storage, or no listing: no offline books
		if (list == null)
			return null;

		Arrays.sort(list, new Comparator<File>(){
			public int compare(File f1, File f2)
			{
				// Newest first: comparing f2 with f1 by lastModified gives descending order, so
				// folders modified at 200 and 100 come out as 200, then 100.
				return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			} });

		if(list.length != 0 ){
			for(File f : list)
			{
				// The folder name is used as the name of the matching file in the book cache
				// directory.
				JSONObject d=loadBookCache(f.getName());
				if(d!= null)
				{
					// The object is added before the extra keys are set; the array holds the same
					// object, so the added keys still appear in it.
					offArray.put(d);
					try {
						File navFile = new File(f, "navigation.xml");
						if (navFile.exists()) {
							// Marks books whose folder has a navigation.xml, the file that
							// Navigation.load reads.
							d.put("animated_panel", "YES");
						}
						if (includeDirSize) {
							d.put("dirSize", Utils.getDirSize(f));
						}
					} catch (JSONException e) {

					}
				}
			}
			if(offArray.length() == 0)
				offArray = null;
		}else{
			offArray=null;
		}
		return offArray;
	}

	public static void clearCache()
	{
		// The "home" entry is removed with a single delete, and imgCache with a recursive one;
		// book folders and bookCache are kept.
		File homeCache = new File(getHomeCacheDirectory(),"home");
		homeCache.delete();
		File dir = new File(Environment.getExternalStorageDirectory(),".cf");
		File imgCacheDir = new File(dir, "imgCache");
		Utils.deleteDirectoryRecursive(imgCacheDir);
	}

}
