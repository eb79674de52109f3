/*
 * Checks the screen that places and sizes one slot's floating widget under Robolectric. Each test
 * opens MoveActivity for slot 2 with the position and size that setUp stores. It then either reads
 * the host layout, or replays a touch and a drag and reads the stored preferences and the next
 * started activity or service. The drag helper first touches the widget or its corner view, which
 * decides whether the drag moves or resizes, then feeds the root's drag listener a location event
 * and an end event. Where the screen goes afterwards depends on the returnToService and multi
 * flags given to createIntent.
 */
package com.sollemex.floatwidget.ui;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHostView;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.service.FloatingWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {

    @Before
    public void setUp() {
        // Slot 2 holds widget id 5, which the first test finds on the hosted AppWidgetHostView.
        storeSlot(2, 5, "Clock");
        // The keys end in the slot number; the drag tests start from this 30, 40 top-left and this
        // 200 by 108 size.
        prefs().edit().putInt("x2", 30).putInt("y2", 40).putInt("resizedW2", 200).putInt("resizedH2", 108).commit();
    }

    /**
     * returnToService chooses between restarting the service and opening the main screen when the
     * screen closes; multi is set only by the back test, where it makes back start the service
     * with spot -99.
     */
    private static MoveActivity open(boolean returnToService, boolean multi) {
        return Robolectric.buildActivity(MoveActivity.class,
                MoveActivity.createIntent(context(), 2, multi, returnToService)).setup().get();
    }

    /** Touches a view, then hands the root's drag listener a drag to (x, y) and its end. */
    private static void drag(MoveActivity move, int touchedId, float x, float y) {
        View touched = move.findViewById(touchedId);
        long now = SystemClock.uptimeMillis();
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View root = move.findViewById(R.id.root_layout);
        // The listener is read through View's private listener fields because the test calls it
        // directly instead of starting a system drag.
        View.OnDragListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(root, "mListenerInfo"), "mOnDragListener");
        // Sends a location and then the end, the order a drag delivers them, so the assertions see
        // the state after the drag has finished.
        for (int action : new int[] {DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            listener.onDrag(root, DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, true));
            // a frame passes, laying out what the drag changed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void showsTheSlotsWidgetAtItsStoredPlace() {
        MoveActivity move = open(false, false);
        RelativeLayout host = move.findViewById(R.id.host_layout);
        assertEquals(30f, host.getX(), 0f);
        assertEquals(40f, host.getY(), 0f);
        // resizedH less dmDpi / 15 (120 / 15)
        assertEquals(200, host.getLayoutParams().width);
        assertEquals(100, host.getLayoutParams().height);
        assertEquals(5, ((AppWidgetHostView) host.getChildAt(0)).getAppWidgetId());

        // Slot 3 was never stored, so its host view holds no widget and reports the id -1.
        RelativeLayout empty = Robolectric.buildActivity(MoveActivity.class,
                MoveActivity.createIntent(context(), 3, false, false)).setup().get().findViewById(R.id.host_layout);
        assertEquals(-1, ((AppWidgetHostView) empty.getChildAt(0)).getAppWidgetId());
    }

    @Test
    public void draggingTheWidgetStoresItsPlaceAndOpensTheMainScreen() {
        MoveActivity move = open(false, false);
        drag(move, R.id.widget_touch_view, 300, 250);

        // the pointer holds the centre: 300 - 200 / 2 and 250 - 100 / 2
        assertEquals(200, prefs().getInt("x2", 0));
        assertEquals(200, prefs().getInt("y2", 0));
        // With returnToService false, the screen ends by opening the main screen on the same slot
        // and finishing itself.
        Intent main = app().getNextStartedActivity();
        assertFor(MainActivity.class, main);
        assertEquals(2, main.getIntExtra("spot", -1));
        assertTrue(move.isFinishing());
    }

    @Test
    public void draggingTheCornerStoresTheSizeAndRestartsTheService() {
        MoveActivity move = open(true, false);
        drag(move, R.id.corner_view, 180, 160);

        // the top-left stays at 30, 40
        assertEquals(150, prefs().getInt("resizedW2", 0));
        // Width 180 - 30 = 150 and height 160 - 40 = 120: the corner's drop point minus the stored
        // top-left.
        assertEquals(120, prefs().getInt("resizedH2", 0));
        // With returnToService true, the service is started again for slot 2.
        Intent service = app().getNextStartedService();
        assertFor(FloatingWidgetService.class, service);
        assertEquals(2, service.getIntExtra("spot", -1));

        // dragged left of and above the top-left, the size stops at the service's 80 px
        drag(open(true, false), R.id.corner_view, 10, 10);
        // 10 - 30 and 10 - 40 are both negative, so each side takes the 80 px floor.
        assertEquals(80, prefs().getInt("resizedW2", 0));
        assertEquals(80, prefs().getInt("resizedH2", 0));
    }

    @Test
    public void backReturnsToTheMultiServiceOrTheMainScreen() {
        // The multi flag makes back start the service with spot -99 rather than a slot number.
        open(true, true).onBackPressed();
        assertEquals(-99, app().getNextStartedService().getIntExtra("spot", 0));

        // Without either flag, back opens the main screen and finishes the move screen.
        MoveActivity move = open(false, false);
        move.onBackPressed();
        assertFor(MainActivity.class, app().getNextStartedActivity());
        assertTrue(move.isFinishing());
    }
}
