/*
 * Lays adapter views side by side along a loop that repeats every totalWidth pixels, shifting them
 * by scrollPosition on each layout pass. Measured widths are cached per adapter position, and
 * views that leave sight go back to the adapter for reuse. Touches turn into offset moves once a
 * drag passes the touch slop, into item clicks on a tap, and with paging into a snap on release.
 * configureScroll must get a positive width before anything lays out or moves.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An endless horizontal strip of the adapter's views. scrollPosition is the strip's offset in
 * pixels; it moves by the auto-scroll ticks (scrollBy) and by horizontal drags, and every move is
 * reported to onScrollPosition. A tap on a view is an item click. With paging on, a drag ends at
 * the start of the view nearest the left edge.
 */
public abstract class BaseListView extends AdapterView<Adapter> {
    /**
     * Never negative after moveTo, which wraps negatives up; it may grow past one round because
     * onLayout takes it modulo totalWidth.
     */
    protected int scrollPosition = 0;

    private ListAdapter adapter;
    private boolean autoScroll = false;
    /**
     * Zero or less stops both moving and layout.
     */
    private int totalWidth = 0;
    private boolean pagingEnabled = false;
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging = false;
    /** The views in sight by adapter position, and the positions in child order. */
    private final Map<Integer, View> shown = new HashMap<Integer, View>();
    private final List<Integer> positions = new ArrayList<Integer>();
    /**
     * Measured widths by adapter position; cleared only when the adapter changes, so every view is
     * taken to keep its width.
     */
    private final Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
    /**
     * One view handed back to the adapter to measure positions not yet in sight, so measuring does
     * not create a view per position.
     */
    private View scratch;

    public BaseListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called after each move of the strip, with the new and the old offset. */
    protected void onScrollPosition(int position, int oldPosition) {
    }

    public void setCardAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Dropping the children, cached views and widths makes the next layout bind and measure
        // every position with the new adapter.
        removeAllViewsInLayout();
        shown.clear();
        widths.clear();
        scratch = null;
        requestLayout();
    }

    /** totalWidth is the width of one round of the adapter's views. */
    protected void configureScroll(boolean autoScroll, int totalWidth) {
        this.autoScroll = autoScroll;
        this.totalWidth = totalWidth;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /** True when a drag of dx pixels moves the strip. */
    public boolean canScroll(int dx) {
        // A negative dx never passes, because only a dx greater than the slop counts.
        return totalWidth > 0 && dx > touchSlop;
    }

    /**
     * One auto-scroll tick: the strip moves step pixels while auto-scroll is on. The slider format
     * passes its transition time as duration, the others 1; the move is the same.
     */
    @Override
    public void scrollBy(int step, int duration) {
        if (autoScroll) {
            moveTo(scrollPosition + step);
        }
    }

    private void moveTo(int position) {
        if (totalWidth <= 0) {
            return;
        }
        if (position < 0) {
            // Wraps a negative offset into 0..totalWidth. With totalWidth 1000, -250 gives -250 +
            // 1000 * (1 - 0) = 750, and -1250 gives -1250 + 1000 * (1 - (-1)) = 750.
            position += totalWidth * (1 - position / totalWidth);
        }
        int oldPosition = scrollPosition;
        // An unchanged offset fires no callback and requests no layout.
        if (position != oldPosition) {
            scrollPosition = position;
            onScrollPosition(position, oldPosition);
            requestLayout();
        }
    }

    /**
     * Lays the views out from the strip's offset. A view keeps its position while it stays in
     * sight; the adapter binds only the positions that come into sight, into views that left it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every pass detaches all children and re-adds those in sight, so the child order always
        // matches positions.
        removeAllViewsInLayout();
        positions.clear();
        if (adapter == null || adapter.getCount() == 0 || totalWidth <= 0) {
            shown.clear();
            return;
        }
        int width = right - left;
        int height = bottom - top;
        List<Integer> lefts = new ArrayList<Integer>();
        // The first view starts at or left of zero: scrollPosition 1250 with totalWidth 1000 puts
        // it at x = -250.
        int x = -(scrollPosition % totalWidth);
        for (int position = 0; x < width; position++) {
            Integer childWidth = widths.get(position);
            // Only an uncached width needs a view: one already in sight is measured as it is,
            // otherwise the adapter binds into scratch.
            if (childWidth == null) {
                View view = shown.get(position);
                if (view == null) {
                    view = scratch = adapter.getView(position, scratch, this);
                }
                measure(view, height);
                childWidth = view.getMeasuredWidth();
                widths.put(position, childWidth);
            }
            // A zero width would keep x from advancing, so the walk stops there instead of looping
            // forever.
            if (childWidth <= 0) {
                break;
            }
            // Keeps views with any part right of zero: one at x = -250 that is 300 wide ends at 50
            // and is shown.
            if (x + childWidth > 0) {
                positions.add(position);
                lefts.add(x);
            }
            x += childWidth;
        }
        // Views that were in sight and are not now are collected for the adapter to rebind.
        List<View> free = new ArrayList<View>();
        for (Map.Entry<Integer, View> entry : shown.entrySet()) {
            if (!positions.contains(entry.getKey())) {
                free.add(entry.getValue());
            }
        }
        Map<Integer, View> next = new HashMap<Integer, View>();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.get(i);
            // A position still in sight keeps its own view without rebinding.
            View child = shown.get(position);
            if (child == null) {
                // Passes null once the freed views run out, so the adapter creates a new view.
                child = adapter.getView(position, free.isEmpty() ? null : free.remove(0), this);
                measure(child, height);
            }
            LayoutParams params = child.getLayoutParams();
            // addViewInLayout with the last argument true adds the child without requesting
            // another layout while onLayout is running.
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
            // The width comes from the cache, so a rebound view is placed with its position's
            // cached width.
            child.layout(lefts.get(i), 0, lefts.get(i) + widths.get(position), height);
            next.put(position, child);
        }
        shown.clear();
        shown.putAll(next);
        invalidate();
    }

    private static void measure(View view, int height) {
        // The width is unspecified, so each view reports its natural width; the height is forced
        // to the strip's.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag begins only once the finger is more than the touch slop from where it
                // went down; smaller moves change nothing.
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger left raises the offset: lastX 300 to x 280 moves the strip
                    // by 20.
                    moveTo(scrollPosition + (int) (lastX - x));
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Children are in the same order as positions, so index i gives the
                        // adapter position for the click.
                        if (child.getLeft() <= x && x < child.getRight()) {
                            performItemClick(child, positions.get(i), adapter.getItemId(positions.get(i)));
                            break;
                        }
                    }
                } else if (pagingEnabled && getChildCount() > 0) {
                    View nearest = getChildAt(0);
                    for (int i = 1; i < getChildCount(); i++) {
                        // Picks the child whose left edge is closest to zero, on either side of
                        // it.
                        if (Math.abs(getChildAt(i).getLeft()) < Math.abs(nearest.getLeft())) {
                            nearest = getChildAt(i);
                        }
                    }
                    // Adding that left edge brings the child to x = 0: a child at -40 moves the
                    // offset back by 40, and one at 60 moves it forward by 60.
                    moveTo(scrollPosition + nearest.getLeft());
                }
                break;
        }
        // Always consumes the event, so the whole gesture is delivered to this view.
        return true;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }
}
