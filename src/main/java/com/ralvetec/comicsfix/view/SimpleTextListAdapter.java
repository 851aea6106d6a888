/*
 * Shows each string in the platform's simple_list_item_1 row, through ArrayAdapter's default
 * binding.
 */
package com.ralvetec.comicsfix.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per string.
 */
public class SimpleTextListAdapter extends ArrayAdapter<String> {
	public SimpleTextListAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
