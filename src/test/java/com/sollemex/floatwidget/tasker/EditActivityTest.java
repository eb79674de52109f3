/*
 * Drives the plug-in edit screen that a host automation app opens for a result, and checks the
 * Bundle and the blurb it hands back. Five checkboxes pick profiles 1 to 5, which label slots 0 to
 * 4, and three radio buttons pick the action: 0 shows, 1 stops and 2 hides. save() fills the
 * screen, presses Save and returns the host's result intent; FireReceiverTest reuses it to build
 * the Bundles it fires. open() can also take a saved Bundle back in, so a test can check that the
 * screen restores it.
 */
package com.sollemex.floatwidget.tasker;

import static com.sollemex.floatwidget.TestSlots.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.tasker.helpers.BundleValidator;
import com.sollemex.floatwidget.tasker.ui.EditActivity;
import com.sollemex.floatwidget.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Extra key under which the host passes a saved Bundle into this screen and reads the new one
     * back out.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final int[] BOXES = {R.id.CheckBox01, R.id.CheckBox02, R.id.CheckBox03, R.id.CheckBox04, R.id.CheckBox05};
    private static final int[] RADIOS = {R.id.radio0, R.id.radio1, R.id.radio2};

    /** Opened by the host app for a result, as Tasker and Locale open it. */
    private static EditActivity open(Bundle forwarded) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        if (forwarded != null) intent.putExtra(BUNDLE, forwarded);
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent);
        // Gives the activity a calling package, as when the host starts it for a result.
        shadowOf(controller.get()).setCallingPackage("com.example.host");
        return controller.setup().get();
    }

    /** Checks the given profiles and action, saves, and returns the host's result. */
    static Intent save(int action, int... profiles) {
        EditActivity edit = open(null);
        // Profile numbers are one-based, so profile p maps to BOXES[p - 1]; action indexes RADIOS
        // directly.
        for (int profile : profiles) ((CheckBox) edit.findViewById(BOXES[profile - 1])).setChecked(true);
        ((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(RADIOS[action]);
        edit.findViewById(R.id.butSave).performClick();
        // Save must finish with RESULT_OK; the result intent carries both the Bundle and the
        // blurb.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent();
    }

    private static String blurb(int action, int... profiles) {
        return save(action, profiles).getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
    }

    @Test
    public void saveReturnsTheBundleAndBlurb() {
        storeSlot(0, 5, "Clock");
        // Slot 0's stored name labels the first checkbox as "1) Clock", numbering from one.
        assertEquals("1) Clock", ((CheckBox) open(null).findViewById(R.id.CheckBox01)).getText().toString());

        Intent result = save(0, 1, 3);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        // The saved Bundle passes BundleValidator, carries the app's version code, 1 under the
        // test runner, and stores each profile as a boolean under widget1 to widget5.
        assertTrue(BundleValidator.isValid(bundle));
        assertEquals(1, bundle.getInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE"));
        assertTrue(bundle.getBoolean("widget1") && bundle.getBoolean("widget3") && !bundle.getBoolean("widget2"));
        assertEquals(0, bundle.getInt("ACTION"));
        assertEquals(6, bundle.getInt("multiple"));
        // Each checked profile is followed by a space, hence the trailing space in the blurb.
        assertEquals("Show Profiles: 1 3 ", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
    }

    @Test
    public void blurbAndBundleFollowTheChoice() {
        Bundle one = save(2, 4).getBundleExtra(BUNDLE);
        assertEquals(4, one.getInt("multiple"));
        assertEquals(2, one.getInt("ACTION"));
        // Saving with no profile checked sets "change".
        assertTrue(save(0).getBundleExtra(BUNDLE).getBoolean("change"));
        assertEquals("Hide Profiles: 4 ", blurb(2, 4));
        // Special blurbs: all five profiles read "Show All Profiles", none reads as last used, and
        // action 1 reads "Stop Floating Widget" whatever profiles are checked.
        assertEquals("Show All Profiles", blurb(0, 1, 2, 3, 4, 5));
        assertEquals("Show Last Used Profile(s)", blurb(0));
        assertEquals("Stop Floating Widget", blurb(1, 2));
    }

    @Test
    public void cancelAndLaunchAppReturnNothing() {
        EditActivity edit = open(null);
        // Cancel returns RESULT_CANCELED.
        edit.findViewById(R.id.butCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        edit = open(null);
        // Launch also returns RESULT_CANCELED, so the host stores nothing, and opens the app
        // through StartActivity.
        edit.findViewById(R.id.butLaunch).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertFor(StartActivity.class, shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void aValidForwardedBundleIsShownAgain() {
        // A Bundle saved with profiles 2 and 5 and the hide action restores the checkboxes at
        // indexes 1 and 4 and the third radio button.
        EditActivity edit = open(save(2, 2, 5).getBundleExtra(BUNDLE));
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 1 || i == 4, ((CheckBox) edit.findViewById(BOXES[i])).isChecked());
        }
        assertEquals(R.id.radio2, ((RadioGroup) edit.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
    }
}
