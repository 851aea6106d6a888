package com.ralvetec.comicsfix.net;

import com.ralvetec.comicsfix.utils.AsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Calls a service off the main thread and hands its JSON object (null when the call failed or the
 * body is not an object) to the callback on the main thread.
 */
public class DataGateAsyncTask extends AsyncTask<Void, Void, JSONObject> {

	public interface DataGateCallback {
		void onDataLoad(String method, JSONObject data);
	}

	private String service;
	private List<DataGate.Param> params;
	private DataGateCallback callback;

	public DataGateAsyncTask(String service, List<DataGate.Param> params, DataGateCallback callback) {
		this.service = service;
		this.params = params;
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(Void... v) {
		String body = DataGate.execute(service, params);
		try {
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (callback != null)
			callback.onDataLoad(service, result);
	}
}
