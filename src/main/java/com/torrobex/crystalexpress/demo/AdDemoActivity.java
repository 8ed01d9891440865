package com.torrobex.crystalexpress.demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torrobex.crystalexpress.demo.util.UrlOpenListener;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdDemoActivity extends Activity {
	
	// Ad instances
	protected InterstitialAd interstitialAd = null;
	// Ad states
	protected boolean interstitialShown = false;
	// Flag for delay to release ad
	private boolean destroyPending = false;
	// Stores saved settings
	protected SharedPreferences preferences = null;
	// The listener used to handle ad url opening
	private UrlOpenListener urlLoadingListener = null;

	// accessors
	protected boolean isInterstitialShown() {
		return interstitialShown;
	}

	/**
	 * Setting the flag first makes releaseAd act now. releaseAd does nothing unless this flag is
	 * set.
	 */
	protected void requestAdDestroy() {
		destroyPending = true;
		releaseAd();
	}

	// Releases the interstitial ad once a destroy has been requested
	protected void releaseAd() {
		//finally release the ad object
		if (destroyPending) {
			if (null != interstitialAd) {
				interstitialAd.destroy();
				interstitialAd = null;
			}
			// Both flags reset even when no ad object was held.
			destroyPending = false;
			interstitialShown = false;
		}
	}

	// Get saved settings from sharedpreference file, and apply it to global ad settings
	protected void applyAdSettings() {
		List<String> tags = new ArrayList<String>();
		if (preferences != null) {
			// When the setting is unset, "".split(",") yields one empty string, so the tag list
			// holds one element "" rather than being empty. Blank entries between commas stay in
			// the list.
			tags.addAll (Arrays.asList(preferences.getString("audience_targeting_tags","").split(",")));
		}

		I2WAPI.setAudienceTargetingTags(this, tags);

		// Set ad url opening listener according to setting
		if (preferences.getBoolean("IS_HANDLE_AD_URL_LOADING", false)) {
			urlLoadingListener = new UrlOpenListener(getApplicationContext());
			I2WAPI.setAdUrlLoadingListener(getApplicationContext(), urlLoadingListener);
		} else 	{
			I2WAPI.setAdUrlLoadingListener(getApplicationContext(), null);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConf){
		super.onConfigurationChanged(newConf);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		if (null != savedInstanceState 
				&& savedInstanceState.containsKey("KEY_HAS_INTERSTITIAL_AD")) {
			// The saved value records whether an ad object was held, and it is restored as the
			// shown state.
			interstitialShown = savedInstanceState.getBoolean("KEY_HAS_INTERSTITIAL_AD");
			savedInstanceState.remove("KEY_HAS_INTERSTITIAL_AD");
		}

		// applyAdSettings reads preferences, so it must only run after this assignment.
		preferences = getSharedPreferences("appdemo_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onDestroy() {
		// Release the ad object if a destroy is pending
		releaseAd();
		// release the listener
		urlLoadingListener = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//save whether an interstitial ad is held
		outState.putBoolean("KEY_HAS_INTERSTITIAL_AD",  null != interstitialAd);
		super.onSaveInstanceState(outState);
	}
}
