/*
 * Drives the floating-widget service under Robolectric and reads back what it leaves in the window
 * manager and the notification manager. Each test stores slots through the shared TestSlots
 * helpers, then starts the service with a slot number and a hide flag. It checks the two windows
 * added for a shown slot, a widget host view followed by its handle, and the ongoing notification
 * posted under id 42. Notification actions are followed through StartActivity or
 * ServiceFinishActivity, as a tap would follow them, and their results go back into the same
 * service controller, so the order of start commands within a test matters.
 */
package com.sollemex.floatwidget.service;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.ui.MainActivity;
import com.sollemex.floatwidget.ui.MoveActivity;
import com.sollemex.floatwidget.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Robolectric's default screen is 320 x 470 px at 160 dpi; dmDpi stays at its default 120. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetServiceTest {

    /**
     * The slot goes in as "spot" and the hide flag as "varHide"; startCommand(0, 1) delivers the
     * intent as start 1 with no flags, after create() has run.
     */
    private static ServiceController<FloatingWidgetService> start(int spot, boolean hide) {
        Intent intent = new Intent(context(), FloatingWidgetService.class).putExtra("spot", spot).putExtra("varHide", hide);
        return Robolectric.buildService(FloatingWidgetService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Lists the views the service added to the window manager in the order they were added, so for
     * one shown slot index 0 is the widget and index 1 is its handle.
     */
    private static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * Returns null once the service has cancelled notification 42, which the stop checks rely on.
     */
    private static Notification notification() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }

    /**
     * Joins the action titles in order, each followed by a semicolon, so "Move/Resize;Hide;Quit;"
     * means three actions with Hide at index 1.
     */
    private static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(action.title).append(';');
        }
        return titles.toString();
    }

    /** Follows a notification intent: its activity runs, and what it starts reaches the service. */
    private static Intent follow(android.app.PendingIntent pendingIntent) {
        // The saved intent targets StartActivity; creating that activity forwards the request, and
        // the service start it makes is returned so the caller can deliver it to the running
        // service.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        Robolectric.buildActivity(StartActivity.class, intent).create();
        return app().getNextStartedService();
    }

    @Test
    public void showsTheSlotWithItsHandleAndNotification() {
        // Slot 2 holds app-widget id 5; the stored size, position, alpha and the two shared
        // colours are what the windows below must show.
        storeSlot(2, 5, "Clock");
        prefs().edit().putInt("x2", 30).putInt("y2", 40).putInt("resizedW2", 200).putInt("resizedH2", 100)
                .putInt("widget_alpha2", 40).putInt("color_shadow", 0x11223344).putInt("color_bar", 0x55667788).commit();
        start(2, false);

        List<View> windows = windows();
        assertEquals(2, windows.size());
        AppWidgetHostView widget = (AppWidgetHostView) windows.get(0);
        assertEquals(5, widget.getAppWidgetId());
        WindowManager.LayoutParams widgetParams = params(widget);
        // The widget window takes the stored resized size of 200 by 100 and the stored position,
        // not the provider's minimum of 100 by 200.
        assertEquals(200, widgetParams.width);
        assertEquals(100, widgetParams.height);
        assertEquals(30, widgetParams.x);
        assertEquals(40, widgetParams.y);
        // A stored alpha of 40 is expected to give a window alpha of 0.5.
        assertEquals(0.5f, widgetParams.alpha, 0.001f);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, widgetParams.type);
        assertEquals(0x11223344, ((ColorDrawable) widget.getBackground()).getColor());

        // The handle matches the widget's width of 200, has a fixed height of 24 px and is painted
        // with the stored bar colour.
        View handle = windows.get(1);
        assertEquals(200, params(handle).width);
        assertEquals(24, params(handle).height);
        assertEquals(0x55667788, ((ColorDrawable) handle.getBackground()).getColor());

        Notification notification = notification();
        assertEquals("FW7", notification.getChannelId());
        // The notification title is the slot's stored name, on channel "FW7", and the ongoing flag
        // keeps it from being swiped away.
        assertEquals("Clock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Move/Resize;Hide;Quit;", actions(notification));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void multiModeShowsOnlyFlaggedSlots() {
        // Slot 0 is filled but not flagged for multi mode, so only slot 3 may show.
        storeSlot(0, 5, "Clock");
        storeSlot(3, 6, "Weather");
        prefs().edit().putBoolean("multi3", true).commit();
        // started again while showing, each flagged slot still shows once
        start(-99, false).startCommand(0, 2);

        // A spot of -99 selects multi mode; the second start command must not add another pair of
        // windows, so exactly two remain.
        List<View> windows = windows();
        assertEquals(2, windows.size());
        assertEquals(6, ((AppWidgetHostView) windows.get(0)).getAppWidgetId());
        // The handle carries its slot number as its tag, 3 here.
        assertEquals(3, windows.get(1).getTag());
        assertEquals("Multiple Widgets", notification().extras.getString(Notification.EXTRA_TITLE));
        // In multi mode the first action is Reconfigure instead of Move/Resize, and the title no
        // longer names a single widget.
        assertEquals("Reconfigure;Hide;Quit;", actions(notification()));
    }

    @Test
    public void nonClickableSlotGetsATransparentFullSizeHandleWithoutLongPress() {
        storeSlot(1, 5, "Clock");
        // With clicks turned off for slot 1, the handle takes the widget's full 200 by 150 size
        // and a colour of 0.
        prefs().edit().putBoolean("widget_clickable1", false).putInt("resizedW1", 200).putInt("resizedH1", 150).commit();
        start(1, false);

        View handle = windows().get(1);
        assertEquals(200, params(handle).width);
        assertEquals(150, params(handle).height);
        assertEquals(0, ((ColorDrawable) handle.getBackground()).getColor());
        // performLongClick returning false means no long-click listener consumed the press, and no
        // activity is started from it.
        assertFalse(handle.performLongClick());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void longPressOnTheHandleOpensTheMoveScreenAndStops() {
        storeSlot(1, 5, "Clock");
        ServiceController<FloatingWidgetService> controller = start(1, false);
        // Window 1 is the handle; its long press opens MoveActivity for slot 1 with
        // returnToService set, shows the drag hint and has the service stop itself.
        windows().get(1).performLongClick();

        Intent move = app().getNextStartedActivity();
        assertFor(MoveActivity.class, move);
        assertEquals(1, move.getIntExtra("spot", -1));
        assertTrue(move.getBooleanExtra("returnToService", false));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(context().getString(R.string.drag), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizeAndPositionAreClampedAgainOnRotationAndStopRemovesAll() {
        storeSlot(0, 5, "Clock");
        // Every stored value lies off the 320 x 470 screen or below the minimum width, so the
        // first layout exercises each clamping rule.
        prefs().edit().putInt("x0", 300).putInt("y0", 900).putInt("resizedW0", 50).putInt("resizedH0", 600).commit();
        ServiceController<FloatingWidgetService> controller = start(0, false);
        View before = windows().get(0);
        // x steps back to 320 - 50 before the width rises to 80; the height over the screen becomes
        // 470 - 15 after y has stepped back below zero and been reset to 0.
        assertEquals(80, params(before).width);
        assertEquals(455, params(before).height);
        assertEquals(270, params(before).x);
        assertEquals(0, params(before).y);

        // Landscape swaps the screen to 470 x 320; the service removes and re-adds its windows,
        // which is why a new widget view appears.
        RuntimeEnvironment.setQualifiers("+land");
        controller.get().onConfigurationChanged(context().getResources().getConfiguration());
        List<View> windows = windows();
        assertEquals(2, windows.size());
        assertNotSame(before, windows.get(0));
        // The stored x of 300 now fits beside the 80 px width (300 + 80 = 380, inside 470) and
        // stays, while the height is clamped again to 320 - 15 = 305.
        assertEquals(300, params(windows.get(0)).x);
        assertEquals(305, params(windows.get(0)).height);

        // Destroying the service removes every window and cancels the notification.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertNull(notification());

        // restarted by the system with no intent, then rotated
        FloatingWidgetService restarted = Robolectric.buildService(FloatingWidgetService.class).create().get();
        // A system restart passes a null intent, and the rotation here passes a null
        // configuration; both calls must return without throwing for the test to pass.
        restarted.onStartCommand(null, 0, 1);
        restarted.onConfigurationChanged(null);
    }

    @Test
    public void notificationHideShowQuitAndOpen() {
        storeSlot(0, 5, "Clock");
        ServiceController<FloatingWidgetService> controller = start(0, false);
        Notification notification = notification();

        // Action 1 is Hide; following it yields a service intent with varHide set, which the same
        // service instance then receives as start 2.
        Intent hide = follow(notification.actions[1].actionIntent);
        assertTrue(hide.getBooleanExtra("varHide", false));
        controller.withIntent(hide).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        // Once hidden, no windows remain and the second action turns into Show.
        assertEquals("Move/Resize;Show;Quit;", actions(notification()));

        Intent show = follow(notification().actions[1].actionIntent);
        // Show, delivered as start 3, brings back both the widget and its handle.
        controller.withIntent(show).startCommand(0, 3);
        assertEquals(2, windows().size());

        // Action 0 points straight at MoveActivity, without passing through StartActivity.
        Intent move = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertFor(MoveActivity.class, move);

        // Tapping the notification body goes through StartActivity, which opens MainActivity.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, open).create().get();
        assertFor(MainActivity.class, shadowOf(start).getNextStartedActivity());

        // Quit goes through ServiceFinishActivity, which stops the service.
        Intent quit = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
        Robolectric.buildActivity(ServiceFinishActivity.class, quit).create();
        Intent stopped = app().getNextStoppedService();
        assertFor(FloatingWidgetService.class, stopped);
    }

    @Test
    public void hiddenStartShowsNoWindowsAndOffersShow() {
        storeSlot(0, 5, "Clock");
        // Started hidden, the service adds no windows but still posts its notification with a Show
        // action; destroying it cancels that notification.
        ServiceController<FloatingWidgetService> controller = start(0, true);
        assertTrue(windows().isEmpty());
        assertEquals("Move/Resize;Show;Quit;", actions(notification()));
        controller.destroy();
        assertNull(notification());
    }
}
