/*
 * A full-screen view shown after a book is read. It offers sharing, a link to the next book, other
 * first issues from the same uploader, star votes and reviews. The constructor fills what it can
 * from the details JSON, then starts several DataGateAsyncTask requests with this view as the
 * callback. onDataLoad tells the replies apart by the endpoint name and fills the matching part of
 * the screen. The isSendReview and isSendVote flags stop the replies to this user's own
 * submissions from rebuilding the review and vote widgets.
 */
package com.ralvetec.comicsfix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.comicsfix.BookDetailsActivity;
import com.ralvetec.comicsfix.R;
import com.ralvetec.comicsfix.SFacebookActivity;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.net.DataGate.Param;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AfterReadingView extends FrameLayout implements DataGateAsyncTask.DataGateCallback {
	public static interface AfterReadingCallback {
		public void onARNextBookClick(String nextBookId);
	}
	private TextView shareTextView;
	private ImageView nextBookCover;
	private TextView moreTextView;
	private HListView moreListView;
	private RatingBar storyVote;
	private RatingBar artVote;
	private RatingBar overallVote;

	private AfterReadingCallback callback;

	/**
	 * Details of the finished book as passed in; the author text, the "uid" for the same-author
	 * query, the cover and the share link are read from it.
	 */
	private JSONObject bookDetails;
	/**
	 * Starts as the details' "field_next_read", or null when that key is absent; a reply from the
	 * details endpoint can replace it. While null, tapping the next-book cover does nothing.
	 */
	private String nextReadId;
	/**
	 * Set before a review or vote is sent; from then on onDataLoad ignores replies from that
	 * endpoint.
	 */
	private boolean isSendReview = false;
	private boolean isSendVote = false;

	private String bookId;
	private String bookName;
	private String shareText;

	private ImageLoader imageLoader;

	public AfterReadingView(Context context, String id, String name, JSONObject details) {
		super(context);
		this.bookId = id;
		this.bookName = name;
		this.bookDetails = details;
		// Every share path uses this text, with "{0}" in the template replaced by the book name.
		this.shareText = getContext().getString(R.string.ar_share_text).replace("{0}", this.bookName);
		imageLoader = new ImageLoader(getContext(), 100);
		init();
	}

	public void setAfterReadingCallback(AfterReadingCallback callback) {
		this.callback = callback;
	}

	/**
	 * Ratings are cast to int, so a half star is dropped: 3.5 stars is sent as 3.
	 */
	public void sendVote() {
		int story = (int) storyVote.getRating();
		int art = (int) artVote.getRating();
		int overall = (int) overallVote.getRating();
		sendVoteToServer(story, art, overall);
	}

	private void init() {
		// Added before the lookups below, because the vote bars are found through this view rather
		// than through v.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.after_reading_view, null);
		addView(v);
		
		setBackgroundResource(R.drawable.bg_activity);
		
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Bold.ttf");
		Utils.setTypeface(v, tf);

		shareTextView = (TextView) v.findViewById(R.id.ar_share_text);

		nextBookCover = (ImageView) v.findViewById(R.id.ar_read_next_cover);
		moreTextView = (TextView) v.findViewById(R.id.ar_more_text);
		moreListView = (HListView) v.findViewById(R.id.ar_more_listview);
		storyVote = (RatingBar) findViewById(R.id.ar_vote_1);
		artVote = (RatingBar) findViewById(R.id.ar_vote_2);
		overallVote = (RatingBar) findViewById(R.id.ar_vote_3);

		// Fills the header from the passed-in details at once, so it is not empty while the
		// network requests are pending.
		String bookAuthor = bookDetails.optString("writers");
		moreTextView.setText(getContext().getString(R.string.ar_more_from_publisher).replace("{0}", bookAuthor));
		nextReadId = bookDetails.optString("field_next_read", null);
		if (nextReadId != null) {
			requestBookDetails(nextReadId);
		}

		requestReviews();
		requestVote();
		requestSimilarBooks();

		// The host Activity is finished before the next book's details screen starts, so going
		// back does not return here; this needs the view's context to be an Activity.
		nextBookCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nextReadId != null) {
					((Activity) getContext()).finish();
					Intent intent = new Intent(getContext(),
							BookDetailsActivity.class);
					intent.putExtra(BookDetailsActivity.BOOK_ID, nextReadId);
					getContext().startActivity(intent);
				}
			}
		});

		v.findViewById(R.id.ar_share_twitter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareTwitter();
					}
				});
		v.findViewById(R.id.ar_share_facebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareFacebook();
					}
				});
		v.findViewById(R.id.ar_share_mail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareMail();
					}
				});
		v.findViewById(R.id.ar_share_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the Twitter and mail buttons, this sends plain text to whatever
						// app the user picks, with no explicit target.
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						sendIntent.setType("text/plain");
						getContext().startActivity(sendIntent);
					}
				});

		
		// One listener serves all three bars; the bar's id picks its own thanks label.
		RatingBar.OnRatingBarChangeListener listener = new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// setRating calls from buildVotes also trigger this listener, so the fromUser
				// check keeps server values from showing a thanks fade.
				if (fromUser) {
					View thanksView = null;
					switch (ratingBar.getId()) {
					case R.id.ar_vote_1:
						thanksView = findViewById(R.id.ar_vote_thanks1);
						break;
					case R.id.ar_vote_2:
						thanksView = findViewById(R.id.ar_vote_thanks2);
						break;
					case R.id.ar_vote_3:
						thanksView = findViewById(R.id.ar_vote_thanks3);
						break;
					}
					if (thanksView != null) {
						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setDuration(1000);
						thanksView.setAnimation(fadeOut);
					}
				}
			}
		};
		storyVote.setOnRatingBarChangeListener(listener);
		artVote.setOnRatingBarChangeListener(listener);
		overallVote.setOnRatingBarChangeListener(listener);

	}

	/**
	 * Builds the review entry point from a reply of the reviews endpoint: it counts the non-empty
	 * reviews and opens a dialog listing them on tap.
	 */
	private void buildReview(JSONObject data) {
		final JSONArray comments = new JSONArray();

		JSONArray arr = data.optJSONArray("array");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				// Entries whose "review" text is empty are dropped, so they affect neither the
				// count nor the list.
				if (arr.optJSONObject(i).optString("review").length() > 0) {
					comments.put(arr.optJSONObject(i));
				}
			}
		}

		TextView textView = (TextView) findViewById(R.id.ar_review_text);
		textView.setVisibility(VISIBLE);
		// With no reviews the label is shown with its layout text; otherwise the count is added,
		// for example 3 reviews gives the read-review string plus " (3)".
		if (comments.length() > 0) {
			String text = getContext().getString(R.string.ar_read_review)
					+ " (" + comments.length() + ")";
			textView.setText(text);
		}

		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rebuilt on each tap from the comments captured when buildReview ran, so reviews
				// sent after that are not listed.
				boolean hasMyReview = false;

				JSONObject userInfo = GlobalData.getUserInfo(getContext());

				ArrayList<String> reviewStringList = new ArrayList<String>();
				for (int i = 0; i < comments.length(); i++) {
					reviewStringList.add(comments.optJSONObject(i).optString(
							"review"));
					// A review whose "uid" matches the signed-in user marks the book as already
					// reviewed.
					if (comments.optJSONObject(i).optString("uid")
							.equals(userInfo.optString("uid"))) {
						hasMyReview = true;
					}
				}
				View reviewLayout = LayoutInflater.from(getContext()).inflate(
						R.layout.review_view, null);
				final EditText reviewEditText = (EditText) reviewLayout
						.findViewById(R.id.review_user_review);

				// Header
				TextView headerTextView = (TextView) reviewLayout
						.findViewById(R.id.review_header);
				String header = getContext().getString(
						R.string.ar_review_header)
						+ " (" + comments.length() + ")";
				headerTextView.setText(header);

				ListView reviewList = (ListView) reviewLayout
						.findViewById(R.id.review_list);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getContext(), R.layout.review_textview,
						reviewStringList);
				reviewList.setAdapter(adapter);

				// The user already reviewed this book, so hide the input
				if (hasMyReview) {
					reviewLayout.findViewById(R.id.review_submit)
							.setVisibility(GONE);
					reviewEditText.setVisibility(GONE);
				}

				final Dialog reviewDialog = new Dialog(getContext());
				reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				reviewDialog.setContentView(reviewLayout);
				reviewDialog.show();
				reviewLayout.findViewById(R.id.review_close)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								reviewDialog.dismiss();
							}
						});
				reviewLayout.findViewById(R.id.review_submit)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								String text = reviewEditText.getText()
										.toString();
								// An empty text does nothing and leaves the dialog open; any other
								// text closes it and posts the review.
								if (!text.equals("")) {
									reviewDialog.dismiss();
									sendReview(text);
									Animation fadeOut = new AlphaAnimation(1, 0);
									fadeOut.setInterpolator(new AccelerateInterpolator());
									fadeOut.setDuration(1000);
									findViewById(R.id.ar_review_thanks)
											.setAnimation(fadeOut);
									Toast.makeText(getContext(),
											R.string.ar_review_thanks,
											Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		});
	}

	/**
	 * Values are parsed with 0 as the fallback for a missing or unreadable field, so such a field
	 * shows as zero stars.
	 */
	private void buildVotes(JSONObject data) {
		int story = Utils.tryParseInt(data.optString("vote_story"), 0);
		int art = Utils.tryParseInt(data.optString("vote_art"), 0);
		int overall = Utils.tryParseInt(data.optString("vote_overall"), 0);
		storyVote.setRating(story);
		artVote.setRating(art);
		overallVote.setRating(overall);
	}

	@Override
	public void onDataLoad(String method, JSONObject data) {
		if (data != null) {
			if (method.equals("webservice_get_comic_detail_by_nid.php")) {
				// The first entry of "array" is the book; a reply without one is left unused.
				JSONArray array = data.optJSONArray("array");
				JSONObject object = array == null ? null : array.optJSONObject(0);
				if (object == null)
					return;
				// A reply for this book refreshes the author text and may request the next book; a
				// reply for any other nid is taken to be the next book, and only its cover is
				// loaded.
				if (object.optString("nid").equals(bookId)) {
					String writers = object.optString("writers");
					moreTextView.setText(getContext()
							.getString(R.string.ar_more_from_publisher)
							.replace("{0}", writers));

					nextReadId = object.optString("field_next_read", null);
					if (nextReadId != null) {
						requestBookDetails(nextReadId);
					}
				} else {
					String imgUrl = object.optString("image");
					imgUrl = Utils.buildCoverUrl(imgUrl);
					imageLoader.DisplayImage(imgUrl, nextBookCover);
				}
			} else if (method.equals("webservice_get_comic_of_same_author.php")) {
				JSONArray authorBooks = data.optJSONArray("post");
				JSONArray moreBooks = new JSONArray();
				if (authorBooks != null) {
					for (int i = 0; i < authorBooks.length(); i++) {
						String nid = authorBooks.optJSONObject(i).optString("nid");
						String adminNotes = authorBooks.optJSONObject(i).optString(
								"field_admin_notes");
						String issueNumberStr = authorBooks.optJSONObject(i)
								.optString("field_issue_number");
						// A missing or unparsable issue number gets the fallback 1 and so counts
						// as a first issue.
						int issueNumber = Utils
								.tryParseInt(issueNumberStr, 1);
						// Keeps only other books whose admin notes contain "Approved" and whose
						// issue number is 1. For example, an approved issue 2 is skipped.
						if (!nid.equals(bookId) && adminNotes.contains("Approved")
								&& issueNumber == 1) {
							moreBooks.put(authorBooks.optJSONObject(i));
						}
					}
				}
				moreListView.setAdapter(new SimilarImageAdapter(moreBooks));
				new ListViewOffsetRunner(moreListView).start();
				// With no books left after filtering, both the list and its heading are hidden.
				if (moreBooks.length() == 0) {
					moreListView.setVisibility(GONE);
					moreTextView.setVisibility(GONE);
				}
			} else if (method.equals("webservice_reviews.php")) {
				// Once the user has sent a review, the endpoint's reply to that send, and any late
				// reply to the first fetch, no longer rebuild the dialog.
				if (!isSendReview) {
					buildReview(data);
				}
			} else if (method.equals("webservice_fivestar_vote.php")) {
				if (!isSendVote) {
					buildVotes(data);
				}
			}
		}
	}

	private void requestBookDetails(String nid) {
		ArrayList<Param> plist = new ArrayList<Param>();
		plist.add(new Param("nid", nid));
		new DataGateAsyncTask("webservice_get_comic_detail_by_nid.php", plist,
				this).execute();
	}

	private void requestSimilarBooks() {
		ArrayList<Param> plist = new ArrayList<Param>();
		plist.add(new Param("uid", bookDetails.optString("uid")));
		new DataGateAsyncTask("webservice_get_comic_of_same_author.php", plist,
				this).execute();
	}

	/**
	 * Reviews and votes are only fetched when user info exists. Without it, the review label stays
	 * in its layout state and the bars keep their layout ratings.
	 */
	private void requestReviews() {
		JSONObject userInfo = GlobalData.getUserInfo(getContext());

		if (userInfo != null) {
			ArrayList<Param> plist = new ArrayList<Param>();
			plist.add(new Param("nid", bookId));
			// The reviews and vote endpoints are both called with "op" "0" to fetch and "1" to
			// submit, along with nid and uid.
			plist.add(new Param("op", 0 + ""));
			plist.add(new Param("uid", userInfo.optString("uid")));
			new DataGateAsyncTask("webservice_reviews.php", plist, this)
					.execute();
		}
	}

	private void sendReview(String reviewStr) {
		isSendReview = true;

		JSONObject userInfo = GlobalData.getUserInfo(getContext());

		ArrayList<Param> plist = new ArrayList<Param>();
		plist.add(new Param("nid", bookId));
		plist.add(new Param("op", 1 + ""));
		plist.add(new Param("uid", userInfo.optString("uid")));
		plist.add(new Param("review", reviewStr));
		new DataGateAsyncTask("webservice_reviews.php", plist, this).execute();
	}

	private void requestVote() {
		JSONObject userInfo = GlobalData.getUserInfo(getContext());

		if (userInfo != null) {
			ArrayList<Param> plist = new ArrayList<Param>();
			plist.add(new Param("nid", bookId));
			plist.add(new Param("op", 0 + ""));
			plist.add(new Param("uid", userInfo.optString("uid")));

			new DataGateAsyncTask("webservice_fivestar_vote.php", plist, this)
					.execute();
		}
	}

	private void sendVoteToServer(int story, int art, int overall) {
		// The flag is set before the request, so the reply to this send is dropped by onDataLoad.
		isSendVote = true;

		JSONObject userInfo = GlobalData.getUserInfo(getContext());

		ArrayList<Param> plist = new ArrayList<Param>();
		plist.add(new Param("nid", bookId));
		plist.add(new Param("op", 1 + ""));
		plist.add(new Param("uid", userInfo.optString("uid")));
		plist.add(new Param("vote_story", story + ""));
		plist.add(new Param("vote_art", art + ""));
		plist.add(new Param("vote_overall", overall + ""));

		new DataGateAsyncTask("webservice_fivestar_vote.php", plist, this)
				.execute();
	}

	/**
	 * The cover URL, share text and the book's "path_alias" are passed as the "picture", "text"
	 * and "link" extras.
	 */
	private void shareFacebook() {
		String imgUrl = bookDetails.optString("image");
		imgUrl = Utils.buildCoverUrl(imgUrl);

		Intent intent = new Intent(getContext(),
				SFacebookActivity.class);
		intent.putExtra("text", shareText);
		intent.putExtra("picture", imgUrl);
		intent.putExtra("link", bookDetails.optString("path_alias"));
		getContext().startActivity(intent);

	}

	private void shareMail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail. When none can take
		// it, the exception below is caught and a toast is shown.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, "ComicsFix");
		i.putExtra(Intent.EXTRA_TEXT, shareText);
		try {
			getContext().startActivity(
					Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getContext(),
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Looks for an app whose package name starts with com.twitter.android and sends the text
	 * straight to it. Other apps that can share text are not offered.
	 */
	private void shareTwitter() {
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		tweetIntent.setType("text/plain");

		PackageManager packManager = getContext()
				.getPackageManager();
		List<ResolveInfo> resolvedInfoList = packManager
				.queryIntentActivities(tweetIntent,
						PackageManager.MATCH_DEFAULT_ONLY);

		// Send directly to the Twitter app if it is installed
		boolean resolved = false;
		// Only activities that handle ACTION_SEND text with the default category are checked; the
		// first match is pinned by package and class name.
		for (ResolveInfo resolveInfo : resolvedInfoList) {
			if (resolveInfo.activityInfo.packageName
					.startsWith("com.twitter.android")) {
				tweetIntent.setClassName(
						resolveInfo.activityInfo.packageName,
						resolveInfo.activityInfo.name);
				resolved = true;
				break;
			}
		}
		if (resolved) {
			getContext().startActivity(tweetIntent);
		} else {
			Toast.makeText(getContext(),
					"Twitter app isn't found", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Feeds the horizontal same-author list from a JSON array; one listener handles taps on every
	 * cover.
	 */
	class SimilarImageAdapter extends BaseAdapter implements OnClickListener {
		private JSONArray similarBooks;
		private LayoutInflater inflater;

		public SimilarImageAdapter(JSONArray similarBooks) {
			this.similarBooks = similarBooks;
			inflater = LayoutInflater.from(getContext());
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

		@Override
		public View getView(int indexBook, View view, ViewGroup parent) {
			String imgUrl = similarBooks.optJSONObject(indexBook).optString(
					"image");
			imgUrl = Utils.buildCoverUrl(imgUrl);

			RelativeLayout rl = (RelativeLayout) inflater.inflate(
					R.layout.icon_imageview, null);
			ImageView iv = (ImageView) rl.getChildAt(0);
			// The position stored as the tag is how onClick finds the tapped book in the array.
			iv.setTag(indexBook);
			iv.setOnClickListener(this);
			imageLoader.DisplayImage(imgUrl, iv);

			rl.getChildAt(2).setVisibility(INVISIBLE); // Hide the Read Icon

			return rl;
		}

		@Override
		public void onClick(View v) {
			// Opens the tapped book's details screen without finishing the host Activity, unlike
			// the next-book cover.
			JSONObject book = similarBooks.optJSONObject((Integer) v.getTag());
			Intent intent = new Intent(getContext(),
					BookDetailsActivity.class);
			intent.putExtra(BookDetailsActivity.BOOK_ID,
					book.optString("nid"));
			getContext().startActivity(intent);
		}
	}
}
