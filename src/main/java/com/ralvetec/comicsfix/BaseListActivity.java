/*
 * Sets up a title-less list screen for subclasses: it inflates the shared list layout, keeps its
 * list, empty-text and progress views in protected fields, finishes on the back control, and lets
 * subclasses add a view to the header frame.
 */
package com.ralvetec.comicsfix;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BaseListActivity extends AnalyticsActivity
{
	protected ListView listView;
	protected TextView emptyTextView;
	protected ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);

		listView = (ListView) findViewById(R.id.list_listview);
		emptyTextView = (TextView) findViewById(R.id.list_empty_text);
		progressBar = (ProgressBar) findViewById(R.id.list_progress_bar);

		findViewById(R.id.list_back).setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}

	protected void setHeader(View view)
	{
		FrameLayout header = (FrameLayout) findViewById(R.id.list_header);
		header.addView(view);
	}

}
