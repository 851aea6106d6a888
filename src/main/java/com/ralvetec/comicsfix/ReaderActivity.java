/*
 * Drives a paged reader whose state sits in fields shared by the pager callbacks, the panel timer
 * and the background decoder. select runs on each page change: it counts a flip, stops panel play,
 * stores the page as the book's last visit, refreshes the bookmark icon and starts panels again.
 * showPanel re-posts itself through the Handler until the page's panels run out, then turns the
 * page. createPage decodes files on one background thread and posts each bitmap back, recording
 * the file width that applyZoom needs.
 */
package com.ralvetec.comicsfix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.BookmarkStorage;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HistoryStorage;
import com.ralvetec.comicsfix.data.Navigation;
import com.ralvetec.comicsfix.net.PageCounterService;
import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;
import com.ralvetec.comicsfix.view.AfterReadingView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows a book's pages in a pager and, after the last one, the book's AfterReadingView. Extras:
 * BOOK_ID, BOOK_NAME and, optionally, PAGE_ID, a zero-based page as text. The book's details come
 * from GlobalData.loadBookCache (the details screen saves them before it opens the reader). A page
 * is read from the book's folder when it is there, else from the server, so a book can be read
 * while its download runs. Where the folder holds navigation.xml, each page's panels are played in
 * turn, zoomed to each panel for its timeout, and then the next page comes.
 */
public class ReaderActivity extends AnalyticsActivity {
	public static final String BOOK_ID = "BOOK_ID";
	public static final String BOOK_NAME = "BOOK_NAME";
	public static final String PAGE_ID = "PAGE_ID";
	/** Pages from disk are decoded down to at most this size on each side. */
	private static final int MAX_SIDE = 2048;
	/**
	 * Shared by every reader instance: page files are decoded one at a time, in the order asked
	 * for, off the UI thread.
	 */
	private static final ExecutorService decoder = Executors.newSingleThreadExecutor();

	private String bookId;
	private String bookName;
	private JSONObject details;
	private int pageCount;
	private File bookDir;
	private Navigation navigation;
	private ImageLoader imageLoader;

	private ViewPager pager;
	private ImageView bookmarkView;
	private TextView pageText;
	/**
	 * The page ImageViews the pager currently holds. A finished decode checks this map so that it
	 * drops a bitmap whose view was destroyed or replaced meanwhile.
	 */
	private final SparseArray<ImageView> pageViews = new SparseArray<ImageView>();
	/** The width each page from disk has in its file, for the panels' coordinates. */
	private int[] fileWidths;
	private AfterReadingView afterReadingView;
	/**
	 * Set once the after-reading page is selected; onPause sends the votes only if it is true.
	 */
	private boolean afterReadingSeen = false;

	/**
	 * Stays -1 until the first select, so the opening page is not counted as a flip.
	 */
	private int current = -1;
	private int flips = 0;

	private final Handler handler = new Handler();
	/**
	 * Index of the panel showPanel zooms to next on the current page; startPanels resets it to 0.
	 */
	private int nextPanel;
	/**
	 * The panel being shown, in the page file's pixels; null while the page is shown whole.
	 */
	private RectF zoomed;
	private final Runnable panelStep = new Runnable() {
		@Override
		public void run() {
			showPanel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reader);

		bookId = getIntent().getStringExtra(BOOK_ID);
		// Without cached details there is no page count, and the reader closes below.
		details = bookId == null ? null : GlobalData.loadBookCache(bookId);
		if (details == null)
			details = new JSONObject();
		pageCount = Utils.tryParseInt(details.optString("field_total_pages"), 0);
		// A book with no id, or with a missing, unparsable or zero page count, closes the reader
		// at once.
		if (bookId == null || pageCount <= 0) {
			finish();
			return;
		}
		bookName = getIntent().getStringExtra(BOOK_NAME);
		if (bookName == null || bookName.length() == 0)
			bookName = details.optString("title");
		File root = GlobalData.getBookDirectory();
		// Null when there is no book directory, which leaves navigation null too, so no panels are
		// played and every page comes from the server.
		bookDir = root == null ? null : new File(root, bookId);
		navigation = bookDir == null ? null : Navigation.load(bookDir);
		fileWidths = new int[pageCount];
		imageLoader = new ImageLoader(this, getResources().getDisplayMetrics().widthPixels, false, false);

		HistoryStorage history = HistoryStorage.getInstance();
		// Opening the reader adds the book to the history with the current time, which
		// HistoryActivity shows on its next resume.
		history.addBook(new HistoryStorage.HBook(bookId, bookName, Utils.buildCoverUrl(details.optString("image")),
				System.currentTimeMillis()));
		history.save();
		Integer last = history.getLastVisitData().get(bookId);
		// PAGE_ID wins; otherwise the last page visited is used, otherwise 0. For example, with 10
		// pages, "12" is clamped to 9 and "-3" to 0.
		int start = Utils.tryParseInt(getIntent().getStringExtra(PAGE_ID), last == null ? 0 : last);
		start = Math.max(0, Math.min(start, pageCount - 1));

		pageText = (TextView) findViewById(R.id.reader_page);
		bookmarkView = (ImageView) findViewById(R.id.reader_bookmark);
		bookmarkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmark();
			}
		});
		pager = (ViewPager) findViewById(R.id.reader_pager);
		pager.setAdapter(new PagesAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// select is also called directly because setCurrentItem(0) on a pager already at 0 fires
		// no onPageSelected. The position == current check makes a second call for the same page a
		// no-op.
		pager.setCurrentItem(start, false);
		select(start);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the current page's panels from the first one, since onPause cancelled the
		// timer. The after-reading page, at index pageCount, is skipped.
		if (current >= 0 && current < pageCount)
			startPanels();
	}

	/**
	 * Hands the pages turned so far to PageCounterService; when the reader closes after the
	 * after-reading page, a signed-in user's votes go out too.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Without this the panel timer would keep turning pages while the screen is hidden.
		handler.removeCallbacks(panelStep);
		if (flips > 0) {
			Intent i = new Intent(this, PageCounterService.class);
			i.putExtra(PageCounterService.COUNT, flips);
			i.putExtra(PageCounterService.BOOK_ID, bookId);
			startService(i);
			// Reset after sending so that each pause reports only the pages turned since the last
			// one.
			flips = 0;
		}
		// Votes go only when the reader is really closing, not on every pause.
		if (isFinishing() && afterReadingSeen && afterReadingView != null && GlobalData.isUserLoggedin(this))
			afterReadingView.sendVote();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any panel step still queued, so none runs after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void select(int position) {
		if (position == current)
			return;
		// Every change after the first counts: opening at page 3 and then moving to 4 and 5 gives
		// 2 flips.
		if (current >= 0)
			flips++;
		stopPanels();
		current = position;
		boolean isPage = position < pageCount;
		bookmarkView.setVisibility(isPage ? View.VISIBLE : View.GONE);
		pageText.setVisibility(isPage ? View.VISIBLE : View.GONE);
		// The last pager slot is the after-reading view, which has no page number, bookmark or
		// panels.
		if (!isPage) {
			afterReadingSeen = true;
			return;
		}
		pageText.setText(getString(R.string.reader_page, position + 1, pageCount));
		// Saved on every page change, so reopening the book without PAGE_ID returns to this page.
		HistoryStorage.getInstance().getLastVisitData().put(bookId, position);
		HistoryStorage.getInstance().save();
		refreshBookmark();
		startPanels();
	}

	private void toggleBookmark() {
		BookmarkStorage storage = BookmarkStorage.getInstance();
		BookmarkStorage.BBook book = storage.getBookmarksByBookId(bookId);
		if (book == null)
			book = new BookmarkStorage.BBook(bookId, bookName);
		// Boxed so that remove takes the remove(Object) overload and returns whether the page was
		// marked; remove(int) would drop the page by list index instead. If the page was not
		// marked it is added, and the list is kept ascending.
		Integer page = current;
		if (!book.pages.remove(page)) {
			book.pages.add(page);
			Collections.sort(book.pages);
		}
		storage.pushBookmarks(book);
		storage.save();
		refreshBookmark();
	}

	private void refreshBookmark() {
		BookmarkStorage.BBook book = BookmarkStorage.getInstance().getBookmarksByBookId(bookId);
		boolean marked = book != null && book.pages.contains(current);
		bookmarkView.setImageResource(marked ? R.drawable.bookmark_remove : R.drawable.bookmark_add);
	}

	private void startPanels() {
		handler.removeCallbacks(panelStep);
		nextPanel = 0;
		showPanel();
	}

	/** Zooms to the current page's next panel for its timeout; after the last one, the next page. */
	private void showPanel() {
		handler.removeCallbacks(panelStep);
		// An empty list means no panel play: this happens with no navigation.xml or on the
		// after-reading page.
		List<Navigation.NavigationRect> rects = navigation == null || current >= pageCount
				? Collections.<Navigation.NavigationRect>emptyList() : navigation.getNavigationListForPage(current);
		// When every panel has been shown, the next page comes; for a page with 3 panels this
		// happens on the step after the third timeout. A page with no panels leaves nextPanel at
		// 0, so it does not turn by itself.
		if (nextPanel >= rects.size()) {
			if (nextPanel > 0)
				pager.setCurrentItem(current + 1);
			return;
		}
		Navigation.NavigationRect panel = rects.get(nextPanel++);
		zoomed = panel.rect;
		applyZoom();
		// The panel stays on screen for its timeout, in milliseconds, before the next step runs.
		handler.postDelayed(panelStep, panel.timeout);
	}

	private void stopPanels() {
		handler.removeCallbacks(panelStep);
		zoomed = null;
		// Puts the page being left back to a whole-page fit.
		ImageView iv = pageViews.get(current);
		if (iv != null)
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/** Maps the panel, in the page file's pixels, onto the whole view. */
	private void applyZoom() {
		ImageView iv = pageViews.get(current);
		// Returns until the bitmap is in and its file width is known; createPage calls this again
		// once the decode ends. Pages loaded from the server keep a width of 0, so they are never
		// zoomed.
		if (iv == null || iv.getDrawable() == null || zoomed == null || fileWidths[current] <= 0)
			return;
		// Converts file pixels into drawable pixels. A 2400-wide file decoded to a 1200-wide
		// drawable gives s = 0.5, so a panel left edge at 400 maps to 200.
		float s = iv.getDrawable().getIntrinsicWidth() / (float) fileWidths[current];
		RectF src = new RectF(zoomed.left * s, zoomed.top * s, zoomed.right * s, zoomed.bottom * s);
		// Before layout the view's size can be 0, so the pager's size is used instead.
		int w = iv.getWidth() > 0 ? iv.getWidth() : pager.getWidth();
		int h = iv.getHeight() > 0 ? iv.getHeight() : pager.getHeight();
		Matrix m = new Matrix();
		// CENTER keeps the panel's aspect ratio and fits the whole panel into the view, centred.
		m.setRectToRect(src, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		iv.setImageMatrix(m);
	}

	private ImageView createPage(final int position) {
		final ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setContentDescription(getString(R.string.reader_page, position + 1, pageCount));
		// Page 0 is stored as 001.jpg, page 9 as 010.jpg.
		String name = String.format(Locale.US, "%03d.jpg", position + 1);
		final File f = bookDir == null ? null : new File(bookDir, name);
		// A page not yet on disk, for example while its download is still running, is loaded from
		// the book's files_directory on the server.
		if (f == null || !f.exists()) {
			imageLoader.DisplayImage(details.optString("files_directory") + "/" + name, iv);
			return iv;
		}
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				decode(f, bounds);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 1;
				// Halves the decode size until both sides fit MAX_SIDE. A 5000×3000 file goes 1 →
				// 2 (2500 is still over) → 4, giving 1250×750.
				while (bounds.outWidth / o.inSampleSize > MAX_SIDE || bounds.outHeight / o.inSampleSize > MAX_SIDE)
					o.inSampleSize *= 2;
				final Bitmap bitmap = decode(f, o);
				// The file's own width, not the decoded one, because panel coordinates are given
				// in file pixels.
				final int width = bounds.outWidth;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pager may have destroyed or rebuilt this page while it was decoding,
						// and then the bitmap is dropped.
						if (bitmap == null || pageViews.get(position) != iv)
							return;
						iv.setImageBitmap(bitmap);
						fileWidths[position] = width;
						if (position == current)
							applyZoom();
					}
				});
			}
		});
		return iv;
	}

	/**
	 * Any failure, including running out of memory, is logged and gives null, which leaves the
	 * page blank.
	 */
	private static Bitmap decode(File f, BitmapFactory.Options o) {
		try {
			FileInputStream is = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}
		} catch (Throwable e) {
			FsLog.log(e);
			return null;
		}
	}

	/** The book's pages, then its AfterReadingView. */
	private class PagesAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// One slot more than the pages, for the after-reading view at index pageCount.
			return pageCount + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			if (position == pageCount) {
				// Built once and reused whenever the pager comes back to that slot, so the same
				// view keeps its state and can send its votes in onPause.
				if (afterReadingView == null)
					afterReadingView = new AfterReadingView(ReaderActivity.this, bookId, bookName, details);
				v = afterReadingView;
			} else {
				ImageView iv = createPage(position);
				pageViews.put(position, iv);
				v = iv;
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The after-reading view is only taken off the container; for a page, its entry leaves
			// pageViews and its image is cleared.
			if (position < pageCount) {
				pageViews.remove(position);
				ImageLoader.clearImage((ImageView) object);
			}
		}
	}
}
