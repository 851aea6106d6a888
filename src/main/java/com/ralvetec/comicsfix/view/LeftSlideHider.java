/*
 * Remembers where each touch went down and, on any later move or lift, hides the list once the
 * finger has gone left by more than four touch slops and farther left than up or down.
 */
package com.ralvetec.comicsfix.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Hides the list when it is swiped to the left; taps and vertical scrolling go on as before.
 */
public class LeftSlideHider implements View.OnTouchListener {
	private final ListView listView;
	private final int minDistance;
	private float downX;
	private float downY;

	public LeftSlideHider(ListView listView) {
		this.listView = listView;
		minDistance = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop() * 4;
		// Registers itself in the constructor, which replaces any touch listener the list already
		// had.
		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = downX - event.getX();
			if (dx > minDistance && dx > Math.abs(event.getY() - downY)) {
				listView.setVisibility(View.GONE);
			}
			break;
		}
		// Returns false so the list still gets every event and goes on scrolling and handling
		// taps.
		return false;
	}
}
