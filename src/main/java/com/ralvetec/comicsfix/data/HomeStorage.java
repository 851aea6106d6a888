/*
 * Holds one JSON object in a static field that is shared across the process and never written to
 * disk; clear sets it back to null.
 */
package com.ralvetec.comicsfix.data;

import org.json.JSONObject;

public class HomeStorage {
	private static JSONObject data;
	public static void clear(){
	    data=null;
    }
	public static void setData(JSONObject _data)
	{
		data = _data;
	}
	public static JSONObject getData()
	{
		return data;
	}
}
