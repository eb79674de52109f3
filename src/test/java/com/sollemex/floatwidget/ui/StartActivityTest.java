package com.sollemex.floatwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sollemex.floatwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** The launcher's start: the startup is counted and the main screen opens on slot 0. */
    @Test
    public void launcherStartOpensMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).create().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, context.getSharedPreferences("fw", 0).getInt("totalStartUp", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
    }
}
