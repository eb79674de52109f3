/*
 * Serves both sides of a launcher shortcut. When the launcher asks to create one, a dialog lists
 * the five stored profiles plus a stop entry, and the chosen index goes back as a shortcut Intent
 * pointing to this same activity with the matching icon. When such a shortcut is opened, the index
 * picks the path: 5 stops the service, an unconfigured profile opens MainActivity with a notice,
 * and a configured one starts FloatingWidgetService for that slot. Any running widget service is
 * stopped first on every creation.
 */
package com.sollemex.floatwidget.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.analytics.BaseActivity;
import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.service.ServiceFinishActivity;

public class LauncherShortcutsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Done before either path, so a shortcut always restarts the service for the new profile
        // rather than adding to a running one.
        stopService(new Intent(this, FloatingWidgetService.class));
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        final SharedPreferences prefSpot = getSharedPreferences("fw", Context.MODE_PRIVATE);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {

            final CharSequence[] widgets = {"#1) " + prefSpot.getString("widget_name" + 0, "N/A"), "#2) " + prefSpot.getString("widget_name" + 1, "N/A"), "#3) " + prefSpot.getString("widget_name" + 2, "N/A"), "#4) " + prefSpot.getString("widget_name" + 3, "N/A"), "#5) " + prefSpot.getString("widget_name" + 4, "N/A"), "Stop Service Shortcut"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Floating Widget Profile");
            builder.setItems(widgets, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.setClassName(LauncherShortcutsActivity.this, LauncherShortcutsActivity.this.getClass().getName());
                    // The list position 0 to 5 is stored as is; 0 to 4 equal the preference slot
                    // suffixes and 5 is the stop entry.
                    shortcutIntent.putExtra("shortcuttab", item);

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Floating Widget");

                    final Intent.ShortcutIconResource shortcutIcon;
                    // Six icons line up with the six list entries, so item indexes the icon
                    // directly, e.g. item 5 gets black.
                    final int[] icons = {R.mipmap.blue, R.mipmap.green, R.mipmap.purple, R.mipmap.red, R.mipmap.yellow, R.mipmap.black};
                    shortcutIcon = Intent.ShortcutIconResource.fromContext(

                            LauncherShortcutsActivity.this, icons[item]);

                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);

                    LauncherShortcutsActivity.this.setResult(RESULT_OK, intent);

                    finish();
                }
            });
            // Dismissed with no choice, the launcher gets no shortcut and nothing stays open.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // A launch without the extra falls back to slot 1, the profile listed as #2.
            final int tabspot = intent.getIntExtra("shortcuttab", 1);

            // The literal string "null" is the default, so it marks a slot with no stored widget.
            String wIntent = prefSpot.getString("widget_intent" + tabspot, "null");
            String wName = prefSpot.getString("widget_name" + tabspot, "null");
            // index 5 is the "Stop Service Shortcut" entry
            if (tabspot == 5) {
                Toast.makeText(this, R.string.stopshortcut, Toast.LENGTH_SHORT).show();
                ServiceFinishActivity.startNewTask(this);
            }
            else if(wIntent.equals("null")||wName.equals("null")) {
                Toast.makeText(this, R.string.nowidgetservice, Toast.LENGTH_SHORT).show();
                MainActivity.start(this,tabspot,true);
            }
            else  {
                Intent serviceIntent = new Intent(this, FloatingWidgetService.class);
                serviceIntent.putExtra("spot",tabspot);

                startService(serviceIntent);
            }
            // This path shows no UI, so the activity closes in every branch once the service or
            // activity has been started.
            finish();


        }
    }

}
