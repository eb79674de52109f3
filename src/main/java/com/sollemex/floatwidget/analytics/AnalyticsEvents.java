/*
 * Static helpers that log Firebase Analytics events, each with a single string parameter.
 */
package com.sollemex.floatwidget.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsEvents {

    /**
     * The widget value is appended to the event name, so each widget gets its own event, and it is
     * also sent as the "widget" parameter.
     */
    public static void logWidgetSelected(FirebaseAnalytics analytics, String widget) {
        Bundle params = new Bundle();
        params.putString("widget", widget);
        analytics.logEvent("widget_selected_" + widget, params);
    }

    /**
     * Every tap shares the "fab" event and differs only in its "action" parameter.
     */
    public static void logFabTap(FirebaseAnalytics analytics, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        analytics.logEvent("fab", params);
    }
}
