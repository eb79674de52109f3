package com.sollemex.floatwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part: a widget provider bound to an app-widget id, as the system picker leaves
 * it, and a slot stored as SelectWidgetActivity stores it.
 */
public final class TestSlots {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("fw", 0);
    }

    public static AppWidgetProviderInfo bindProvider(int appWidgetId, String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.providerInfo = new ActivityInfo();
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.minWidth = 100;
        info.minHeight = 200;
        info.configure = configure;
        shadowOf(AppWidgetManager.getInstance(context())).addBoundWidget(appWidgetId, info);
        return info;
    }

    public static void storeSlot(int spot, int appWidgetId, String name) {
        bindProvider(appWidgetId, name, null);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        prefs().edit().putString("widget_intent" + spot, picked.toUri(0))
                .putString("widget_name" + spot, name).commit();
    }

    /** Asserts that the intent is for the given component. */
    public static void assertFor(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    /** The events that reached the analytics stand-in, each as "name Bundle[...]". */
    public static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** The text of the snackbar now shown in the activity, or null. */
    public static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
