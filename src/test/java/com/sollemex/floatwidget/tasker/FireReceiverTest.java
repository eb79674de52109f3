/*
 * Delivers fire intents to FireReceiver as a host app would and follows the chain it sets off. A
 * valid fire stops the service and starts StartActivity marked with the tasker extra, which, once
 * overlay permission is granted, starts the service for the chosen profiles. Bundles come from
 * EditActivityTest.save, so the saved format and the fired format are checked against each other.
 * Invalid, incomplete or unreadable input must stop nothing and start nothing; received()
 * recreates the cross-process case by parcelling a Bundle and reading it back with a class loader
 * that cannot load Foreign.
 */
package com.sollemex.floatwidget.tasker;

import static com.sollemex.floatwidget.TestSlots.*;
import static com.sollemex.floatwidget.tasker.EditActivityTest.BUNDLE;
import static com.sollemex.floatwidget.tasker.EditActivityTest.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.tasker.helpers.BundleValidator;
import com.sollemex.floatwidget.tasker.receiver.FireReceiver;
import com.sollemex.floatwidget.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {
    /**
     * Action the host sends when a saved setting should run.
     */
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    /** Fires the Bundle, then runs the StartActivity it starts; returns the service start that follows. */
    private static Intent fire(Bundle bundle) {
        new FireReceiver().onReceive(context(), new Intent(FIRE).putExtra(BUNDLE, bundle));
        // Each valid fire must both stop the service and start StartActivity with the tasker extra
        // set.
        assertFor(FloatingWidgetService.class, app().getNextStoppedService());
        Intent start = app().getNextStartedActivity();
        assertFor(StartActivity.class, start);
        assertTrue(start.getBooleanExtra("com.sollemex.floatwidget.extraTasker", false));
        // Overlay permission is granted before StartActivity runs, so it goes on to start the
        // service instead of stopping at the permission check.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(StartActivity.class, start).create();
        return app().getNextStartedService();
    }

    @Test
    public void showOrHideStartsTheChosenProfiles() {
        storeSlot(1, 5, "Clock");
        storeSlot(3, 6, "Weather");
        // Profile 2 alone maps to slot 1 and is started visible, because action 0 shows.
        Intent one = fire(save(0, 2).getBundleExtra(BUNDLE));
        assertEquals(1, one.getIntExtra("spot", -1));
        assertFalse(one.getBooleanExtra("varHide", true));

        // Two profiles select multi mode, spot -99, and action 2 sets varHide.
        Intent several = fire(save(2, 2, 4).getBundleExtra(BUNDLE));
        assertEquals(-99, several.getIntExtra("spot", 0));
        assertTrue(several.getBooleanExtra("varHide", false));

        // profile 3's slot is empty, so it is passed on as not chosen
        new FireReceiver().onReceive(context(), new Intent(FIRE).putExtra(BUNDLE, save(0, 2, 3).getBundleExtra(BUNDLE)));
        Intent start = app().getNextStartedActivity();
        assertTrue(start.getBooleanExtra("multi2", false));
        assertFalse(start.getBooleanExtra("multi3", true));
    }

    @Test
    public void stopOnlyStops() {
        // Action 1 stops the service and starts no activity at all.
        new FireReceiver().onReceive(context(), new Intent(FIRE).putExtra(BUNDLE, save(1, 1).getBundleExtra(BUNDLE)));
        assertFor(FloatingWidgetService.class, app().getNextStoppedService());
        assertNull(app().getNextStartedActivity());
    }

    /** A value of a class this app does not have, as another app could send. */
    public static class Foreign implements Parcelable {
        /**
         * Parcelable requires this CREATOR; since writeToParcel adds nothing, a parcelled Foreign
         * is just its class name.
         */
        public static final Creator<Foreign> CREATOR = new Creator<Foreign>() {
            public Foreign createFromParcel(Parcel in) { return new Foreign(); }
            public Foreign[] newArray(int size) { return new Foreign[size]; }
        };
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel out, int flags) { }
    }

    /** The Bundle as it arrives from another process, read with a class loader that lacks Foreign. */
    private static Bundle received(Bundle sent) {
        Parcel parcel = Parcel.obtain();
        // The Bundle is written out and the parcel rewound to its start, as a receiving process
        // would read it.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A loader with a null parent reaches only the bootstrap classes, so Foreign cannot be
        // found; the failure comes when a value is first read from the Bundle, not at
        // readFromParcel.
        Bundle received = new Bundle(new ClassLoader(null) { });
        received.readFromParcel(parcel);
        return received;
    }

    @Test
    public void invalidOrUnreadableInputChangesNothing() {
        // Four cases, each expected to stop and start nothing: a wrong action, a Bundle lacking
        // widget3, a Foreign value in place of "change" inside the Bundle, and a Foreign extra
        // beside an otherwise valid Bundle.
        Bundle valid = save(0, 1).getBundleExtra(BUNDLE);
        Bundle unreadableInside = new Bundle(valid);
        unreadableInside.remove("change");
        unreadableInside.putParcelable("change", new Foreign());
        Bundle unreadableBeside = new Bundle();
        unreadableBeside.putBundle(BUNDLE, valid);
        unreadableBeside.putParcelable("x", new Foreign());
        Bundle missingKey = new Bundle(valid);
        missingKey.remove("widget3");

        Intent[] fires = {
                new Intent("other").putExtra(BUNDLE, valid),
                new Intent(FIRE).putExtra(BUNDLE, missingKey),
                new Intent(FIRE).putExtra(BUNDLE, received(unreadableInside)),
                new Intent(FIRE).putExtras(received(unreadableBeside)),
        };
        for (Intent intent : fires) {
            new FireReceiver().onReceive(context(), intent);
            // The queues are read after every intent, so any single case that stops or starts
            // something fails on its own.
            assertNull(app().getNextStoppedService());
            assertNull(app().getNextStartedActivity());
        }
    }

    @Test
    public void validatorRules() {
        Bundle bundle = save(0, 1).getBundleExtra(BUNDLE);
        assertTrue(BundleValidator.isValid(bundle));
        // A null Bundle is rejected.
        assertFalse(BundleValidator.isValid(null));

        Bundle extraKey = new Bundle(bundle);
        extraKey.putInt("more", 1);
        // Any key beyond the expected set makes the Bundle invalid.
        assertFalse(BundleValidator.isValid(extraKey));

        String version = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";
        Bundle noVersion = new Bundle(bundle);
        noVersion.remove(version);
        // Another key takes the version key's place, so the key count matches a valid Bundle while
        // the version itself is missing.
        noVersion.putInt("other", 1);
        assertFalse(BundleValidator.isValid(noVersion));

        Bundle mistyped = new Bundle(bundle);
        // The version key holding a String instead of an int is rejected.
        mistyped.putString(version, "1");
        assertFalse(BundleValidator.isValid(mistyped));
    }
}
