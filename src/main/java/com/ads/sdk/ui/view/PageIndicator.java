/*
 * Draws a row of page dots, one ImageView per page, with the current page white and the rest gray.
 * setup must run first, because updateIndicators and setCurrentPage read pageViews, which setup
 * creates.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.resource.ResourceLoader;

public class PageIndicator extends LinearLayout {

    private ImageView[] pageViews;

    private int currentPage = 0;

    private int pageMargin = 0;
    private int pageSize = 0;
    private ResourceLoader imageLoader = null;

    public PageIndicator(Context context) {
        super(context);
    }

    public void updateIndicators() {
        // Each call reloads both drawables through imageLoader for every dot.
        for (int i = 0; i < pageViews.length; i ++) {
            if (i == currentPage) {
                pageViews[i].setImageDrawable(
                        imageLoader.getDrawable("page_index_white.png"));
            } else {
                pageViews[i].setImageDrawable(
                        imageLoader.getDrawable("page_index_gray.png"));
            }
        }
    }

    public void resetToFirstPage(int numOfViews) {
        currentPage = 0;
        updateIndicators();
    }

    /***
     * underlying View Arch
     ***/

    public void setup(int numOfViews, ResourceLoader imageLoader,
            LayoutConfig layoutConfig) {
        this.imageLoader = imageLoader;
        pageMargin = layoutConfig.getDimension(LayoutConfig.ConfigKey.MO_PAGE_IDX_ICON_MG);
        pageSize = layoutConfig.getDimension(LayoutConfig.ConfigKey.MO_PAGE_IDX_ICON_SZ);

        // Clears earlier dots, so calling setup again replaces the row instead of adding to it.
        this.removeAllViews();

        pageViews = new ImageView[numOfViews];
        for (int i = 0; i < numOfViews; i++) {
            pageViews[i] = new ImageView(getContext());
            // addView gives the child default LinearLayout params, so the casts below find
            // non-null LinearLayout.LayoutParams.
            addView(pageViews[i]);
            ((LinearLayout.LayoutParams) pageViews[i].getLayoutParams()).width = pageSize;
            ((LinearLayout.LayoutParams) pageViews[i].getLayoutParams()).height = pageSize;
            // Margin only between dots: for 3 dots the right margins are pageMargin, pageMargin
            // and 0.
            if (i < numOfViews - 1) {
                ((LinearLayout.LayoutParams) pageViews[i].getLayoutParams()).rightMargin = pageMargin;
            } else {
                ((LinearLayout.LayoutParams) pageViews[i].getLayoutParams()).rightMargin = 0;
            }
        }

    }

    public void setCurrentPage(int page) {
        // Not range-checked; a page outside 0 to length-1 matches no index, so every dot turns
        // gray.
        currentPage = page;
        updateIndicators();
    }
}
