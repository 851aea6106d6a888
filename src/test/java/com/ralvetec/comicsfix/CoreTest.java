package com.ralvetec.comicsfix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvetec.comicsfix.net.ComparatorWithNumbers;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.AsyncTask;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;
import com.ralvetec.comicsfix.view.ErrorHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The core classes against a local HTTP server, and billing against the server stand-in. */
public class CoreTest extends AppTestBase {
	private HttpServer http;
	private String base;
	// path -> body served with 200; any other path answers 404; paths under /slow/ answer after 1.5 s
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startLocal() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /slow/ request sleep without holding back the others, so a fast URL
		// is answered while the slow one waits.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", ex -> {
			// The body is read for every request, GETs included, so a GET is recorded as its path
			// followed by a space, which is how the tests match "/slow/c.jpg ".
			posted.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
			if (ex.getRequestURI().getPath().startsWith("/slow/"))
				pause(1500);
			byte[] b = files.get(ex.getRequestURI().getPath());
			// A length of -1 tells HttpServer no body follows, which is what the 404 sends.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			OutputStream os = ex.getResponseBody();
			if (b != null)
				os.write(b);
			os.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@After
	public void stopLocal() {
		http.stop(0);
	}

	/**
	 * Two params that DataGate joins into a=1&b=2.
	 */
	private static List<DataGate.Param> ab() {
		return Arrays.asList(new DataGate.Param("a", "1"), new DataGate.Param("b", "2"));
	}

	/**
	 * A black image of the given size as JPEG bytes; the tests tell served images apart by width.
	 */
	private static byte[] jpg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static int width(ImageView v) {
		// 0 stands for an empty view, so waitFor can poll before any bitmap arrives.
		return v.getDrawable() == null ? 0 : ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	// real time: SystemClock.sleep only moves Robolectric's clock
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
		// Called on the main thread, this also runs what was posted there meanwhile; on a server
		// thread it only sleeps.
		if (Looper.myLooper() == Looper.getMainLooper())
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataGatePostsParamsAndFailsToNull() throws Exception {
		// Points DataGate at this local server instead of the one the base class set.
		DataGate.setServerUrl(base);
		files.put("/svc.php", "{\"ok\":1}".getBytes(UTF_8));
		assertEquals("{\"ok\":1}", DataGate.execute("svc.php", ab()));
		// Pairs are joined with & in order and sent unchanged as the POST body.
		assertEquals("/svc.php a=1&b=2", posted.get(0));
		// The 404 from missing.php comes back as null.
		assertNull(DataGate.execute("missing.php", ab()));
		// A GET to the same path returns the same body.
		assertEquals("{\"ok\":1}", DataGate.makeHttpGetRequest(base + "svc.php"));
	}

	@Test
	public void dataGateAsyncTaskHandsJsonOrNullToTheCallback() throws Exception {
		DataGate.setServerUrl(base);
		files.put("/svc.php", "{\"ok\":1}".getBytes(UTF_8));
		files.put("/text.php", "not json".getBytes(UTF_8));
		final List<Object> got = Collections.synchronizedList(new ArrayList<>());
		DataGateAsyncTask.DataGateCallback cb = (service, json) -> got.add(service + " " + json);
		DataGateAsyncTask t = new DataGateAsyncTask("svc.php", ab(), cb);
		assertEquals(AsyncTask.Status.PENDING, t.getStatus());
		t.execute();
		// RUNNING right after execute; FINISHED is checked only once the callback has run on the
		// main looper.
		assertEquals(AsyncTask.Status.RUNNING, t.getStatus());
		waitFor(() -> got.size() == 1);
		assertEquals("svc.php {\"ok\":1}", got.get(0));
		assertEquals(AsyncTask.Status.FINISHED, t.getStatus());
		new DataGateAsyncTask("text.php", ab(), cb).execute();
		waitFor(() -> got.size() == 2);
		new DataGateAsyncTask("missing.php", ab(), cb).execute();
		waitFor(() -> got.size() == 3);
		// A body that is not JSON and a 404 both reach the callback as null.
		assertEquals(Arrays.asList("svc.php {\"ok\":1}", "text.php null", "missing.php null"), got);
		// A null callback is allowed, and the task still finishes.
		final AsyncTask<Void, Void, JSONObject> quiet = new DataGateAsyncTask("svc.php", ab(), null).execute();
		waitFor(() -> quiet.getStatus() == AsyncTask.Status.FINISHED);
		// progress and result reach the main thread
		got.clear();
		new AsyncTask<Integer, Integer, Boolean>() {
			protected Boolean doInBackground(Integer... p) {
				publishProgress(p[0]);
				return Looper.myLooper() == Looper.getMainLooper();
			}

			protected void onProgressUpdate(Integer... p) {
				got.add(p[0] + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}

			protected void onPostExecute(Boolean onMain) {
				got.add(onMain + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		}.execute(7);
		waitFor(() -> got.size() == 2);
		// 7 was published from the pool thread and delivered on the main thread; doInBackground
		// found itself off the main thread (false) and onPostExecute ran on it (true).
		assertEquals(Arrays.asList("7 true", "false true"), got);
		// The app has installed ErrorHandler as the default handler for uncaught exceptions.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorHandler);
	}

	@Test
	public void imageLoaderLoadsCachesAndKeepsViewsToTheirLatestUrl() throws Exception {
		files.put("/a.jpg", jpg(40, 30));
		files.put("/b.jpg", jpg(60, 30));
		files.put("/slow/c.jpg", jpg(80, 30));
		files.put("/big.jpg", jpg(400, 300));
		final List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
		// Target size 100, no shadow, memory cache on; the callback records the width of each
		// bitmap shown.
		ImageLoader loader = new ImageLoader(app, 100, false, true, v -> shown.add(width(v)));
		final ImageView v = new ImageView(app);
		loader.DisplayImage(base + "a.jpg", v);
		waitFor(() -> width(v) == 40);
		File cache = new File(Environment.getExternalStorageDirectory(), ".cf/imgCache");
		// One download leaves exactly one file in the shared file cache.
		assertEquals(1, cache.list().length);

		// no longer served: a new loader without memory cache reads the file cache, and draws the shadow
		files.remove("/a.jpg");
		final ImageView w = new ImageView(app);
		new ImageLoader(app, 100, true, false).DisplayImage(base + "a.jpg", w);
		// The shadowed bitmap is 50 wide against the image's 40.
		waitFor(() -> width(w) == 50);

		// a reused view ends with its latest URL and never shows the slow older one
		loader.DisplayImage(base + "slow/c.jpg", v);
		// DisplayImage clears the view at once while the slow load is queued.
		assertEquals(0, width(v));
		// Waits until the slow request has reached the server, so the next URL truly overtakes a
		// load in flight.
		waitFor(() -> posted.contains("/slow/c.jpg "));
		loader.DisplayImage(base + "b.jpg", v);
		waitFor(() -> width(v) == 60);
		// Longer than the 1.5 s delay, so the slow load has ended and been dropped by the URL
		// check.
		pause(2000);
		assertEquals(60, width(v));
		// The callback never saw 80, the width of c.jpg, so the stale result was never shown, not
		// even briefly.
		assertFalse(shown.contains(80));

		// decoded down to about the size asked for
		loader.DisplayImage(base + "big.jpg", v);
		// 400×300 at size 100 is sampled by 2, which makes it 200 wide.
		waitFor(() -> width(v) == 200);

		// a failing URL leaves the view empty
		int requests = posted.size();
		loader.DisplayImage(base + "none.jpg", v);
		// Waits for the failing request to reach the server, then gives the job time to post.
		waitFor(() -> posted.size() > requests);
		pause(300);
		// DisplayImage emptied the view, and no bitmap followed the 404.
		assertNull(v.getDrawable());

		// clearImage drops the image and a pending load, in a view or in a list's rows
		FrameLayout list = new FrameLayout(app);
		final ImageView row = new ImageView(app);
		// The id that clearImage looks for in each row.
		row.setId(R.id.cover_icon);
		FrameLayout rowLayout = new FrameLayout(app);
		rowLayout.addView(row);
		list.addView(rowLayout);
		loader.DisplayImage(base + "b.jpg", row);
		assertEquals(60, width(row)); // from the memory cache
		ImageLoader.clearImage(list, R.id.cover_icon);
		assertNull(row.getDrawable());
		loader.DisplayImage(base + "slow/c.jpg", w);
		// Cleared while the slow load runs; after it ends, the view stays empty.
		ImageLoader.clearImage(w);
		pause(2000);
		assertNull(w.getDrawable());

		// clearCache empties the memory and the file cache
		loader.clearCache();
		assertEquals(0, cache.list().length);
		// With nothing served and both caches emptied, b.jpg can no longer be shown.
		files.clear();
		loader.DisplayImage(base + "b.jpg", v);
		pause(500);
		assertNull(v.getDrawable());
	}

	@Test
	public void comparatorOrdersTitlesWithNumbersByValue() throws Exception {
		List<JSONObject> books = new ArrayList<>();
		for (String t : new String[] { "Zeta", "Issue #10", "issue #2", "Alpha", "Issue #1" })
			books.add(new JSONObject().put("title", t));
		// Case is ignored, and "#10" follows "#2" because digit runs compare by value.
		Collections.sort(books, new ComparatorWithNumbers());
		List<String> titles = new ArrayList<>();
		for (JSONObject b : books)
			titles.add(b.getString("title"));
		assertEquals(Arrays.asList("Alpha", "Issue #1", "issue #2", "Issue #10", "Zeta"), titles);
	}

	private static void swipe(View v, float fromX, float toX, float dy) {
		long t = SystemClock.uptimeMillis();
		// Down, one move halfway, then up, 50 ms apart; the listener checks the move as well as
		// the lift.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100 + dy, 0));
	}

	@Test
	public void leftSwipeHidesTheHomeMenu() throws Exception {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView menu = a.findViewById(R.id.home_left_menu);
		// Opens the menu through its icon, and pause(0) runs what the click posted.
		a.findViewById(R.id.home_left_icon).performClick();
		pause(0);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// With no horizontal travel, dx is 0 and never passes the threshold.
		swipe(menu, 100, 100, 0); // a tap
		// 10 left against 300 down is more vertical than horizontal, so the direction test fails.
		swipe(menu, 100, 90, 300); // vertical scrolling
		// A move to the right gives a negative dx, which never hides the menu.
		swipe(menu, 50, 200, 0); // to the right
		assertEquals(View.VISIBLE, menu.getVisibility());
		// 180 left against 10 down is mostly horizontal and far enough, so the list is hidden.
		swipe(menu, 200, 20, 10);
		assertEquals(View.GONE, menu.getVisibility());
	}

	/**
	 * Asks the server directly whether uid 1 has appaccess.
	 */
	private boolean paid() throws Exception {
		String r = DataGate.execute("webservice_user_permissions.php",
				Arrays.asList(new DataGate.Param("uid", "1"), new DataGate.Param("access", "appaccess")));
		return new JSONObject(r).getBoolean("access");
	}

	@Test
	public void purchaseEndsUnpaidAndCheckPurchaseReportsTheCancel() throws Exception {
		signIn("1", "editor", "editor@comicsfix.test");
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		pause(0);
		a.showPurchaseDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		pause(0);
		assertEquals(a.getString(R.string.billing_fail), ShadowToast.getTextOfLatestToast());
		// After the failed purchase the server still reports access; only after checkPurchase does
		// waitFor see it turn false.
		assertTrue(paid());
		a.checkPurchase();
		waitFor(() -> !paid());
	}

	@Test
	public void archivesExtractIntoTheirFoldersAndReportAFailure() throws Exception {
		File dir = app.getFilesDir();
		byte[] page = jpg(200, 300);
		File zip = new File(dir, "book.zip");
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
		// A folder entry comes first, as zip tools write it, and then the page inside it.
		zo.putNextEntry(new ZipEntry("pages/"));
		zo.putNextEntry(new ZipEntry("pages/001.jpg"));
		zo.write(page);
		zo.close();
		Utils.unzip(zip, new File(dir, "z"));
		// The page comes out byte for byte under the same relative path.
		assertArrayEquals(page, Files.readAllBytes(new File(dir, "z/pages/001.jpg").toPath()));
		// a cut-off archive is an error, not a short book
		byte[] all = Files.readAllBytes(zip.toPath());
		// The archive is cut to half its length.
		Files.write(zip.toPath(), Arrays.copyOf(all, all.length / 2));
		assertThrows(IOException.class, () -> Utils.unzip(zip, new File(dir, "z")));

		// a tar whose file has no entry for its folder
		File tar = new File(dir, "book.tar");
		TarArchiveOutputStream to = new TarArchiveOutputStream(new FileOutputStream(tar));
		TarArchiveEntry e = new TarArchiveEntry("pages/001.jpg");
		// A tar entry's size must be set before its bytes are written.
		e.setSize(page.length);
		to.putArchiveEntry(e);
		to.write(page);
		to.closeArchiveEntry();
		to.close();
		Utils.unTar(tar, new File(dir, "t"));
		assertEquals(page.length + 26, new File(dir, "t/pages/001.jpg").length());
	}
}
