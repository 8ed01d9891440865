/*
 * Starts an I2WAPI background fetch on each broadcast it receives, whatever the intent, passing
 * the application context rather than the receiver's own.
 */
package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        I2WAPI.triggerBackgroundFetch(context.getApplicationContext());
    }
}
