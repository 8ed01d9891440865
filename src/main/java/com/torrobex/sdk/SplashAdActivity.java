/*
 * Hosts a splash ad by passing the activity's lifecycle, back-press, configuration, intent and
 * state-saving events to a SplashAdHelper created in the constructor with this activity. onPause
 * and onResume also report the activity to I2WAPI before the helper runs. onDestroy tears the
 * helper down and clears the field, so later callbacks that check for null skip it.
 */
package com.torrobex.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ad.stream.SplashAdHelper;

public class SplashAdActivity extends FragmentActivity {

    private SplashAdHelper activityHelper = null;

    public SplashAdActivity() {
        // The helper is built in the constructor, before onCreate, so it holds this activity from
        // the start but gets its first lifecycle call only in onCreate.
        activityHelper = new SplashAdHelper(this);
    }

    /**
     * Get I2W Ad event delegate
     */
    public I2WAdEventDelegate getMultiOfferDelegate() {

        if (null != activityHelper) {
            // Any exception from the helper is dropped and the method falls through to return
            // null, as it does when the helper is gone, so callers must handle null.
            try {
                return activityHelper.getMultiOfferDelegate();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // While a helper exists it handles back presses alone; the framework's default back
        // behaviour runs only once onDestroy has cleared the helper.
        if (null != activityHelper) {
            activityHelper.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityHelper.onConfigurationChanged(newConfig);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != activityHelper) {
            activityHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != activityHelper) {
            activityHelper.onDestroy();
            // Clearing the field after the helper's onDestroy makes the null-checked callbacks
            // below skip it.
            activityHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (null != activityHelper) {
            activityHelper.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        I2WAPI.onActivityPause(this);

        if (null != activityHelper) {
            activityHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // I2WAPI is told of the resume after the framework's onResume and before the helper's,
        // matching the order used in onPause.
        I2WAPI.onActivityResume(this);

        if (null != activityHelper) {
            activityHelper.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {

        if (null != activityHelper) {
            // The helper writes its state into outState before the framework adds its own to the
            // same bundle.
            activityHelper.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (null != activityHelper) {
            activityHelper.onStop();
        }
    }
}
