/*
 * Loads one spot's stored settings from the "fw" preferences once, in the constructor, and
 * resolves that spot's app widget provider on request. The fields are copies, so preference
 * changes made later show up only in a new instance.
 */
package com.sollemex.floatwidget.widgetdata;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.net.URISyntaxException;

// holds the stored settings of the widget selected for a given spot
public final class WidgetSlot {
    public int spot;
    public Context context;
    public double resizedWidth;
    public double adjustedHeight;
    public int posX;
    public int posY;
    public int appWidgetId;
    String widgetName;
    String widgetIntent;
    int widgetHeight;
    int widgetWidth;
    int alpha;

    public WidgetSlot(Context context, int spot) {
        this.context = context;
        this.spot = spot;

        SharedPreferences prefs = context.getSharedPreferences("fw", Context.MODE_PRIVATE);

        widgetIntent = prefs.getString("widget_intent" + spot, "null");
        widgetName = prefs.getString("widget_name" + spot, "null");

        int dmDpi = prefs.getInt("dmDpi", 120);
        // Height is reduced by dmDpi/15; with the default 120 and no stored size this gives 120 -
        // 8 = 112.
        adjustedHeight = prefs.getInt("resizedH" + spot, dmDpi) - (dmDpi / 15);
        resizedWidth = prefs.getInt("resizedW" + spot, dmDpi);

        widgetHeight = prefs.getInt("widgetH" + spot, 1);
        widgetWidth = prefs.getInt("widgetW" + spot, 1);
        // The position defaults here are 1, while the service's placeWidget uses 0.
        posX = prefs.getInt("x" + spot, 1);
        posY = prefs.getInt("y" + spot, 1);

        alpha = prefs.getInt("widget_alpha" + spot, 90);
    }

    /**
     * Parses the stored intent URI and stores its app widget id in appWidgetId, -1 when the extra
     * is absent. A parse failure shows a toast and returns null, leaving appWidgetId unchanged.
     * getAppWidgetInfo can also return null for an id with no bound widget.
     */
    public AppWidgetProviderInfo getProviderInfo() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        Intent intent;
        try { intent = Intent.parseUri(widgetIntent, 0); } catch (URISyntaxException e) {
            if (context != null) Toast.makeText(context, "Error loading widget", Toast.LENGTH_LONG).show();
            return null;
        }

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        return appWidgetManager.getAppWidgetInfo(appWidgetId);
    }
}
