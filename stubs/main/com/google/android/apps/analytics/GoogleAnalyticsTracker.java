// Stand-in for the analytics library, which is not served. It sends nothing anywhere: each call
// is logged under the tag "GoogleAnalyticsTracker", where a run can read it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker
{
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance()
    {
        return instance;
    }

    /**
     * The context and dispatch period are ignored and nothing is dispatched, unlike the real
     * tracker, which sends collected hits on that period.
     */
    public void start(String accountId, int dispatchPeriod, Context context)
    {
        Log.i(TAG, "start " + accountId + " " + dispatchPeriod);
    }

    public void trackPageView(String page)
    {
        Log.i(TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value)
    {
        Log.i(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
    }

    public void stop()
    {
        Log.i(TAG, "stop");
    }
}
