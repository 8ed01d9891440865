/*
 * Tracks whether this view is attached and whether its window is visible, and reports both to an
 * optional listener. It also decides whether it lies within the visible row range of the nearest
 * enclosing ListView. The attach and visibility callbacks search for that list until one is found,
 * and isVisibleInList uses the result of that search.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.ads.sdk.config.AdConfig;
import com.ads.util.AdLogger;

/**
 * View that tracks attachment, window visibility and its visibility inside an enclosing ListView.
 */
public class ImpressionView extends View {
    private boolean windowVisible = false;
    private boolean attached = false;
    private boolean listViewFound = false;

    private VisibilityListener listener = null;
    private boolean checked = false;
    private int position = -1;
    private long lastLogTime = 0;


    public ImpressionView(Context context) {
        super(context);
    }

    /**
     * Walks up the parent chain and returns the first ListView. It returns null when the chain
     * ends or reaches a parent that is not a View, such as the window root.
     */
    private ListView findListView() {
        View cv = this;
        ViewParent cp;
        do {
            cp = cv.getParent();
            if (cp == null) {
                return null;
            } else if (cp instanceof ListView) {
                return (ListView) cv.getParent();
            } else if (!(cp instanceof View)) {
                return null;
            } else {
                cv = (View) cp;
            }

        } while (cp != null);

        return null;
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    public boolean isWindowVisible() {
        return windowVisible;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isVisibleInList() {
        // already checked and not inside a ListView
        if (listViewFound == false && checked)
            return true;

        // Set before the lookup, so a call that finds no list makes later calls return true. This
        // holds until a callback finds a list.
        checked = true;
        ListView listView = findListView();
        if (listView == null)
            return false;

        listViewFound = true;
        // Looked up on every call, since the list may have recycled this view for another row.
        position = listView.getPositionForView(this);
        // Example: rows 3 to 7 visible and position 5 gives true; a position of -1, which the list
        // returns when the view is not one of its rows, gives false.
        boolean result = (listView.getFirstVisiblePosition() <= position) &&
                (position <= listView.getLastVisiblePosition());

        // Logging is throttled to once per 1500 ms; abs keeps it working if the clock moves
        // backwards.
        if (AdConfig.debug && (Math.abs(System.currentTimeMillis() - lastLogTime) > 1500)) {
            lastLogTime = System.currentTimeMillis();
            AdLogger.warn("isAttach = " + attached + " isWindowVisible = " + windowVisible + " first = " + position + " result " + result);
        }

        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        if (listener != null) {
            listener.onAttached();
        }
        // Searches only until a list is found; after that the flag stays true.
        if (!listViewFound) {
            listViewFound = findListView() == null ? false : true;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        if (listener != null) {
            listener.onDetached();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.windowVisible = (visibility == View.VISIBLE);
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
        if (!listViewFound) {
            listViewFound = findListView() == null ? false : true;
        }
    }

    public interface VisibilityListener {
        public void onVisibilityChanged(int visibility);

        public void onAttached();

        public void onDetached();
    }


}
