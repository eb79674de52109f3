package com.sollemex.floatwidget.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsEvents {

    /**
     * The event name includes the widget name, so each widget is logged as a separate event.
     */
    public static void logWidgetSelected(FirebaseAnalytics analytics, String widget) {
        Bundle analyticsB = new Bundle();
        analyticsB.putString("widget", widget);
        analytics.logEvent("widget_selected_" + widget, analyticsB);
    }

    public static void logFabTap(FirebaseAnalytics analytics, String action) {
        Bundle analyticsB = new Bundle();
        analyticsB.putString("action", action);
        analytics.logEvent("fab", analyticsB);
    }
}
