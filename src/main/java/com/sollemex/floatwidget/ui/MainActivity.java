/*
 * Hosts the five widget-slot tabs and the button that starts the floating widget service. onCreate
 * loads slot titles from the "fw" preferences, builds the pager with one WidgetOptionsFragment per
 * slot, stores a density value that SelectWidgetActivity later reads as its cell size, and may
 * show a rating prompt. The menu's multi and hide toggles are saved to the same preferences and
 * decide both the button icon and how the service is launched. A button tap checks the overlay
 * permission on API 23 and up, then startWidgetService checks the current slot and launches the
 * service. onActivityResult resumes after the permission screen or after a widget is picked.
 */
package com.sollemex.floatwidget.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.analytics.AnalyticsEvents;
import com.sollemex.floatwidget.analytics.BaseActivity;
import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.service.ServiceFinishActivity;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    /**
     * Handle to the "fw" preferences file, which MoveActivity and SelectWidgetActivity also read
     * and write with the same slot-suffixed keys.
     */
    SharedPreferences prefs;

    /**
     * Tab titles indexed by slot 0 to 4, read by TabAdapter.getPageTitle and reloaded in
     * onActivityResult after a widget is picked.
     */
    private ArrayList<String> widgetNames;
    /**
     * Both are null until onCreateOptionsMenu runs, yet updateFabIcon and startWidgetService
     * dereference them, so the menu must be built before either is called.
     */
    private MenuItem hideItem, multiItem;
    private ViewPager viewPager;
    private TabAdapter adapter;
    private FloatingActionButton fab;

    /**
     * The "spot" extra picks the tab that onCreate or onNewIntent selects; passing false for
     * animate suppresses the transition.
     */
    public static void start(Activity activity, int spot, boolean animate) {
        Intent startIntent = new Intent(activity, MainActivity.class);
        startIntent.putExtra("spot", spot);
        if (!animate) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        activity.startActivity(startIntent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Same file name as MoveActivity and SelectWidgetActivity, so slot data written there
        // shows up here.
        prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);

        // Load widget names for the tab titles
        widgetNames = new ArrayList<>(6);
        // Any slot without a saved name gets a placeholder title, so slot 0 shows "(Widget 1)" and
        // slot 4 shows "(Widget 5)".
        for (int i = 0; i < 5; i++) {
            widgetNames.add(i, prefs.getString("widget_name" + i, "(Widget " + (i+1) + ")"));
        }

        ServiceFinishActivity.start(this);

        // Create the adapter that will return a fragment for each widget slot.
        adapter = new TabAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If we're on API 23 or higher
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (!Settings.canDrawOverlays(MainActivity.this))) {
                    // Build.VERSION_CODES.M and higher require draw overlay permission. If app doesn't have it,
                    // prompt user to enable the setting and return after Granting permission.
                    AnalyticsEvents.logFabTap(getAnalytics(), "PermissionSnackbar");

                    Snackbar.make(v, "Floating Widget requires the draw over app system setting.", Snackbar.LENGTH_LONG)
                            .setAction("Enable", new View.OnClickListener() {
                                @TargetApi(23)
                                @Override
                                public void onClick(View v) {
                                    // Opens the system overlay setting for this package; request
                                    // code 87 brings the result back to onActivityResult, which
                                    // checks again and starts the service if the permission was
                                    // granted.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 87);
                                }
                            }).show();
                } else {
                    startWidgetService();
                }
            }
        });
        
        SharedPreferences.Editor edit = prefs.edit();
        
        // Set DPI density guess used to determine widget slot dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the screen density becomes the cell size for SelectWidgetActivity; a 480 dpi screen
        // stores 240, and without this value it falls back to 120.
        edit.putInt("dmDpi", metrics.densityDpi / 2);
        // The startup count is only read here; it decides below whether the rating prompt appears.
        int numStartups = prefs.getInt("totalStartUp", 0);
        edit.apply();

        Intent intent = getIntent();

        // Without a "spot" extra the first slot is shown.
        int startSlot = intent.getIntExtra("spot", 0);
        viewPager.setCurrentItem(startSlot);

        boolean alreadyRated = prefs.getBoolean("rated", false);
        // The prompt appears only while no rating has been recorded and the count is a multiple of
        // 17, such as 0, 17 or 34.
        if (!alreadyRated && numStartups % 17 <= 0) {
            Snackbar.make(fab, "Like Floating Widget?", Snackbar.LENGTH_LONG)
                    .setAction("Yes", new View.OnClickListener() {
                        @TargetApi(23)
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "SnackbarAction");
                            getAnalytics().logEvent("ratings_clicked", bundle);

                            // Opens the app's store listing for this package name.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            startActivity(intent);

                            // Once set, this flag stops the rating prompt in later onCreate calls.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("rated", true);
                            edit.apply();

                            Toast.makeText(MainActivity.this, "Thank you, mind rating it in the Play Store?", Toast.LENGTH_SHORT).show();
                        }
                    }).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        Bundle bundle = new Bundle();
        bundle.putString("screen", "MainActivity");
        // Logs the rotation, then recreate() rebuilds the activity so that onCreate runs again
        // with the new configuration.
        getAnalytics().logEvent("rotation", bundle);

        recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tab_host, menu);

        multiItem = menu.findItem(R.id.action_multi);
        // Restores each toggle from preferences so its checked state survives recreation, and the
        // button icon is then matched to it.
        multiItem.setChecked(prefs.getBoolean("multi_mode", false));
        hideItem = menu.findItem(R.id.action_hide);
        hideItem.setChecked(prefs.getBoolean("hide_mode", false));
        updateFabIcon();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_multi) {
            // Android does not flip checkable menu items by itself, so the state is inverted here,
            // saved, and used to refresh the icon.
            multiItem.setChecked(!multiItem.isChecked());

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("multi_mode", multiItem.isChecked());
            edit.apply();
            updateFabIcon();
        } else if (id == R.id.action_hide) {
            hideItem.setChecked(!hideItem.isChecked());

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("hide_mode", hideItem.isChecked());
            edit.apply();
            updateFabIcon();
        } else if (id == R.id.action_settings) {
            SettingsActivity.launch(this);
        } else if (id == R.id.action_contact) {
            // SENDTO with a bare mailto: URI limits the choice to mail apps, and the
            // resolveActivity check skips the launch when no app can handle it.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Floating Widget Help");

            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(sendIntent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateFabIcon() {
        // Hide takes priority over multi: with both checked, the notification icon is shown.
        boolean multi = multiItem.isChecked(), hide = hideItem.isChecked();

        int icon = multi ? R.drawable.mutli_fab : R.drawable.solo_fab;

        if (hide) {
            icon = R.drawable.ic_notifiction;
        }

        // Context.getDrawable(int) exists only from API 21, so older devices use the deprecated
        // Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fab.setImageDrawable(getDrawable(icon));
        } else {
            //noinspection deprecation
            fab.setImageDrawable(getResources().getDrawable(icon));
        }
    }

    /**
     * Supplies one options fragment per widget slot, titled with the slot's widget name.
     */
    public final class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WidgetOptionsFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Relies on widgetNames holding exactly getCount() entries; a position past its size
            // would throw.
            return widgetNames.get(position);
        }

        @Override
        public int getCount() {
            // One page per widget slot.
            return 5;
        }
    }

    /**
     * Launches the service for the slot on the current tab, or for every multi-enabled slot, then
     * finishes this activity.
     */
    private void startWidgetService() {
        int currentTab = viewPager.getCurrentItem();
        // The string "null" marks a slot with no widget picked; if either key is missing, the user
        // is asked to pick one first, even in multi mode.
        String intentStr = prefs.getString("widget_intent" + currentTab, "null");
        String nameStr = prefs.getString("widget_name" + currentTab, "null");

        if (intentStr.equals("null") || nameStr.equals("null")) {
            AnalyticsEvents.logFabTap(getAnalytics(), "SoloError");
            Snackbar.make(fab, "Please select a widget to continue.", Snackbar.LENGTH_LONG)
                    .show();
        } else if (multiItem.isChecked()) {
            boolean multiSlotSetup = false;

            // Multi mode needs at least one of the five "multi" flags set; the first true flag
            // found ends the scan.
            for (int i = 0; i < 5; i++) {
                if (prefs.getBoolean("multi" + i, false)) {
                    multiSlotSetup = true;
                    break;
                }
            }

            if (multiSlotSetup) {
                AnalyticsEvents.logFabTap(getAnalytics(), "StartMultiService");
                // The hide toggle is passed to the service, and finish() takes this screen away
                // once the service has been launched.
                FloatingWidgetService.launch(this, hideItem.isChecked());
                finish();
            } else {
                AnalyticsEvents.logFabTap(getAnalytics(), "MultiError");
                // Error, can't start multi widget
                Snackbar.make(fab, "Please enable a widget for multi mode to continue.", Snackbar.LENGTH_LONG)
                        .show();
            }
        } else { // Solo mode
            AnalyticsEvents.logFabTap(getAnalytics(), "StartSoloService");
            FloatingWidgetService.launchForSpot(this, currentTab, hideItem.isChecked());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Comes back from the overlay settings screen; if permission is still missing, nothing
        // happens.
        if (requestCode == 87) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Settings.canDrawOverlays(this)) {
                // Start service now that we have permission
                startWidgetService();
            }
        } else if (resultCode == RESULT_OK && requestCode == 212) {
            widgetNames.clear();
            for (int i = 0; i < 5; i++) {
                widgetNames.add(i, prefs.getString("widget_name" + i, "(Widget " + (i+1) + ")"));
            }

            start(this, data.getIntExtra("spot", 0), false);
        } else if ((resultCode == RESULT_CANCELED) || (data == null)) {
            start(this, viewPager.getCurrentItem(), false);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int startSlot = intent.getIntExtra("spot", 0);
        viewPager.setCurrentItem(startSlot);
        // Selects the requested slot and tells the adapter its data changed, so the pager can
        // refresh its tab titles.
        adapter.notifyDataSetChanged();
    }
}
