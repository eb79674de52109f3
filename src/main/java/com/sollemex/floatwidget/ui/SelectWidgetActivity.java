package com.sollemex.floatwidget.ui;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.analytics.AnalyticsEvents;
import com.sollemex.floatwidget.analytics.BaseActivity;

/**
 * Initiates widget picker when that slot is selected and then creates an instance of
 * the appwidget. Resulting app Widget data is then stored in preferences for that slot.
 */
public class SelectWidgetActivity extends BaseActivity {
    AppWidgetManager widgetManager;
    AppWidgetHost widgetHost;
    SharedPreferences prefs;
    int spotIndex;
    int appWidgetId;

    private int configureRequestCode = 917;

    public static void start(Activity activity, int spot) {
        Intent startIntent = new Intent(activity, SelectWidgetActivity.class);
        startIntent.putExtra("spot", spot);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // 212 is the code MainActivity.onActivityResult matches to reload the tab names.
        activity.startActivityForResult(startIntent, 212);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            widgetManager = AppWidgetManager.getInstance(this);
            widgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
            spotIndex = getIntent().getIntExtra("spot", 0);

            appWidgetId = widgetHost.allocateAppWidgetId();

            // Launch appwidget picker activity so the user can choose which widget they want for this tab
            Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Reuses 212 for this activity's own picker request; it is separate from the caller's
            // request.
            startActivityForResult(pickIntent, 212);

        } catch (Exception e) {
            Toast.makeText(this, "Unable to load widget picker...", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == 212) {
                    // If the extra is missing, -1 is used. Any exception from here on ends with
                    // the error toast.
                    int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                    AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);

                    // Launch the widget configure activity if necessary
                    if (appWidgetInfo.configure != null) {
                        Intent launchIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        launchIntent.setComponent(appWidgetInfo.configure);
                        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                        startActivityForResult(launchIntent, configureRequestCode);
                    } else {
                        storeWidget(data);
                    }
                } else if (requestCode == configureRequestCode) {
                    storeWidget(data);
                }
            } else if ((resultCode == RESULT_CANCELED) || (data == null)) {
                // No widget was chosen, so the id allocated for the picker is released.
                widgetHost.deleteAppWidgetId(appWidgetId);
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error loading widget", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Derives the slot size from the widget's minimum dimensions, stores widget data in
     * preferences and returns the slot to the caller.
     */
    private void storeWidget(Intent data) {
        prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);

        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);

        int h = appWidgetInfo.minHeight;
        int w = appWidgetInfo.minWidth;
        String label;
        // loadLabel exists from API 21; older versions read the label field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label = appWidgetInfo.loadLabel(getPackageManager());
        } else {
            label = appWidgetInfo.label;
        }

        // Rounds each minimum size up to 1 to 5 cells of cellSize pixels. m++ compares against 1 to
        // 4 cells, and anything larger becomes 5. For example, with cellSize 240, 300 px gives 2.
        // The default is 120 if MainActivity never stored a value.
        int cellSize = prefs.getInt("dmDpi", 120);
        int m = 1;

        if (h < (cellSize * m++)) {
            h = 1;
        } else if (h < (cellSize * m++)) {
            h = 2;
        } else if (h < (cellSize * m++)) {
            h = 3;
        } else if (h < (cellSize * m++)) {
            h = 4;
        } else {
            h = 5;
        }

        m = 1;
        if (w < (cellSize * m++)) {
            w = 1;
        } else if (w < (cellSize * m++)) {
            w = 2;
        } else if (w < (cellSize * m++)) {
            w = 3;
        } else if (w < (cellSize * m++)) {
            w = 4;
        } else {
            w = 5;
        }

        AnalyticsEvents.logWidgetSelected(getAnalytics(), label);

        SharedPreferences.Editor edit = prefs.edit();
        // The whole result intent is stored. Its presence is what MainActivity treats as a
        // configured slot.
        edit.putString("widget_intent" + spotIndex, data.toUri(0));
        edit.putString("widget_name" + spotIndex, label);
        edit.putInt("widgetW" + spotIndex, w);
        edit.putInt("widgetH" + spotIndex, h);
        // Height gets an extra cellSize/15. For example, with cellSize 240, 2 cells become 496 px
        // high but 480 px wide.
        edit.putInt("resizedH" + spotIndex, (h * cellSize) + (cellSize / 15));
        edit.putInt("resizedW" + spotIndex, w * cellSize);
        // Each new selection resets the slot's alpha to 90.
        edit.putInt("widget_alpha" + spotIndex, 90);
        edit.apply();

        Intent result = new Intent();
        result.putExtra("spot", spotIndex);
        setResult(RESULT_OK, result);
        finish();
    }
}
