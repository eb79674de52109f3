/*
 * Lets the user pick three colours (shadow, bar and move box), each stored as an ARGB int under
 * its own key in the "fw" preferences and shown as the background of its button. Tapping a button
 * opens a ChromaDialog seeded with that colour, and a chosen colour is written back before the
 * button is rebuilt. Menu items restore each colour to the same default used when no value is
 * stored, and the home item closes the screen.
 */
package com.sollemex.floatwidget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sollemex.floatwidget.R;
import com.pavelsikun.vintagechroma.ChromaDialog;
import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.OnColorSelectedListener;
import com.pavelsikun.vintagechroma.colormode.ColorMode;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private Button shadowButton, barButton, boxButton;

    /**
     * Starts this screen from the given activity; no extras are passed.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Same "fw" preferences file that StartActivity and WidgetOptionsFragment open.
        prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);

        shadowButton = findViewById(R.id.button_shadow);
        barButton = findViewById(R.id.button_move_bar);
        boxButton = findViewById(R.id.button_move_box);

        // These defaults must match the reset values in onOptionsItemSelected, because a reset
        // writes those values back explicitly.
        initColorButton(shadowButton, "color_shadow", 0x26000000);
        initColorButton(barButton, "color_bar", 0x2600E700);
        initColorButton(boxButton, "color_move", 0x77770000);
    }

    /**
     * Paints the button with the stored colour, or with the default when the key is absent, and
     * attaches a listener that captures that colour. Calling it again replaces the listener, which
     * is how saveColor keeps the dialog's starting colour current.
     */
    private void initColorButton(final Button button, final String key, int defaultColor) {
        final int savedColor = prefs.getInt(key, defaultColor);
        button.setBackgroundColor(savedColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChromaDialog.Builder builder = new ChromaDialog.Builder();
                builder.initialColor = savedColor;
                builder.colorMode = ColorMode.ARGB;
                builder.indicatorMode = IndicatorMode.DECIMAL;
                builder.onColorSelected = new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int newColor) {
                        saveColor(button, key, newColor);
                    }
                };
                // The dialog is built from the builder's fields, and the listener is set directly
                // on the dialog, so the builder only carries values here.
                ChromaDialog dialog = ChromaDialog.newInstance(builder.initialColor, builder.colorMode, builder.indicatorMode);
                dialog.listener = builder.onColorSelected;
                dialog.show(SettingsActivity.this.getSupportFragmentManager(), "ChromaDialog");
            }
        });
    }

    /**
     * Stores the colour with apply() and then re-runs initColorButton with the new value, so both
     * the background and the captured initial colour change. apply() updates the in-memory
     * preferences at once, so the getInt inside returns this colour.
     */
    final void saveColor(Button button, String key, int color) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, color);
        e.apply();
        initColorButton(button, key, color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // color stays 0 for the home item or any other unmatched item, and the check below uses
        // that to skip saving.
        int color = 0;
        Button button = null;
        String key = null;
        int id = item.getItemId();

        if (id == R.id.reset_shadow) {
            button = shadowButton;
            color = 0x26000000;
            key = "color_shadow";
        } else if (id == R.id.reset_bar) {
            button = barButton;
            color = 0x2600E700;
            key = "color_bar";
        } else if (id == R.id.reset_box) {
            button = boxButton;
            color = 0x77770000;
            key = "color_move";
        } else if (id == android.R.id.home) {
            finish();
        }
        // All three reset colours are positive ints, because alpha bytes 0x26 and 0x77 leave the
        // sign bit clear. So this is true exactly when a reset item matched.
        if (color > 0) {
            saveColor(button, key, color);
        }

        return super.onOptionsItemSelected(item);
    }
}
