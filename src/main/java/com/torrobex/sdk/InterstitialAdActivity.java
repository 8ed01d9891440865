/*
 * Activity that hosts an interstitial by forwarding its lifecycle, back presses, new intents,
 * state saving and configuration changes to an InterstitialActivityDelegate built with this
 * activity. Pause and resume also notify I2WAPI before the delegate.
 */
package com.torrobex.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ad.stream.InterstitialActivityDelegate;

public class InterstitialAdActivity extends FragmentActivity {

	private InterstitialActivityDelegate delegate = null;

	public InterstitialAdActivity() {
		
		// Built in the constructor, before onCreate, so the delegate exists for the first
		// lifecycle call.
		delegate = new InterstitialActivityDelegate(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (delegate != null) {
			delegate.onCreate(savedInstanceState);
		}
	}
	
	@Override
	protected void onDestroy() {

		if (delegate != null) {
			delegate.onDestroy();
			// Cleared after onDestroy so that later callbacks skip the delegate through their null
			// checks.
			delegate = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (delegate != null) {
			delegate.onStop();
		}
	}

	@Override
	public void onPause() {
		
		super.onPause();
	    
		I2WAPI.onActivityPause(this);
		
		if (delegate != null) {
			delegate.onPause();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		I2WAPI.onActivityResume(this);
		
		if (delegate != null) {
			delegate.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (delegate != null) {
			// The delegate writes into outState before super saves it.
			delegate.onSaveInstanceState(outState);
		}

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		if (delegate != null) {
			delegate.onNewIntent(intent);
		}
	}

	@Override
	public void onBackPressed() {

		if (delegate != null) {
			// When a delegate exists it handles back on its own; super runs only once the delegate
			// is null, after onDestroy.
			delegate.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		delegate.onConfigurationChanged(newConfig);
	}
}
