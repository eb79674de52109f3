/*
 * Checks the routing done when StartActivity is created. A launcher start counts the startup and
 * opens the main screen. The setStartUp preference sends a stored slot straight to the floating
 * service or to the move screen, and an unknown slot falls back to the main screen. The quit extra
 * only closes. Each test reads the started intents from the activity's shadow and the counters
 * from the shared preferences.
 */
package com.sollemex.floatwidget.ui;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.service.FloatingWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** The launcher's start: the startup is counted and the main screen opens on slot 0. */
    @Test
    public void launcherStartOpensMainScreen() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Only create() is run, which is enough for the next activity to be started.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).create().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertFor(MainActivity.class, next);
        // Robolectric gives each test fresh preferences, so one launch makes the count 1.
        assertEquals(1, prefs().getInt("totalStartUp", 0));

        // MainActivity is built from the very intent StartActivity sent, and its pager opens on
        // the first of its 5 pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
    }

    private static StartActivity startWith(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).create().get();
    }

    @Test
    public void storedStartUpStartsTheServiceOrTheMoveScreenForAConfiguredSlot() {
        storeSlot(3, 5, "Clock");
        // Mode 1 starts the floating service for the slot and closes the start screen.
        prefs().edit().putInt("setStartUp", 1).commit();
        StartActivity start = startWith(new Intent(context(), StartActivity.class).putExtra("spot", 3));
        Intent service = shadowOf(start).getNextStartedService();
        assertFor(FloatingWidgetService.class, service);
        assertEquals(3, service.getIntExtra("spot", -1));
        assertTrue(start.isFinishing());

        prefs().edit().putInt("setStartUp", 2).commit();
        start = startWith(new Intent(context(), StartActivity.class).putExtra("spot", 3));
        Intent move = shadowOf(start).getNextStartedActivity();
        assertFor(MoveActivity.class, move);
        // Mode 2 opens the move screen, flagged so that it returns to the service rather than the
        // main screen.
        assertTrue(move.getBooleanExtra("returnToService", false));

        // an empty slot falls back to the main screen
        start = startWith(new Intent(context(), StartActivity.class).putExtra("spot", 4));
        assertFor(MainActivity.class, shadowOf(start).getNextStartedActivity());
        // setStartUp is still 2 here, yet slot 4 has no stored widget, so only the main screen is
        // started and no service.
        assertNull(shadowOf(start).getNextStartedService());
    }

    @Test
    public void quitOnlyCloses() {
        StartActivity start = startWith(new Intent(context(), StartActivity.class)
                .putExtra("com.sollemex.floatwidget.extraQuit", true));
        assertTrue(start.isFinishing());
        // Nothing is started and totalStartUp stays 0, so the quit path skips the startup count as
        // well.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(shadowOf(start).getNextStartedService());
        assertEquals(0, prefs().getInt("totalStartUp", 0));
    }
}
