/*
 * Keeps the user's reading list as a list of books in memory, saved to a private file with Java
 * serialization, and mirrors changes to a server. build must run before getInstance returns
 * anything. Adding or removing a book changes the local list at once, then starts a background
 * task. The task sends the flag or unflag request, fetches the full list from the server, filters
 * it by the stored age, and replaces the local list and file with the result. A refresh does only
 * the fetch and replace.
 */
package com.ralvetec.comicsfix.data;

import android.content.Context;

import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.utils.AsyncTask;
import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadingListStorage {
	
	/**
	 * Stays null until build runs.
	 */
	private static ReadingListStorage instance = null;

	
	public static ReadingListStorage getInstance()
	{
		return instance;
	}
	
	public static void build(Context context)
	{
		instance = new ReadingListStorage();
		instance.context = context;
		instance.file = new File(context.getFilesDir(),"reading-list");
		instance.load();
	}
	
	private File file;
	private Context context;
	private ArrayList<RBook> data = null;
	private ReadingListStorage(){
	}
	private void load()
	{
		// Reset before reading, so a missing or unreadable file leaves an empty list.
		data = new ArrayList<RBook>();
		if (file.exists()) {
			try
			{
				FileInputStream fis = new FileInputStream(file);
				try
				{
					data = (ArrayList<RBook>) new ObjectInputStream(fis).readObject();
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
	public void syncWithServer()
	{
		// Refresh sends no flag change, so it passes no book id.
		new ReadingListSynchronizationTask(SyncMode.Refresh, null).execute();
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
	}
	
	public void addBook(ReadingListStorage.RBook book)
	{
		// New books go to the front; the list is replaced by the server's copy once the task gets
		// a response.
		data.add(0, book);
		new ReadingListSynchronizationTask(SyncMode.Add, book.id).execute();
	}
	
	public ReadingListStorage.RBook getBook(String bookId)
	{
		for (ReadingListStorage.RBook b:data) {
			if (b.id.equals(bookId)) {
				return b;
			}
		}
		return null;
	}
	
	public void remove(String bookId)
	{
		RBook b = getBook(bookId);
		if (b != null) {
			data.remove(b);
		}
		// The unflag request is sent even when the id was not in the local list.
		new ReadingListSynchronizationTask(SyncMode.Remove, bookId).execute();
	}
	
	public void removeAtIndex(int index)
	{
		// The id is read before removal so the task can unflag it; index must lie within the list.
		RBook b = data.get(index);
		data.remove(index);
		new ReadingListSynchronizationTask(SyncMode.Remove, b.id).execute();
	}
	
	public ArrayList<ReadingListStorage.RBook> getAllData()
	{
		return data;
	}
	
	enum SyncMode
	{
		Add,
		Remove,
		Refresh
	}
	
	class ReadingListSynchronizationTask extends AsyncTask<Void, Void, Void>
	{
		private SyncMode mode;
		private String bookId;
		public ReadingListSynchronizationTask(SyncMode _mode, String _bookId)
		{
			mode = _mode;
			bookId = _bookId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Nothing is sent when no user info is stored; uid is taken from the stored user info.
			if (GlobalData.isUserLoggedin(context)) {
				String uid = GlobalData.getUserInfo(context).optString("uid");
				if (mode == SyncMode.Add) {
					ArrayList<DataGate.Param> pu = new ArrayList<>();
					pu.add(new DataGate.Param("op", "flag"));
					pu.add(new DataGate.Param("uid", uid));
					pu.add(new DataGate.Param("action", "flag"));
					pu.add(new DataGate.Param("nid", bookId));
					DataGate.execute("webservice_flags.php", pu);
				} else if(mode == SyncMode.Remove) {
					ArrayList<DataGate.Param> pu = new ArrayList<>();
					pu.add(new DataGate.Param("op", "flag"));
					pu.add(new DataGate.Param("uid", uid));
					pu.add(new DataGate.Param("action", "unflag"));
					pu.add(new DataGate.Param("nid", bookId));
					DataGate.execute("webservice_flags.php", pu);
				}
				
				// Runs after any add or remove and on its own for a refresh, so the local list
				// follows the server.
				ArrayList<DataGate.Param> p = new ArrayList<>();
				p.add(new DataGate.Param("op", "get_flags"));
				p.add(new DataGate.Param("uid", uid));
				String response = DataGate.execute("webservice_flags.php", p);
				// A null response leaves the local list and file unchanged.
				if (response != null) {
					JSONArray serverArr = new JSONArray();
					try
					{
						serverArr = new JSONArray(response);
					}
					// an unreadable answer leaves the list as it is
					catch(JSONException e){ return null; }
					// Parses the stored age text, which defaults to "18" when unset, and uses it
					// with the "age_rating" field to filter the server items.
					int age = Integer.parseInt(GlobalData.getAge(context));
					serverArr = Utils.applyAgeAndAdminFilter(serverArr, age, "age_rating");
					ArrayList<RBook> saveList = new ArrayList<>();
					for(int si = 0;si < serverArr.length();si++){
						// Fields that are missing become empty strings, because optString defaults
						// to "". The image value passes through buildCoverUrl before it is stored.
						String nid = serverArr.optJSONObject(si).optString("nid");
						String name = serverArr.optJSONObject(si).optString("title");
						String image = serverArr.optJSONObject(si).optString("image");
						image = Utils.buildCoverUrl(image);
						saveList.add(new RBook(nid,name,image));
					}
					// The list and file are replaced entirely, so local entries the server does
					// not return are dropped.
					data = saveList;
					save();
				}
			}
			return null;
		}
	}
	

	
	public static class RBook implements Serializable
	{
		private static final long serialVersionUID = -6801730244528637327L;
		public String id;
		public String name;
		public String image;
		public RBook(String _id, String _name, String _image)
		{
			id = _id;
			name = _name;
			image = _image;
		}
	}
}
