/*
 * Keeps bookmark records for each book in memory, keyed by book id, and saves the whole map as one
 * Java-serialized object in the app's private files directory. The single shared instance is
 * created lazily. init must run before load, save or any lookup, since it sets the file and fills
 * the map. Changes made through pushBookmarks, or through the map from getAllData, stay in memory
 * until save rewrites the file.
 */
package com.ralvetec.comicsfix.data;

import android.content.Context;

import com.ralvetec.comicsfix.utils.FsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookmarkStorage {
	
	private File bFile; 

	
	private static BookmarkStorage instance = null;
	private BookmarkStorage(){
	}
	public static BookmarkStorage getInstance()
	{
		if (instance == null) {
			instance = new BookmarkStorage();
		}
		return instance;
	}
	private HashMap<String, BBook> storage;
	private Context appContext;
	public void init(Context context)
	{
		appContext = context;
		bFile = new File(appContext.getFilesDir(),"bookmarks");
		load();
	}
	public void load()
	{
		// The map is reset first, so a missing or unreadable file leaves an empty map instead of
		// the earlier contents; read and cast failures are only logged.
		storage = new HashMap<String, BBook>();
		if (bFile.exists()) {
			try
			{
				FileInputStream fis = new FileInputStream(bFile);
				try
				{
					storage = (HashMap<String, BBook>) new ObjectInputStream(fis).readObject();
				}
				finally
				{
					fis.close();
				}
			}
			catch(Exception e)
			{
				FsLog.log(e);
			}
		}
	}
	
	public void save()
	{
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(bFile));
			oos.writeObject(storage);
			oos.close();	
		}
		catch(Exception e)
		{
			FsLog.log(e);
		}
	}
	
	public BBook getBookmarksByBookId(String bookid)
	{
		return storage.get(bookid);
	}
	
	public void pushBookmarks(BookmarkStorage.BBook bbook)
	{
		// A record whose id is already present replaces the old record, so each book has at most
		// one entry.
		storage.put(bbook.id, bbook);
	}
	
	public HashMap<String, BBook> getAllData()
	{
		// Returns the live map, not a copy, so edits made through it are what save writes.
		return storage;
	}
	
	public static class BBook implements Serializable
	{

		private static final long serialVersionUID = -4077640256803782077L;
		public String id;
		public String name;
		public List<Integer> pages;
		public BBook(String _id, String _name)
		{
			id = _id;
			name = _name;
			pages = new ArrayList<>();
		}
	}
	
}
