/*
 * Drives the settings screen through one colour button. It checks the stored colour and the two
 * default colours, then opens the picker dialog, sets its four channel bars and confirms with OK.
 * Finally it resets the colour from the menu and leaves with the home item. The picker is found as
 * a fragment by its tag, and its SeekBars are collected from the dialog's view tree.
 */
package com.sollemex.floatwidget.ui;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.pavelsikun.vintagechroma.ChromaDialog;
import com.sollemex.floatwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static int color(View button) {
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    /**
     * Walks the tree depth first in child order, so the bars come out in the order the dialog
     * added them.
     */
    private static void collectSeekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSeekBars(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void colourIsChosenInThePickerStoredAndReset() {
        prefs().edit().putInt("color_bar", 0x10203040).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button bar = settings.findViewById(R.id.button_move_bar);
        assertEquals(0x10203040, color(bar));
        // Only color_bar was stored, so these two buttons show their own default colours.
        assertEquals(0x26000000, color(settings.findViewById(R.id.button_shadow)));
        assertEquals(0x77770000, color(settings.findViewById(R.id.button_move_box)));

        bar.performClick();
        // Idling the main looper lets the dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ChromaDialog picker = (ChromaDialog) settings.getSupportFragmentManager().findFragmentByTag("ChromaDialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<SeekBar> channels = new ArrayList<>();
        collectSeekBars(dialog.getWindow().getDecorView(), channels);
        assertEquals(4, channels.size());
        // Index 2 is the third bar; (0x10203040 >>> 8) & 0xFF gives 0x30, so the picker opened on
        // the button's current colour.
        assertEquals(0x30, channels.get(2).getProgress());
        int[] argb = {0xFF, 0x11, 0x22, 0x33};
        for (int i = 0; i < 4; i++) channels.get(i).setProgress(argb[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK composes 0xFF, 0x11, 0x22 and 0x33 into one ARGB int, which is both stored and
        // painted on the button.
        assertEquals(0xFF112233, prefs().getInt("color_bar", 0));
        assertEquals(0xFF112233, color(bar));

        shadowOf(settings).clickMenuItem(R.id.reset_bar);
        assertEquals(0x2600E700, prefs().getInt("color_bar", 0));
        assertEquals(0x2600E700, color(bar));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
