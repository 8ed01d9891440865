/*
 * Handles ad link clicks by opening the URL in an external viewer and reporting it with a toast.
 */
package com.torrobex.crystalexpress.demo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.torrobex.sdk.AdUrlLoadingListener;

public class UrlOpenListener implements AdUrlLoadingListener {
	private Context appContext = null;

	/**
	 * Keeps only the application context, or none when given null; with none,
	 * shouldOverrideUrlLoading returns false without opening anything.
	 */
	public UrlOpenListener(Context context) {
		if (context != null) {
			this.appContext = context.getApplicationContext();
		}
	}

	// opens the url with a VIEW intent and shows a toast
	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		if (appContext == null) {
			return false;
		}

		Uri newUrl = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, newUrl);
		// Needed because the intent is started from an application context rather than an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);

		// The toast is posted to the main looper so it shows even when this callback runs on
		// another thread.
		new Handler(appContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, "App handle this url", Toast.LENGTH_SHORT)
				        .show();
			}
		});

		return true;
	}
}
