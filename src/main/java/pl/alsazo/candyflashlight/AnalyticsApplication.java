/*
 * Creates one analytics Tracker on the first request and returns that same instance on every later
 * call. The method is synchronized so two threads asking at once cannot each build a tracker.
 */
package pl.alsazo.candyflashlight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application, which hands the one analytics Tracker to its screens.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
