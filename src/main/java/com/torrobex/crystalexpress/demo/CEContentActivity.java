/*
 * Builds a screen in code: a title bar with a back button above a ViewPager of fifty placeholder
 * items served by ArticlePagerAdapter, which also listens for page changes. Both the hardware back
 * key and the title button open CEStreamActivity with an extra asking it to load an interstitial,
 * then finish this activity. The video auto-repeat preference is read before the adapter is
 * created, because the adapter receives it in its constructor.
 */
package com.torrobex.crystalexpress.demo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.torrobex.crystalexpress.demo.adapter.ArticlePagerAdapter;
import com.torrobex.crystalexpress.demo.util.ContentDimens;

import java.util.ArrayList;
import java.util.List;

public class CEContentActivity extends AdDemoActivity {

    private ViewPager pager = null;
    private List<Object> items = new ArrayList<Object>();
    private ArticlePagerAdapter adapter = null;
    /**
     * Defaults to true until applyAdSettings reads VIDEO_AUTO_REPEAT, which also defaults to true.
     */
    private boolean autoRepeat = true;

    /**
     * Passes "KEY_LOAD_INTERSTITIAL_AD" = "Y" to the stream screen, then finishes, so this content
     * screen does not stay on the back stack.
     */
    private void openStreamActivity() {
        Bundle extras = new Bundle();
        extras.putString("KEY_LOAD_INTERSTITIAL_AD", "Y");
        Intent i = new Intent();
        i.putExtras(extras);
        i.setClass(CEContentActivity.this, CEStreamActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void applyAdSettings() {
        super.applyAdSettings();
        autoRepeat = preferences.getBoolean("VIDEO_AUTO_REPEAT", true);
    }

    @Override
    public void onBackPressed() {
        openStreamActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is built below, or autoRepeat keeps its default value.
        applyAdSettings();

        // The items are plain objects that only give the adapter fifty pages.
        for (int i = 0; i < 50; i++) {
            items.add(new Object());
        }

        ContentDimens dimens = ContentDimens.getInstance(this);

        RelativeLayout.LayoutParams rly = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(rly);
        rootLayout.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dimens.get(ContentDimens.DimenKey.CONTENT_TITLE_HEIGHT));
        RelativeLayout layoutTitle = new RelativeLayout(this);
        // The id lets the pager be placed below the title bar through the BELOW rule with the same
        // value.
        layoutTitle.setId(100);
        layoutTitle.setLayoutParams(lp1);
        layoutTitle.setBackgroundResource(R.drawable.article_topbar);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                dimens.get(ContentDimens.DimenKey.CONTENT_TITLE_BACK_SIZE),
                dimens.get(ContentDimens.DimenKey.CONTENT_TITLE_BACK_SIZE));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        final ImageButton btnBack = new ImageButton(this);
        btnBack.setLayoutParams(lp2);
        btnBack.setBackgroundResource(R.drawable.back_nm);
        // Only swaps between the pressed and normal drawables; returning false lets the click
        // listener still receive the tap.
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) v).setBackgroundResource(R.drawable.back_at);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) v).setBackgroundResource(R.drawable.back_nm);
                }
                return false;
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Disabled on the first tap, so a second tap cannot start another stream activity
                // before finish() takes effect.
                btnBack.setEnabled(false);
                openStreamActivity();
            }
        });

        adapter = new ArticlePagerAdapter(this, items, "CONTENT", autoRepeat);

        // Both callbacks are empty; the pager's events reach the adapter through the listener set
        // below.
        adapter.setPageCallback(new PageListener() {
            @Override
            public void onPageUnselected(int position) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp3.addRule(RelativeLayout.BELOW, 100);
        pager = new ViewPager(this);
        pager.setLayoutParams(lp3);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(adapter);
        pager.setCurrentItem(0);

        layoutTitle.addView(btnBack);
        rootLayout.addView(layoutTitle);
        rootLayout.addView(pager);
        setContentView(rootLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is always created in onCreate, so it is non-null here.
        adapter.release();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback the adapter reports page selection changes to, by position.
     */
    public interface PageListener {
        public void onPageSelected(int position);

        public void onPageUnselected(int position);
    }
}
