/*
 * Routes an incoming intent to the floating-widget service, the move screen or the main screen,
 * then closes itself without showing its own UI. Boolean extras pick the path in a fixed
 * precedence: a Tasker request, then quit, then normal startup, then return-to-widget, with the
 * main screen as the fallback. The spot index and hide flag taken from the intent are kept in
 * fields so the three helper methods can pass them on, and each helper also calls finish().
 */
package com.sollemex.floatwidget.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.sollemex.floatwidget.analytics.BaseActivity;
import com.sollemex.floatwidget.service.FloatingWidgetService;

public class StartActivity extends BaseActivity {

    SharedPreferences prefs;
    private int spot;
    private boolean hide;
    private boolean multi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean quit = intent.getBooleanExtra("com.sollemex.floatwidget.extraQuit", false);
        // extraStart defaults to true, so the return-to-widget branch is reached only when a
        // caller sets it to false explicitly.
        boolean startup = intent.getBooleanExtra("com.sollemex.floatwidget.extraStart", true);
        boolean returnToWidget = intent.getBooleanExtra("com.sollemex.floatwidget.extraReturn", false);
        hide = intent.getBooleanExtra("com.sollemex.floatwidget.extraHide", false);
        boolean tasker = intent.getBooleanExtra("com.sollemex.floatwidget.extraTasker", false);
        multi = intent.getBooleanExtra("com.sollemex.floatwidget.extraMulti", false);
        // Spot to act on, 0 when absent; the Tasker branch replaces it.
        spot = intent.getIntExtra("spot", 0);

        // Describes each extra; the result is discarded
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                for (String key : bundle.keySet())
                    new StringBuilder().append("[").append(key).append("=").append(bundle.get(key)).append("]").toString();
        }

        if (tasker) {
            // On Android 6.0 and later without overlay permission, the service is not started and
            // the main screen opens instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                openMainActivity();
            } else {
                // tabspot arrives as a 1-based number string, so "3" becomes spot 2.
                spot = Integer.parseInt(intent.getStringExtra("tabspot")) - 1;
                // Count how many widget spots were requested
                int requestedSpots = 0;
                if (intent.getBooleanExtra("multi1", false))
                    requestedSpots++;
                if (intent.getBooleanExtra("multi2", false))
                    requestedSpots++;
                if (intent.getBooleanExtra("multi3", false))
                    requestedSpots++;
                if (intent.getBooleanExtra("multi4", false))
                    requestedSpots++;
                if (intent.getBooleanExtra("multi5", false))
                    requestedSpots++;

                // Exactly one set flag starts the service for the tabspot spot, whichever flag it
                // was. Several set flags use the launch without a spot, and none just closes this
                // activity.
                if (requestedSpots == 1)
                    startWidgetService();
                else if (requestedSpots > 1)
                    startMultiWidgetService();
                else
                    finish();
            }
            // Returning here skips the trailing finish() at the end of onCreate.
            return;
        } else if (quit) {
            finish();
            return;
        } else if (startup) {
            prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);
            // setStartUp picks the startup action: 1 shows the widget, 2 opens the move screen,
            // and any other value opens the main screen.
            int startUp = prefs.getInt("setStartUp", 0);

            int totalStartUp = prefs.getInt("totalStartUp", 0);
            SharedPreferences.Editor e = prefs.edit();
            // Counts every normal launch, including those that end on the main screen.
            e.putInt("totalStartUp", totalStartUp + 1);
            e.apply();

            String intenttag = prefs.getString("widget_intent" + spot, "null");
            String widgettag = prefs.getString("widget_name" + spot, "null");

            // A spot with no stored widget intent or name has nothing to show, so it is forced to
            // the main-screen case. "null" here is the literal string default, not a Java null.
            if (intenttag.equals("null") || widgettag.equals("null")) {
                startUp = 3;
            }

            switch (startUp) {
                case 1:
                    startWidgetService();
                    break;
                case 2:
                    MoveActivity.launch(this, spot, false, true);
                    finish();
                    break;
                default:
                    this.openMainActivity();
                    break;
            }
        } else if (returnToWidget) {
            prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // The hide flag is persisted as varHide before the service starts, in addition to
            // being passed to it.
            e.putBoolean("varHide", hide);
            e.apply();
            if (multi)
                startMultiWidgetService();
            else
                startWidgetService();

        } else {
            openMainActivity();
        }
        finish();
    }

    /**
     * Shows the widget of the single spot held in spot, passing the hide flag.
     */
    private void startWidgetService() {
        FloatingWidgetService.launchForSpot(this, spot, hide);
        finish();
    }

    /**
     * Starts the service without a spot. This path is used when several Tasker flags are set or
     * when the multi extra asks for a return.
     */
    private void startMultiWidgetService() {
        FloatingWidgetService.launch(this, hide);
        finish();
    }

    private void openMainActivity() {
        // Passes the current spot on to the main screen.
        MainActivity.start(this, spot, true);
        finish();
    }
}
