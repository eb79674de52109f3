/*
 * Checks the launcher-shortcut activity in its two roles. Opened with ACTION_CREATE_SHORTCUT, it
 * lists the five slots and a stop entry in a dialog and returns a shortcut for the chosen item
 * that points back at itself. Opened with ACTION_MAIN and a "shortcuttab" extra, it stops the
 * service and then acts on that tab: it starts a filled slot, opens MainActivity on an empty one,
 * or runs the stop shortcut.
 */
package com.sollemex.floatwidget.ui;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.service.ServiceFinishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutsActivityTest {

    @Test
    public void createShortcutReturnsTheChosenSlotsShortcut() {
        storeSlot(0, 5, "Clock");
        LauncherShortcutsActivity activity = Robolectric.buildActivity(LauncherShortcutsActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Slots are listed one-based with their stored names or N/A, and the stop entry follows at
        // index 5.
        assertEquals("[#1) Clock, #2) N/A, #3) N/A, #4) N/A, #5) N/A, Stop Service Shortcut]",
                Arrays.toString(shadowOf(dialog).getItems()));
        // Item 2 is the third slot; its index becomes the shortcut's "shortcuttab" extra.
        shadowOf(dialog).clickOnItem(2);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(2, shortcut.getIntExtra("shortcuttab", -1));
        assertFor(LauncherShortcutsActivity.class, shortcut);
        assertEquals("Floating Widget", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.sollemex.floatwidget:mipmap/purple", icon.resourceName);
    }

    private static String launch(int tab) {
        Robolectric.buildActivity(LauncherShortcutsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("shortcuttab", tab)).create();
        // Every launch stops the service first, whatever the tab.
        ShadowApplication app = app();
        assertFor(FloatingWidgetService.class, app.getNextStoppedService());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launchedShortcutStopsThenStartsTheSlotOpensTheMainScreenOrStops() {
        storeSlot(1, 5, "Clock");
        ShadowApplication app = app();
        launch(1);
        // Tab 1 holds Clock, so the service is started for spot 1.
        assertEquals(1, app.getNextStartedService().getIntExtra("spot", -1));

        // Tab 3 is empty: a toast explains this and MainActivity opens with spot 3.
        assertEquals(context().getString(R.string.nowidgetservice), launch(3));
        Intent main = app.getNextStartedActivity();
        assertFor(MainActivity.class, main);
        assertEquals(3, main.getIntExtra("spot", -1));

        // Tab 5, the entry after the five slots, is the stop shortcut and opens
        // ServiceFinishActivity.
        assertEquals(context().getString(R.string.stopshortcut), launch(5));
        assertFor(ServiceFinishActivity.class, app.getNextStartedActivity());
    }
}
