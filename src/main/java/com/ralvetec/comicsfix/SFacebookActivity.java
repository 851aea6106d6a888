/*
 * Reads text, picture and link from the launching intent, shows the text and, at about 150 pixels,
 * the picture, and on the share button's tap passes all three to FacebookStandIn.share, whose
 * completion callback closes the screen.
 */
package com.ralvetec.comicsfix;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.facebook.FacebookStandIn;

/**
 * Shows the post AfterReadingView shares (extras text, picture, link) and posts it to Facebook on a
 * tap, then closes.
 */
public class SFacebookActivity extends AnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sfacebook);
		final String text = getIntent().getStringExtra("text");
		final String picture = getIntent().getStringExtra("picture");
		final String link = getIntent().getStringExtra("link");

		((TextView) findViewById(R.id.sfacebook_text)).setText(text);
		// The picture is optional, and only a given URL is handed to the loader.
		if (picture != null)
			new ImageLoader(this, 150).DisplayImage(picture, (ImageView) findViewById(R.id.sfacebook_picture));

		findViewById(R.id.sfacebook_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the call, so a second tap cannot start a second share while the
				// first runs; nothing here enables it again.
				v.setEnabled(false);
				FacebookStandIn.share(text, picture, link, new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}
}
