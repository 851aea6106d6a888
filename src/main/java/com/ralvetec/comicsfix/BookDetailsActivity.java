/*
 * Shows the details screen for one comic book, identified by a node id. The id comes from the
 * BOOK_ID extra, or from a VIEW link whose page BookIdLoader downloads to read the id out of the
 * HTML. Both the detail and similar-books requests go through DataGateAsyncTask and return to
 * onDataLoad. A successful detail response is stored in data, builds the screen in fillData and is
 * written to a cache file; a failed one falls back to that cache. Download state is shared between
 * bookLoadAsyncTask and GlobalData.isBookExists, which together decide whether the remove option
 * shows and whether opening or bookmarking starts a download.
 */
package com.ralvetec.comicsfix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.net.BookLoadAsyncTask;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGate.Param;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.net.DataGateAsyncTask.DataGateCallback;
import com.ralvetec.comicsfix.utils.AsyncTask;
import com.ralvetec.comicsfix.utils.AsyncTask.Status;
import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.ImageLoader.ImageLoadCallback;
import com.ralvetec.comicsfix.utils.Utils;
import com.ralvetec.comicsfix.view.ListViewOffsetRunner;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for inflating with a null parent, which CoverImageAdapter.getView
 * does for every cell.
 */
@SuppressLint("InflateParams")
public class BookDetailsActivity extends AnalyticsActivity implements DataGateCallback {
	
	/**
	 * Intent extra key for the node id; CoverImageAdapter also uses it to open another details
	 * screen for a similar book.
	 */
	public static String BOOK_ID = "BOOK_ID";
	
	private ImageView coverImageView;
	private ImageView bookmarkImageView;
	private TextView bookmarkTextView;
	private ProgressBar bookProgressBar;
	private TextView coverTextView;
	private TextView removeTextView;
	
	/**
	 * Used as the reading-list key, the download id and the file name in both the book and cache
	 * directories.
	 */
	private String bookId;
	/**
	 * Null until a detail response or cache hit arrives; fillData and all click listeners read
	 * from it.
	 */
	private JSONObject data;
	/**
	 * Holds the raw "post" array at first; fillSimilarBooks replaces it with the filtered array
	 * that the adapter reads.
	 */
	private JSONArray similarBooks;
	
	private ImageLoader imageLoader;
	/**
	 * Rechecked in onResume only while false, so once true it stays true for this activity.
	 */
	private boolean isUserLoggedin;
	/**
	 * Set by refreshBookmark; the bookmark click toggles on its value.
	 */
	private boolean isInReadingList;
	
	/**
	 * A RUNNING status counts as "already downloading" for isLoadNeeded and openBook.
	 */
	private BookLoadAsyncTask bookLoadAsyncTask;
	
	private LinearLayout previewLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder spinner until fillData swaps in the detail layout.
		setContentView(R.layout.simple_progress_bar);
		 
		isUserLoggedin = GlobalData.isUserLoggedin(this);
		imageLoader = new ImageLoader(this, 100);
		
		// An opened web link carries no id, so it is resolved in the background first.
		if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
			String url = getIntent().getDataString();
			FsLog.log("try to load book from url: "+url);
			new BookIdLoader(url).execute(); 
			
		}else{
			bookId = getIntent().getStringExtra(BOOK_ID);
			requestBookDetails(bookId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Picks up a login made on another screen while this one was paused.
		if(!isUserLoggedin)
			isUserLoggedin = GlobalData.isUserLoggedin(this);
		
		// The view is null until fillData runs; removal is offered while the book is on disk or a
		// download is running.
		if(removeTextView != null){
			if(isLoadNeeded()){
				removeTextView.setVisibility(View.INVISIBLE);
			}else{
				removeTextView.setVisibility(View.VISIBLE);
			}
		}
		
		if (coverTextView != null) {
			if (GlobalData.isUserPaid(this)) {
				coverTextView.setText(R.string.details_read_now);
			} else {
				coverTextView.setText(R.string.details_read_now);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the images held by the cover, the preview thumbnails and the similar-books
		// cells.
		ImageLoader.clearImage(coverImageView);
		if(previewLayout != null){
			for(int i = 0; i < previewLayout.getChildCount(); i++){
				ImageLoader.clearImage((ImageView)previewLayout.getChildAt(i));
			}
		}
	
		ImageLoader.clearImage(findViewById(R.id.details_similar_listview), R.id.cover_icon);
	}
	
	/**
	 * Needs data to be set; replaces the placeholder layout and binds each JSON field, so it must
	 * run before any of the view fields are used.
	 */
	private void fillData(){
		setContentView(R.layout.activity_details);
		coverImageView = (ImageView)findViewById(R.id.details_cover);
		bookmarkImageView = (ImageView)findViewById(R.id.details_bookmark);
		bookmarkTextView = (TextView)findViewById(R.id.details_bookmark_text);
		bookProgressBar = (ProgressBar)findViewById(R.id.details_progress);
		coverTextView = (TextView)findViewById(R.id.details_cover_text);
		removeTextView = (TextView)findViewById(R.id.details_remove_book); 
		
		TextView nameTextView = (TextView)findViewById(R.id.details_name);
		TextView pagesTextView = (TextView)findViewById(R.id.details_pages);
		TextView yearTextView = (TextView)findViewById(R.id.details_year);
		TextView ageRatingTextView = (TextView)findViewById(R.id.details_age_rating);
		TextView writersTextView = (TextView)findViewById(R.id.details_writers);
		TextView artistsTextView = (TextView)findViewById(R.id.details_artists);
		TextView coverArtTextView = (TextView)findViewById(R.id.details_cover_art);
		TextView aboutTextView = (TextView)findViewById(R.id.details_about);
		previewLayout = (LinearLayout)findViewById(R.id.details_preview_container);
		
		nameTextView.setText(data.optString("title").toUpperCase());
		pagesTextView.setText(data.optString("field_total_pages") + getString(R.string.details_pages));
        yearTextView.setText(data.optString("year_of_publication"));
        
        // An age rating of "0" means all ages; any other value, for example "12", shows as the
        // label followed by "12+".
        if (data.optString("age_rating").equals("0")) {
        	ageRatingTextView.setText(R.string.details_all_ages);
        } else {
        	ageRatingTextView.setText(getString(R.string.details_age_rating)+data.optString("age_rating")+"+");
        }
		
        // Comma-separated names get a space after each comma, so "A,B" becomes "A, B".
        writersTextView.setText(getString(R.string.details_written_by) + data.optString("writers").replaceAll(",", ", "));
        artistsTextView.setText(getString(R.string.details_art_by) + data.optString("artists").replaceAll(",", ", "));
        coverArtTextView.setText(getString(R.string.details_cover_art_by) + data.optString("cover_art_by").replaceAll(",", ", "));
        aboutTextView.setText(data.optString("about_book"));
        // Lets the about text scroll on its own; the touch listener below keeps the parent from
        // taking the gesture.
        aboutTextView.setMovementMethod(new ScrollingMovementMethod());
        
        if (GlobalData.isUserPaid(this)) {
			coverTextView.setText(R.string.details_read_now);
		} else {
			coverTextView.setText(R.string.details_read_now);
		}
        
        if(isLoadNeeded()){
			removeTextView.setVisibility(View.INVISIBLE);
		}else{
			removeTextView.setVisibility(View.VISIBLE);
		}
        
        // optString gives "null" for a JSON null and "" for a missing key, and either one hides
        // the line.
        if(data.optString("field_total_pages").equals("null") || data.optString("field_total_pages").equals("")) {
        	pagesTextView.setVisibility(View.GONE);
        }
        if(data.optString("year_of_publication").equals("null") || data.optString("year_of_publication").equals("")) {
        	yearTextView.setVisibility(View.GONE);
        }
        if(data.optString("age_rating").equals("null") || data.optString("age_rating").equals("")) {
        	ageRatingTextView.setVisibility(View.GONE);
        }
        if(data.optString("artists").equals("null") || data.optString("artists").equals("")) {
        	artistsTextView.setVisibility(View.GONE);
        }
        if(data.optString("cover_art_by").equals("null") || data.optString("cover_art_by").equals("")) {
        	coverArtTextView.setVisibility(View.GONE);
        }
        
        // The series link appears only when number_series is set, and it opens CollectionActivity
        // with that id and an empty name.
        String seriesId = data.optString("number_series");
        if(!seriesId.equals("null") && !seriesId.equals("")) {
        	String seriesText = getString(R.string.details_view_series) +
        			data.optString("series");
        	TextView seriesTextView = (TextView)findViewById(R.id.details_series_link);
        	seriesTextView.setVisibility(View.VISIBLE);
        	seriesTextView.setText(seriesText);
        	seriesTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String seriesId = data.optString("number_series");
					Intent intent = new Intent(BookDetailsActivity.this, CollectionActivity.class);
					intent.putExtra("SERIES_ID", seriesId);
					intent.putExtra("SERIES_NAME", "");
					startActivity(intent);
				}
			});
        }
        
        // The bold font is loaded from the assets and passed to Utils.setTypeface together with
        // the details container.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        View container = findViewById(R.id.details_container);
		Utils.setTypeface(container, tf);
		 
        // Any failure building or loading the cover URL is ignored, so the rest of the details
        // still show.
        try{
        	String imgUrl = data.optString("image");
        	imgUrl = Utils.buildCoverUrl(imgUrl);
        	imageLoader.DisplayImage(imgUrl, coverImageView);
        }catch (Exception e) {
		}
        
        // Hands the new progress bar and cover text to BookLoadAsyncTask.updateReferences and
        // keeps the task it returns.
        refreshBookmark();
        updateBookLoadAsyncTask();

        // A separate loader whose callback pads each loaded preview by 30 pixels on the left and
        // right.
        ImageLoader previewImageLoader = new ImageLoader(this, 100, false, false, new ImageLoadCallback() {
			@Override
			public void onImageLoad(ImageView imageView) {
				imageView.setPadding(30, 0, 30, 0);
				
			}
		});
   
        String filesDirectoryPath = data.optString("files_directory");
        
        // The preview base drops the last path segment, so "a/b/files" gives
        // "a/b/preview_pages/thumbs/006.jpg"; with no slash there are no previews.
        if(filesDirectoryPath.lastIndexOf("/") != -1) {
        	final String basePreviewPath = filesDirectoryPath.substring(0, filesDirectoryPath.lastIndexOf("/"));
        	String previewUrlArray[] = new String[] {
        			basePreviewPath+"/preview_pages/thumbs/006.jpg",
        			basePreviewPath+"/preview_pages/thumbs/007.jpg",
        			basePreviewPath+"/preview_pages/thumbs/008.jpg"
        	};

        	for (int i = 0; i < previewUrlArray.length; i++) {
        		final ImageView previewImageView = new ImageView(this);
        		previewImageView.setScaleType(ImageView.ScaleType.FIT_START);
        		
        		// A weight of 1 on each of the three images makes them share the row width
        		// equally.
        		previewLayout.addView(previewImageView, new LinearLayout.LayoutParams(
        				ViewGroup.LayoutParams.WRAP_CONTENT,
        				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        		
        		previewImageLoader.DisplayImage(previewUrlArray[i], previewImageView);
        		
        		// The tag holds index 0 to 2, which becomes START_INDEX for the full-size viewer.
        		previewImageView.setTag(i);
        		previewImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The full-size pages use the same names without the thumbs folder.
						String[] previewFullUrlArray = new String[] {
							basePreviewPath+"/preview_pages/006.jpg",
				        	basePreviewPath+"/preview_pages/007.jpg",
				        	basePreviewPath+"/preview_pages/008.jpg"
						};
						Intent intent = new Intent(BookDetailsActivity.this,
								FullImageActivity.class);
		    			intent.putExtra("URL", previewFullUrlArray);
		    			intent.putExtra("START_INDEX", ((Integer)v.getTag()).intValue());
		    			startActivity(intent);
						
					}
				});
        		
        	}
        	
        } 

		aboutTextView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the scrolling parent from intercepting the gesture; returning false still
				// lets the text view scroll.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
        
        coverImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openBook();
				
			}
		});
        
        bookmarkImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bookmark taps do nothing when the user is logged out.
				if(isUserLoggedin){
					if(!isInReadingList){
						final Toast toast;
						String imgUrl = data.optString("image");
						imgUrl = Utils.buildCoverUrl(imgUrl);
						ReadingListStorage.getInstance().addBook(new ReadingListStorage.RBook(
								bookId,  data.optString("title"), imgUrl));
						toast = Toast.makeText(BookDetailsActivity.this, R.string.details_msg_book_in_reading_list, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						
						// If the book is not on disk and not downloading, the user is asked
						// whether to download it; both answers show the toast, and yes starts a
						// download that does not open the book when done.
						if(isLoadNeeded()){
							new AlertDialog.Builder(BookDetailsActivity.this)
							.setMessage(R.string.details_msg_book_load_question)
							.setNegativeButton(R.string.details_add_notdownload, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									toast.show();
								}
							})
							.setPositiveButton(R.string.details_add_download, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									toast.show();
									startBookLoad(false);
								}
							}).show();
						}else{
							toast.show();
						} 
					}else{
						ReadingListStorage.getInstance().remove(bookId);
					}
					// Re-reads the reading list so the icon, label and isInReadingList match the
					// change.
					refreshBookmark();
				}
				
			}
		});
        
        // Deletion happens only after the user confirms.
        removeTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(BookDetailsActivity.this)
				.setMessage(R.string.details_remove_confirm)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteBook();
						
					}
				})
				.show();
				
			}
		});
      
        findViewById(R.id.details_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        
        findViewById(R.id.details_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent hi = new Intent(BookDetailsActivity.this, HomeActivity.class);
				// CLEAR_TOP returns to an existing HomeActivity and closes the activities above
				// it.
				hi.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(hi);
				
			}
		});

	}
	
	/**
	 * Runs after the similar-books response, failed or not; it first hides that section's spinner.
	 */
	private void fillSimilarBooks(){
		findViewById(R.id.details_similar_progress).setVisibility(View.GONE);
		HListView similarListView = (HListView)findViewById(R.id.details_similar_listview);
		
		if(similarBooks != null){
			JSONArray firstIssues = new JSONArray();
			
			// Keep approved first issues other than this book, then filter by age
			for(int i = 0; i < similarBooks.length(); i++){
				String nid = similarBooks.optJSONObject(i).optString("nid");
				String adminNotes = similarBooks.optJSONObject(i).optString("admin_notes");
				String issueNumberStr = similarBooks.optJSONObject(i).optString("issue_number");
				// A missing or unparsable issue number defaults to 1, so that book counts as a
				// first issue.
				int issueNumber = Utils.tryParseInt(issueNumberStr, 1);
				if(!nid.equals(bookId) && adminNotes.contains("Approved") && issueNumber == 1) {
					firstIssues.put(similarBooks.optJSONObject(i));
				}
			}
			
			// GlobalData.getAge must return a numeric string, because parseInt throws on anything
			// else.
			int maxage = Integer.parseInt(GlobalData.getAge(this));
			similarBooks = Utils.applyAgeAndAdminFilter(firstIssues, maxage, "age");
			
			// A null result from the filter hides the whole similar section.
			if(similarBooks == null) {
				similarListView.setVisibility(View.GONE);
				findViewById(R.id.details_similar_text).setVisibility(View.GONE);
				return;
			} else {
			
				similarListView.setAdapter(new CoverImageAdapter());
		
				try{
					// Exceptions from the initial selection and offset are ignored, leaving the
					// list at its default position.
					similarListView.setSelection(1);
					new ListViewOffsetRunner(similarListView).start();
				}catch (Exception e) {
					//ignore
				}
			}
		}else{
			similarListView.setVisibility(View.GONE);
			findViewById(R.id.details_similar_text).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when the user is logged out, so isInReadingList stays false.
	 */
	private void refreshBookmark(){
		if(isUserLoggedin){
			isInReadingList = ReadingListStorage.getInstance().getBook(bookId)!=null;
			if(isInReadingList){
				bookmarkImageView.setImageResource(R.drawable.bookmark_remove);
				bookmarkTextView.setText(R.string.details_remove_bookmark);
			}else{
				bookmarkImageView.setImageResource(R.drawable.bookmark_add);
				bookmarkTextView.setText(R.string.details_add_bookmark);
			}
		}
	}
	
	/**
	 * True only when no download is running for this screen and the book is not on disk.
	 */
	private boolean isLoadNeeded(){
		return (bookLoadAsyncTask == null || 
				bookLoadAsyncTask.getStatus() != Status.RUNNING) &&
				!GlobalData.isBookExists(bookId);
	}
	
	/**
	 * Opens the reader at once, then starts a background download under the same condition as
	 * isLoadNeeded.
	 */
	private void openBook(){
		Intent intent = new Intent(this, ReaderActivity.class);
		intent.putExtra(ReaderActivity.BOOK_ID, bookId);
		intent.putExtra(ReaderActivity.BOOK_NAME, data.optString("title"));
		startActivity(intent);
		
		if((bookLoadAsyncTask == null || 
				bookLoadAsyncTask.getStatus() != Status.RUNNING) &&
				!GlobalData.isBookExists(bookId)){
			startBookLoad(false);
		}
	}
	
	/**
	 * If files_directory has no slash, lastIndexOf returns -1, substring throws, and navigationUrl
	 * stays null.
	 */
	private void startBookLoad(boolean openOnFinish){
		String url = data.optString("files_directory");
        String pages = data.optString("field_total_pages");
        
        String navigationUrl = null;
        try {
        	String filesDirectoryPath = data.optString("files_directory");
        	String basePath = filesDirectoryPath.substring(0, filesDirectoryPath.lastIndexOf("/"));
        	navigationUrl = basePath+"/navigation.xml";
        } catch (Exception e) { /* ignore */  }
        
		// The task is stored so isLoadNeeded and openBook can see that it is running.
		bookLoadAsyncTask = BookLoadAsyncTask.startLoad(bookId, url, getApplicationContext(), openOnFinish, 
				bookProgressBar, coverTextView, pages, this, navigationUrl);
	}
	
	/**
	 * Any Throwable is swallowed, including a path with no slash, and in that case
	 * bookLoadAsyncTask keeps its old value.
	 */
	private void updateBookLoadAsyncTask() { 
		try {
			String url = data.optString("files_directory");
			String pages = data.optString("field_total_pages");
			
			String filesDirectoryPath = data.optString("files_directory");
			String basePath = filesDirectoryPath.substring(0, filesDirectoryPath.lastIndexOf("/"));
			String navigationUrl = basePath+"/navigation.xml";
			
			bookLoadAsyncTask = BookLoadAsyncTask.updateReferences(bookId, url, getApplicationContext(), 
					bookProgressBar, coverTextView, pages, this, navigationUrl);
		} catch (Throwable e) { /* ignore */ }
	}
	
	/**
	 * The book folder is deleted recursively only if its canonical path lies inside the books
	 * directory.
	 */
	private void deleteBook(){
		File bookDir = GlobalData.getBookDirectory();
		File bookFile = new File(bookDir, bookId);
		if(!isInsideDirectory(bookDir, bookFile)){
			return;
		}
		Utils.deleteDirectoryRecursive(bookFile);
		removeTextView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Canonical paths resolve ".." and links. The added separator stops "/books" from matching
	 * "/books2/x", and the directory itself does not count as inside.
	 */
	private static boolean isInsideDirectory(File dir, File f){
		if(dir == null || f == null){
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The script name passed here is also the method name onDataLoad compares against.
	 */
	private void requestBookDetails(String nid){
		ArrayList<Param> plist = new ArrayList<Param>();
    	plist.add(new Param("nid", nid));
    	new DataGateAsyncTask("webservice_get_comic_detail_by_nid.php", plist, this).execute();
	}
	
	private void requestSimilarBooks(){
		ArrayList<Param> plist = new ArrayList<Param>();
    	plist.add(new Param("nid", bookId));
    	new DataGateAsyncTask("webservice_get_similar_books.php", plist, this).execute();
	}

	@Override
	public void onDataLoad(String method, JSONObject data) {
        if(method.equals("webservice_get_comic_detail_by_nid.php")){
        	
			if(data != null){
				// Takes the first element of "array". fillSimilarBooks later looks up views that
				// exist only after fillData has set the detail layout.
				this.data = data.optJSONArray("array").optJSONObject(0);
				requestSimilarBooks();
				fillData();
				saveCache();
			}else{
				// Works offline from the last saved copy; with no cache, the placeholder spinner
				// stays.
				JSONObject d = GlobalData.loadBookCache(bookId);
				if(d != null){
					this.data = d;
					fillData();  
				}
			}
		}else if(method.equals("webservice_get_similar_books.php")){
			if(data != null)
				this.similarBooks = data.optJSONArray("post");
			fillSimilarBooks();
			
		} 
	}
	
	/**
	 * Writes the detail JSON as text in the default charset, under bookId in the cache directory;
	 * any error is only logged.
	 */
	private void saveCache(){
		File dir = GlobalData.getBookCacheDirectory();
		if(dir != null && this.data != null){
			try {
				byte[] data = this.data.toString().getBytes();
				File f = new File(dir, bookId);
				if(!isInsideDirectory(dir, f)){
					return;
				}
				f.createNewFile();
				// FileOutputStream truncates an existing file, so the newest response replaces the
				// old cache.
				FileOutputStream fos  = new FileOutputStream(f);
				fos.write(data);
				fos.close();
			} catch (Exception e) {
				FsLog.log(e);
			}
		}
	}
	  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Feeds the horizontal similar-books strip and is also the click listener for each cover,
	 * finding the book through the view's tag.
	 */
	class CoverImageAdapter extends BaseAdapter implements OnClickListener{
		private LayoutInflater inflater;
		
		public CoverImageAdapter(){
			inflater = LayoutInflater.from(BookDetailsActivity.this);
		}

		@Override
		public int getCount() {
			return similarBooks.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int indexBook, View view, ViewGroup parent) {
			// Recycled views are not reused; the old cover is cleared and a new cell is inflated
			// every time.
			if(view != null){
				
				ImageLoader.clearImage((ImageView)view.findViewById(R.id.cover_icon));
			}
			String imgUrl = similarBooks.optJSONObject(indexBook).optString("image");
			imgUrl = Utils.buildCoverUrl(imgUrl);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.icon_imageview, null);
			ImageView iv = (ImageView)rl.getChildAt(0);
			iv.setTag(indexBook);
			iv.setOnClickListener(this);
			imageLoader.DisplayImage(imgUrl, iv);
			// The third child of the cell layout is hidden for every cell in this strip.
			rl.getChildAt(2).setVisibility(View.INVISIBLE);
			return rl;
		}

		@Override
		public void onClick(View v) {
				// The tag is the position in the filtered similarBooks array.
				JSONObject book = similarBooks.optJSONObject((Integer)v.getTag());
				Intent intent = new Intent(BookDetailsActivity.this, BookDetailsActivity.class);
				intent.putExtra(BOOK_ID, book.optString("nid"));
				startActivity(intent);
			
		}
	}

	/**
	 * Downloads the linked page and takes the node id from the "page-node-<id>" body class shown
	 * in the comment below.
	 */
	class BookIdLoader extends AsyncTask<Void, Void, Void>{

		private String url;
		private String nid = null;
		
		public BookIdLoader(String url){
			this.url = url;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				String s = DataGate.makeHttpGetRequest(url);
				// <body class="html not-front not-logged-in no-sidebars page-node page-node- page-node-165 node-type-issue2017">
				int istart = 0;
					// Skips "page-node-" matches followed by a space, such as "page-node- ", and
					// stops at "page-node-165" with istart on "165". When no match remains, the -1
					// from indexOf makes istart 9, which is below the marker length and ends the
					// loop.
					do{
						istart = s.indexOf("page-node-", istart)+"page-node-".length();
					}while(istart >= "page-node-".length() && s.charAt(istart) == ' ');
				int iend = s.indexOf(' ', istart);
				nid = s.substring(istart, iend);
				
				// Anything that does not parse as a number is treated as not found.
				int nidInt = Utils.tryParseInt(nid, -1);
				if(nidInt == -1) 
					nid = null;
			}catch (Exception e) {
				FsLog.log(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(nid != null){
				bookId = nid;
				// The detail request is repeated with the resolved id, just as for an
				// extra-supplied id.
				requestBookDetails(bookId); 
			}else{
				finish();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// to the browser: this screen's own link filter would take the page back
				intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
				startActivity(intent);
			} 
		} 
		
	}
	
}
