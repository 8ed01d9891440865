/*
 * Declares the Controller callback an ad controller uses to close the full-screen activity.
 */
package com.ad.stream;

/** The full-screen ad activity, as the ad controllers see it. */
public class AdActivity {
    public interface Controller {
        void finish();
    }
}
