package com.ralvetec.comicsfix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HomeStorage;
import com.ralvetec.comicsfix.net.DataGate;

import com.sun.net.httpserver.HttpServer;

import comicsserver.ComicsServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared frame of the tests: external storage mounted, the server stand-in running on the app's
 * server setting with its catalog state and serving the covers, and no home data left from another test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ComixFixApplication app;
	protected ComicsServer server;
	protected static String url;
	private final List<HttpServer> replying = new ArrayList<>();

	/** An error reply of the server, as JSON. */
	protected static final String ERROR_REPLY = "{\"msg\":\"Service unavailable\"}";

	@Before
	public void setUpApp() throws Exception {
		app = (ComixFixApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// -Dcomics.server=http://localhost:PORT/ lets test runs go side by side; a port another run
		// holds moves this run to a free one.
		if (url == null)
			url = System.getProperty("comics.server", app.getString(R.string.server_url));
		try {
			server = ComicsServer.start(url);
		} catch (IllegalStateException e) {
			ServerSocket free = new ServerSocket(0);
			url = "http://localhost:" + free.getLocalPort() + "/";
			free.close();
			server = ComicsServer.start(url);
		}
		DataGate.setServerUrl(url);
		// The stand-in is the cover host too: requests to other hosts go to it as their HTTP proxy,
		// while localhost stays direct (the JVM's default http.nonProxyHosts).
		URI u = URI.create(url);
		System.setProperty("http.proxyHost", u.getHost());
		System.setProperty("http.proxyPort", String.valueOf(u.getPort()));
		server.reset();
		HomeStorage.clear();
		setFirstTime(false);
	}

	/** Whether HomeActivity's next creation is the process's first (the sign-in prompt). */
	protected static void setFirstTime(boolean first) throws Exception {
		Field f = HomeActivity.class.getDeclaredField("isFirstTime");
		f.setAccessible(true);
		f.setBoolean(null, first);
	}

	/** Signs a catalog user in as the app keeps it, and builds that user's stores. */
	protected void signIn(String uid, String name, String mail) throws Exception {
		GlobalData.setUserInfo(app, new JSONObject().put("uid", uid).put("name", name).put("mail", mail)
				.put("roles", "authenticated user"));
		app.initStorage();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** The base URL of a server that answers every request with 200 and this body; each request counts in hits. */
	protected String replying(String body, AtomicInteger hits) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		replying.add(s);
		return "http://localhost:" + s.getAddress().getPort() + "/";
	}

	@After
	public void stopReplying() {
		for (HttpServer s : replying)
			s.stop(0);
	}

	/** Runs the main looper for a while, as replies come in. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Every text the view shows, one per line, depth first. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
