/*
 * Exercises the main screen: one tab per slot in a ViewPager, each page showing that slot's widget
 * and options, a FAB that starts the service, and menu toggles for multi and hidden modes. Most
 * tests store slots straight into the shared preferences through TestSlots. chooseWidget() instead
 * walks the whole selection flow through SelectWidgetActivity, the system picker and an optional
 * configure activity, feeding each result back by hand. Several steps rely on the screen
 * restarting itself with a "spot" extra, which it then receives through newIntent. setUp marks the
 * app as rated, so the rating snackbar does not replace the snackbars other tests read.
 */
package com.sollemex.floatwidget.ui;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.service.FloatingWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        prefs().edit().putBoolean("rated", true).commit();
    }

    private static ActivityController<MainActivity> open(int spot) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class).putExtra("spot", spot)).setup();
    }

    private static View page(MainActivity main, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so a
        // tab's page can be found by its position.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    private static String tabTitle(MainActivity main, int position) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).getText().toString();
    }

    private static int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    private static void clickFab(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
    }

    @Test
    public void tabsAreTitledBySlotAndFollowTheSpotExtra() {
        storeSlot(1, 3, "Clock");
        ActivityController<MainActivity> controller = open(2);
        MainActivity main = controller.get();

        // The spot extra picks the tab, 2 here; an empty slot is titled "(Widget N)" with N
        // counted from one, a filled one by its stored name.
        assertEquals(2, currentTab(main));
        assertEquals("(Widget 1)", tabTitle(main, 0));
        assertEquals("Clock", tabTitle(main, 1));

        // Delivered to the same activity as a new intent, spot 4 moves the pager to the fifth tab.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("spot", 4));
        assertEquals(4, currentTab(main));
    }

    /** Select button, picker, slot stored, result 212, main screen back on the tab with its new title. */
    private static void chooseWidget(boolean withConfigure) {
        ActivityController<MainActivity> controller = open(1);
        MainActivity main = controller.get();
        // The select button on tab 1 starts SelectWidgetActivity for request code 212.
        page(main, 1).findViewById(R.id.select_button).performClick();
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(212, select.requestCode);

        SelectWidgetActivity picker = Robolectric.buildActivity(SelectWidgetActivity.class, select.intent).create().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // The picker's allocated app-widget id is read from its pick intent and bound here, as the
        // system picker would bind it.
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ComponentName configure = withConfigure ? new ComponentName("com.example.clock", "Configure") : null;
        bindProvider(id, "Clock", configure);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        if (withConfigure) {
            // With a configure activity, nothing is stored until it returns RESULT_OK for the same
            // id.
            assertFalse(prefs().contains("widget_name1"));
            ShadowActivity.IntentForResult config = shadowOf(picker).getNextStartedActivityForResult();
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, config.intent.getAction());
            assertEquals(configure, config.intent.getComponent());
            shadowOf(picker).receiveResult(config.intent, Activity.RESULT_OK, picked);
        }

        assertEquals("Clock", prefs().getString("widget_name1", null));
        // The stored intent's URI form writes the id as an int extra, "i.appWidgetId=<id>;".
        assertTrue(prefs().getString("widget_intent1", "").contains("i.appWidgetId=" + id + ";"));
        // minWidth 100 and minHeight 200 in cells of dmDpi (80 at Robolectric's 160 dpi): 2 by 3.
        assertEquals(2, prefs().getInt("widgetW1", 0));
        assertEquals(3, prefs().getInt("widgetH1", 0));
        // The resized width starts at the 2 cells of 80 px, 160.
        assertEquals(160, prefs().getInt("resizedW1", 0));
        assertEquals(245, prefs().getInt("resizedH1", 0));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Given the picker's result, the main screen restarts itself on slot 1, the tab it was on.
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(1, back.getIntExtra("spot", -1));
        // singleTop: the same screen gets the intent
        controller.newIntent(back);
        assertEquals("Clock", tabTitle(main, 1));
        assertEquals(1, currentTab(main));
        // The analytics event name carries the chosen widget's label.
        assertTrue(analyticsEvents().get(0).startsWith("widget_selected_Clock"));
    }

    @Test
    public void choosingAWidgetStoresTheSlot() {
        chooseWidget(false);
    }

    @Test
    public void choosingAWidgetRunsItsConfigureActivityFirst() {
        chooseWidget(true);
    }

    @Test
    public void cancelledPickerReturnsToTheSameTab() {
        MainActivity main = open(3).get();
        page(main, 3).findViewById(R.id.select_button).performClick();
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        SelectWidgetActivity picker = Robolectric.buildActivity(SelectWidgetActivity.class, select.intent).create().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // A cancelled pick finishes the picker without storing the slot, and the main screen still
        // restarts on tab 3.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(picker.isFinishing());
        assertFalse(prefs().contains("widget_intent3"));
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("spot", -1));
    }

    @Test
    public void slotOptionsShowAndStoreTheSlotSettings() {
        storeSlot(0, 3, "Clock");
        prefs().edit().putInt("resizedW0", 160).putInt("resizedH0", 165).putInt("x0", 5).putInt("y0", 7)
                .putInt("widget_alpha0", 60).commit();
        MainActivity main = open(0).get();
        View page = page(main, 0);

        // The info line joins the name, the size in cells and the stored position; 160 by 165 px
        // shows as 2x2.
        assertEquals("Clock\nSize: 2x2 - X: 5 - Y: 7", ((TextView) page.findViewById(R.id.widget_info)).getText().toString());
        SeekBar alpha = page.findViewById(R.id.alpha_seekbar);
        assertEquals(60, alpha.getProgress());
        alpha.setProgress(40);
        // The alpha is stored when tracking stops, so onStopTrackingTouch is called by hand after
        // setProgress.
        shadowOf(alpha).getOnSeekBarChangeListener().onStopTrackingTouch(alpha);
        assertEquals(40, prefs().getInt("widget_alpha0", 0));

        // The enable switch flags the slot for multi mode, and the click switch turns widget
        // clicks off.
        page.findViewById(R.id.widget_enable_switch).performClick();
        page.findViewById(R.id.widget_click_switch).performClick();
        assertTrue(prefs().getBoolean("multi0", false));
        assertFalse(prefs().getBoolean("widget_clickable0", true));
    }

    @Test
    public void emptySlotDisablesItsControls() {
        // Slot 2 is empty: its info shows the no-widget text, and every control but the select
        // button is disabled.
        View page = page(open(2).get(), 2);

        assertEquals(context().getString(R.string.nowidget), ((TextView) page.findViewById(R.id.widget_info)).getText().toString());
        for (int id : new int[] {R.id.drag_button, R.id.alpha_seekbar, R.id.widget_enable_switch, R.id.widget_click_switch}) {
            assertFalse(page.findViewById(id).isEnabled());
        }
        assertTrue(page.findViewById(R.id.select_button).isEnabled());
    }

    @Test
    public void startWithoutOverlayPermissionOffersEnableThenStarts() {
        storeSlot(0, 3, "Clock");
        MainActivity main = open(0).get();
        // Overlay permission is not granted yet, so the FAB shows the permission snackbar instead
        // of starting the service.
        clickFab(main);

        assertEquals("Floating Widget requires the draw over app system setting.", snackbarText(main));
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The snackbar action opens the overlay settings for request code 87.
        assertEquals(87, settings.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // On return the permission is checked again; now that it is granted, the service starts
        // even though settings returned RESULT_CANCELED.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent service = shadowOf(main).getNextStartedService();
        assertFor(FloatingWidgetService.class, service);
        assertTrue(analyticsEvents().get(0).contains("PermissionSnackbar"));
    }

    @Test
    public void startErrorsForAnEmptySlotOrNoMultiSlot() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = open(0).get();
        // An empty slot shows an error and starts nothing.
        clickFab(main);
        assertEquals("Please select a widget to continue.", snackbarText(main));
        assertNull(shadowOf(main).getNextStartedService());

        storeSlot(0, 3, "Clock");
        // Multi mode with no slot flagged for it shows a different error and leaves the screen
        // open.
        shadowOf(main).clickMenuItem(R.id.action_multi);
        clickFab(main);
        assertEquals("Please enable a widget for multi mode to continue.", snackbarText(main));
        assertNull(shadowOf(main).getNextStartedService());
        assertFalse(main.isFinishing());
    }

    private static int fabIcon(MainActivity main) {
        return shadowOf(((FloatingActionButton) main.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /** The multi and hide menu toggles are stored, restored and shown on the FAB, which follows them. */
    @Test
    public void startLaunchesTheServiceSoloOrMultiAndHidden() {
        ShadowSettings.setCanDrawOverlays(true);
        storeSlot(1, 3, "Clock");
        MainActivity main = open(1).get();
        // Solo mode shows the solo FAB icon, and starting the service finishes the screen.
        assertEquals(R.drawable.solo_fab, fabIcon(main));
        clickFab(main);
        Intent solo = shadowOf(main).getNextStartedService();
        assertEquals(1, solo.getIntExtra("spot", 0));
        assertFalse(solo.getBooleanExtra("varHide", true));
        assertTrue(main.isFinishing());

        // Slot 1 is flagged so that multi mode has a slot to show.
        prefs().edit().putBoolean("multi1", true).commit();
        main = open(1).get();
        // Each menu toggle changes the FAB icon: multi mode gives the multi icon, then the hide
        // toggle switches it to the notification icon.
        shadowOf(main).clickMenuItem(R.id.action_multi);
        assertEquals(R.drawable.mutli_fab, fabIcon(main));
        shadowOf(main).clickMenuItem(R.id.action_hide);
        assertEquals(R.drawable.ic_notifiction, fabIcon(main));
        // A fresh screen restores both toggles from storage.
        main = open(1).get();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_multi).isChecked());
        assertEquals(R.drawable.ic_notifiction, fabIcon(main));
        clickFab(main);
        Intent multi = shadowOf(main).getNextStartedService();
        // The multi start sends spot -99 with varHide set; the analytics log holds one fab event
        // per start, in order.
        assertEquals(-99, multi.getIntExtra("spot", 0));
        assertTrue(multi.getBooleanExtra("varHide", false));
        assertEquals("[fab Bundle[{action=StartSoloService}], fab Bundle[{action=StartMultiService}]]",
                analyticsEvents().toString());
    }

    @Test
    public void menuOpensSettingsAndContactsOnlyAnExistingMailApp() {
        MainActivity main = open(0).get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertFor(SettingsActivity.class, shadowOf(main).getNextStartedActivity());

        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_contact);
        // With no app that handles mailto, Contact starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Once a mail app resolves the SENDTO mailto intent, Contact starts it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        shadowOf(main).clickMenuItem(R.id.action_contact);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void ratePromptShowsEverySeventeenthStartupUntilRated() {
        // An unrated app with a start-up count of 18 shows no prompt; at 34 the prompt appears.
        prefs().edit().putBoolean("rated", false).putInt("totalStartUp", 18).commit();
        assertNull(snackbarText(open(0).get()));

        prefs().edit().putInt("totalStartUp", 34).commit();
        MainActivity main = open(0).get();
        assertEquals("Like Floating Widget?", snackbarText(main));
        // The prompt's action opens the app's store page with ACTION_VIEW, marks the app rated and
        // logs a ratings event.
        main.findViewById(R.id.snackbar_action).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.sollemex.floatwidget", store.getDataString());
        assertTrue(prefs().getBoolean("rated", false));
        assertTrue(analyticsEvents().get(0).startsWith("ratings_clicked"));
    }
}
