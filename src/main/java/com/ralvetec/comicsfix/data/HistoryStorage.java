/*
 * Keeps reading history as a list of books, most recent first, plus a map from string keys to
 * integers. Each one is Java-serialized to its own file in the app's private files directory.
 * build must run before use, because only build sets the two files and loads the data; it also
 * replaces any existing instance. Changes stay in memory until save writes both files.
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

public class HistoryStorage {
	private File file;
	private File lastVisitFile;
	
	private static HistoryStorage instance = null;
	private HistoryStorage(){
	}
	public static HistoryStorage getInstance()
	{
		if (instance == null) {
			instance = new HistoryStorage();
		}
		return instance;
	}
	public static void build(Context context){
		instance = new HistoryStorage();
		instance.file = new File(context.getFilesDir(),"history");
		instance.lastVisitFile = new File(context.getFilesDir(),"last-visit");
		instance.load();
	}
	private ArrayList<HBook> data;
	private HashMap<String,Integer> lastVisitData;
	private void load()
	{

		// Each structure is reset before its file is read, so a missing or unreadable file gives
		// an empty one; the two files load independently.
		data = new ArrayList<HBook>();
		if (file.exists()) {
			try
			{
				FileInputStream fis = new FileInputStream(file);
				try
				{
					data = (ArrayList<HBook>) new ObjectInputStream(fis).readObject();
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
		lastVisitData = new HashMap<>();
		if (lastVisitFile.exists()) {
			try
			{
				FileInputStream fis = new FileInputStream(lastVisitFile);
				try
				{
					lastVisitData = (HashMap<String, Integer>) new ObjectInputStream(fis).readObject();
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
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			try
			{
				oos.writeObject(data);
			}
			finally
			{
				oos.close();
			}
			
		}
		catch(Exception e)
		{
			FsLog.log(e);
		}
		
		// Each file is written in its own try, so a failure on the history file does not stop the
		// last-visit file from being written.
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(lastVisitFile));
			try
			{
				oos.writeObject(lastVisitData);
			}
			finally
			{
				oos.close();
			}
		}
		catch(Exception e)
		{
			FsLog.log(e);
		}
	}
	
	/**
	 * Removes every earlier entry with the same id, moving i back after each removal so the
	 * shifted element is not skipped, then puts the book at the front. For example, [A,B,A] plus A
	 * becomes [A,B].
	 */
	public void addBook(HistoryStorage.HBook book)
	{
		for(int i = 0;i < data.size();i++){
			HBook b = data.get(i);
			if(b.id.equals(book.id)){
				data.remove(i);
				i--;
			}
		}
		data.add(0, book);		
	}
	
	public ArrayList<HBook> getAllData()
	{
		return data;
	}
	
	public HashMap<String, Integer> getLastVisitData()
	{
		return lastVisitData;
	}
	
	public static class HBook implements Serializable
	{
		private static final long serialVersionUID = 5416013776508808713L;
		public String id;
		public String name;
		public String image;
		public long datetime;
		public HBook(String _id, String _name, String _image, long _datetime)
		{
			id = _id;
			name = _name;
			image = _image;
			datetime = _datetime;
		}
	}

	
}
