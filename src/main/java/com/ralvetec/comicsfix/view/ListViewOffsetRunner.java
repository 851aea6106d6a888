package com.ralvetec.comicsfix.view;

import it.sephiroth.android.library.widget.HListView;

/**
 * Once the list is laid out, scrolls it by two divider widths, as the home rows are nudged.
 */
public class ListViewOffsetRunner implements Runnable {
	private final HListView listView;

	public ListViewOffsetRunner(HListView listView) {
		this.listView = listView;
	}

	public void start() {
		listView.postDelayed(this, 50);
	}

	@Override
	public void run() {
		listView.smoothScrollBy(listView.getDividerWidth() * 2, 50);
	}
}
