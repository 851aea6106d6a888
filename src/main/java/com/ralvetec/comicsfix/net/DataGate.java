package com.ralvetec.comicsfix.net;

import com.ralvetec.comicsfix.utils.FsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The app's one way to the web service: each service is POSTed as name=value pairs to the server's
 * base URL and answers with its body.
 */
public class DataGate {

	public static class Param {
		public String name;
		public String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private static String serverUrl;

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Values are sent as given: callers escape what the server must not decode (e.g. '+' as %2B).
	 * Returns null when the request fails or the answer is not 200.
	 */
	public static String execute(String service, List<Param> params) {
		StringBuilder body = new StringBuilder();
		for (Param p : params) {
			if (body.length() > 0)
				body.append('&');
			body.append(p.name).append('=').append(p.value);
		}
		return request(serverUrl + service, body.toString());
	}

	public static String makeHttpGetRequest(String url) {
		return request(url, null);
	}

	/** The answer's code, 200 once the file came whole and was renamed into place; -1 on a failure. */
	public static int download(String from, File to) {
		File tmp = new File(to.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = open(from);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				return code;
			copy(conn.getInputStream(), new FileOutputStream(tmp));
			return tmp.renameTo(to) ? code : -1;
		} catch (Exception e) {
			FsLog.log(e);
			return -1;
		} finally {
			tmp.delete();
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String request(String url, String postBody) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (postBody != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(postBody.getBytes("UTF-8"));
				os.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(conn.getInputStream(), out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			FsLog.log(e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/** Copies the whole stream and closes both; a short copy throws. */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1)
				os.write(buf, 0, n);
		} finally {
			os.close();
			is.close();
		}
	}
}
