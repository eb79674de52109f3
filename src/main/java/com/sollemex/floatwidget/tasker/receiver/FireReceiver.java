package com.sollemex.floatwidget.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.tasker.helpers.BundleValidator;
import com.sollemex.floatwidget.tasker.helpers.TaskerIntentGuard;
import com.sollemex.floatwidget.ui.StartActivity;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in setting.
 * <p>
 * The "fire" event occurs as soon as a user enables a setting; the stored
 * Bundle then decides which floating widget profiles are shown, hidden or
 * whether the widget is stopped.
 */
public final class FireReceiver extends BroadcastReceiver
{



    @Override
    public final void onReceive(final Context context, final Intent intent)
    {

        /*
         * always check the action to make sure it's a known action.
         */
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {

            // Only the Locale fire action is handled; any other broadcast is ignored.
            return;
        }
        /*
         * Always be strict on input parameters! A malicious third-party app
         * could send a malformed Intent.
         */
        TaskerIntentGuard.checkIntent(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        /*
         * Always be strict on input parameters! A malicious third-party app
         * could send a malformed Intent.
         */
        TaskerIntentGuard.checkBundle(bundle);

        // An invalid Bundle does nothing at all, and the running service is left untouched.
        if (BundleValidator.isValid(bundle))
        {

            // The service is stopped for every valid action, so show and hide always restart it
            // from a stopped state.
            Intent stopIntent = new Intent(context, FloatingWidgetService.class);
            context.stopService(stopIntent);

            // ACTION is the radio button offset written by EditActivity: 0 show, 1 stop, 2 hide.
            // getInt gives 0 when the key is missing, and any value outside 0..2 falls through to
            // show.
            final int action = bundle.getInt("ACTION");

            boolean hide = false;

            switch (action)
            {
                default:
                    hide = false;
                    break;
                case 1:
                    // "Stop" only needs the service stopped above
                    return;
                case 2:
                    hide = true;
                    break;

            }

            Intent startIntent = new Intent(context, StartActivity.class);
            SharedPreferences prefSpot = context.getSharedPreferences("fw", Context.MODE_PRIVATE);
            // When "change" is true (no profile was checked in the editor), no multi extras are
            // sent at all. Otherwise a slot with no stored widget_intent is always sent as false,
            // whatever the Bundle says.
            if (!bundle.getBoolean("change"))
            {
                // Preference slots 0..4 correspond to widget1..widget5 and multi1..multi5.
                if (prefSpot.getString("widget_intent" + 0, "null").equals("null"))
                    startIntent.putExtra("multi1", false);
                else
                    startIntent.putExtra("multi1", bundle.getBoolean("widget1"));

                if (prefSpot.getString("widget_intent" + 1, "null").equals("null"))
                    startIntent.putExtra("multi2", false);
                else
                    startIntent.putExtra("multi2", bundle.getBoolean("widget2"));

                if (prefSpot.getString("widget_intent" + 2, "null").equals("null"))
                    startIntent.putExtra("multi3", false);
                else
                    startIntent.putExtra("multi3", bundle.getBoolean("widget3"));

                if (prefSpot.getString("widget_intent" + 3, "null").equals("null"))
                    startIntent.putExtra("multi4", false);
                else
                    startIntent.putExtra("multi4", bundle.getBoolean("widget4"));

                if (prefSpot.getString("widget_intent" + 4, "null").equals("null"))
                    startIntent.putExtra("multi5", false);
                else
                    startIntent.putExtra("multi5", bundle.getBoolean("widget5"));

            }
            // multiple is 1..5 when exactly one profile was chosen and 6 otherwise. It is passed
            // on as a string.
            startIntent.putExtra("tabspot", "" + bundle.getInt("multiple"));
            startIntent.putExtra("com.sollemex.floatwidget.extraStart", false);
            startIntent.putExtra("com.sollemex.floatwidget.extraReturn", prefSpot.getBoolean("returntowidget", false));
            startIntent.putExtra("com.sollemex.floatwidget.extraTasker", true);
            startIntent.putExtra("com.sollemex.floatwidget.extraHide", hide);
            // Required because a BroadcastReceiver context is not an Activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);

        }
    }


}
