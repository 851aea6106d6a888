/*
 * Stand-in for the horizontal list widget library (it.sephiroth.android.library.widget), which is
 * not served here. A small horizontal adapter list built on the platform's AdapterView, with the
 * members the app calls. It lays out only the visible items, so an adapter may report
 * Integer.MAX_VALUE items.
 */
package it.sephiroth.android.library.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int firstPosition;
	// Left edge of the first item, zero or negative.
	private int offset;
	private final int dividerWidth;
	private final int touchSlop;
	private float lastX;
	private boolean dragging;
	private SparseArray<View> shown = new SparseArray<View>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The divider width is fixed at 8 dp here and no divider is drawn, whereas the library
		// takes the width from the divider drawable or the dividerWidth attribute.
		dividerWidth = (int) (8 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		firstPosition = 0;
		reset();
	}

	private void reset() {
		offset = 0;
		shown.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// This stub always returns null, whereas the library returns the child at the selected
		// position when one is set.
		return null;
	}

	@Override
	public void setSelection(int position) {
		int count = adapter == null ? 0 : adapter.getCount();
		firstPosition = Math.max(0, Math.min(position, count - 1));
		reset();
	}

	public int getDividerWidth() {
		return dividerWidth;
	}

	public void smoothScrollBy(int distance, int duration) {
		ValueAnimator animator = ValueAnimator.ofInt(0, distance);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private int done;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				scrollItems(value - done);
				done = value;
			}
		});
		animator.start();
	}

	private void scrollItems(int dx) {
		offset -= dx;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop) {
			dragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollItems((int) (lastX - ev.getX()));
			lastX = ev.getX();
		}
		return true;
	}

	private View obtain(int position) {
		View view = shown.get(position);
		if (view == null) {
			// This stub asks for a new view with no convertView each time, whereas the library
			// passes recycled views back to the adapter.
			view = adapter.getView(position, null, this);
			LayoutParams lp = view.getLayoutParams();
			if (lp == null)
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(view, -1, lp, true);
			shown.put(position, view);
		}
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.AT_MOST));
		return view;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			shown.clear();
			removeAllViewsInLayout();
			return;
		}
		// A short list scrolled towards its end moves back so that it fills the width.
		int fill = offset + getPaddingLeft();
		for (int p = firstPosition; p < count && fill < r - l; p++)
			fill += obtain(p).getMeasuredWidth() + dividerWidth;
		if (fill < r - l)
			offset += r - l - fill + dividerWidth;
		// Moves the first position so that its item covers the left edge.
		while (offset > 0 && firstPosition > 0) {
			firstPosition--;
			offset -= obtain(firstPosition).getMeasuredWidth() + dividerWidth;
		}
		if (firstPosition == 0 && offset > 0)
			offset = 0;
		while (firstPosition < count - 1 && offset + obtain(firstPosition).getMeasuredWidth() + dividerWidth <= 0) {
			offset += obtain(firstPosition).getMeasuredWidth() + dividerWidth;
			firstPosition++;
		}
		SparseArray<View> now = new SparseArray<View>();
		int width = r - l;
		int x = offset + getPaddingLeft();
		for (int p = firstPosition; p < count && x < width; p++) {
			View view = obtain(p);
			view.layout(x, getPaddingTop(), x + view.getMeasuredWidth(), getPaddingTop() + view.getMeasuredHeight());
			now.put(p, view);
			shown.remove(p);
			x += view.getMeasuredWidth() + dividerWidth;
		}
		for (int i = 0; i < shown.size(); i++)
			removeViewInLayout(shown.valueAt(i));
		shown = now;
	}
}
