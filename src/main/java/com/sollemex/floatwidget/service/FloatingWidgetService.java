/*
 * Shows chosen app widgets as floating overlay windows and keeps a foreground notification with
 * actions to reconfigure or move, hide or show, and quit. Activities start it through
 * launchForSpot or launch with a spot index, and -99 means every spot flagged for multi mode. When
 * showNotification is set or the start hides, onStartCommand rebuilds the notification and removes
 * the overlays already shown. Unless hiding, it then creates a fresh AppWidgetHost and calls
 * placeWidget for each spot. placeWidget reads position, size, colours and the widget's intent URI
 * from the "fw" preferences and adds a widget view plus a drag-handle button, storing both in
 * arrays indexed by spot.
 */
package com.sollemex.floatwidget.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.ui.MainActivity;
import com.sollemex.floatwidget.ui.MoveActivity;
import com.sollemex.floatwidget.ui.StartActivity;

import java.net.URISyntaxException;

public class FloatingWidgetService extends Service implements View.OnLongClickListener {
    /**
     * The same id goes to notify and startForeground, so both refer to the one ongoing
     * notification that onDestroy's cancelAll clears.
     */
    static int notificationId = 42;

    WindowManager windowManager;
    private FirebaseAnalytics analytics;
    private NotificationManagerCompat notifier;
    /**
     * Set once in onCreate from the SDK level and used for every window placeWidget adds.
     */
    private int windowType;
    private int spot;
    /**
     * True when spot is -99; placeWidget then skips spots whose "multi" flag is off, and
     * onLongClick passes it on to MoveActivity.
     */
    private boolean multi;

    /**
     * Parsed from the stored URI of the spot being placed; only its app widget id extra is read.
     */
    Intent slotIntent = null;

    AppWidgetHost appWidgetHost;
    AppWidgetManager appWidgetManager;

    /**
     * Starts true and is not changed in this class; together with hide it gates the notification
     * block in onStartCommand.
     */
    boolean showNotification = true;
    SharedPreferences prefs;
    /**
     * Taken from the varHide extra on each start; when true no host or overlays are created, and
     * onDestroy and onConfigurationChanged leave the windows alone.
     */
    boolean hide;
    int orientation;

    AppWidgetHostView widgetView1;
    AppWidgetHostView widgetView2;
    AppWidgetHostView widgetView3;
    AppWidgetHostView widgetView4;
    AppWidgetHostView widgetView5;
    /**
     * Indexed directly by spot number and written by placeWidget; every removal loop reads the
     * views from here.
     */
    AppWidgetHostView[] widgetViews = {null, widgetView1, widgetView2, widgetView3, widgetView4, widgetView5};

    Button dragHandle1;
    Button dragHandle2;
    Button dragHandle3;
    Button dragHandle4;
    Button dragHandle5;
    /**
     * Parallel to widgetViews: the handle for a spot sits at the same index, and the two are added
     * and removed together.
     */
    Button[] dragHandles = {null, dragHandle1, dragHandle2, dragHandle3, dragHandle4, dragHandle5};


    public FloatingWidgetService() {
    }

    // starts this service for the given spot
    public static void launchForSpot(Activity activity, int spot, boolean hide) {
        Intent intent = new Intent(activity, FloatingWidgetService.class);
        intent.putExtra("spot", spot);
        intent.putExtra("varHide", hide);
        activity.startService(intent);
    }

    // -99 marks the multiple widgets mode
    public static void launch(Activity activity, boolean hide) {
        launchForSpot(activity, -99, hide);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The "fw" preferences hold every per-spot setting that placeWidget reads.
        prefs = getSharedPreferences("fw", Activity.MODE_PRIVATE);
        // Android O and later accept TYPE_APPLICATION_OVERLAY for app overlay windows, while older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else windowType =  WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        analytics = FirebaseAnalytics.getInstance(this);

        notifier = NotificationManagerCompat.from(this);

        // Notification channels exist from Android O on; the "FW7" id must match the builder's
        // channel in onStartCommand, and low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String app_name = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel("FW7", app_name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Ongoing");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            }

        IntentFilter intentFilter = new IntentFilter("android.telephony.PhoneStateListener");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    @Override
    public void onDestroy() {

        // The ongoing notification is cleared and foreground state dropped before the overlays are
        // torn down.
        notifier.cancelAll();
        stopForeground(true);

        // Each slot has its own try, so a view that cannot be removed only prints a trace and the
        // other slots are still processed.
        if (!hide) for (int i = 0; i < 6; i++) {
            try {
                appWidgetHost.stopListening();

                if (widgetViews[i] != null) {
                    windowManager.removeView(widgetViews[i]);
                    windowManager.removeView(dragHandles[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                }
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Rebuilds the overlays so that positions are clamped again against the new screen size,
        // for example after a rotation; it is skipped when hidden or before any host exists.
        if (!hide && appWidgetHost != null) {
            appWidgetHost.stopListening();

            prefs = getSharedPreferences("fw", Activity.MODE_PRIVATE);

            // Both views are removed before a slot is placed again, and only spots whose stored
            // widget intent is not the "null" default get re-placed; the host resumes listening
            // once all slots are done.
            for (int i = 0; i < 6; i++) {
                try {
                    windowManager.removeView(widgetViews[i]);
                    windowManager.removeView(dragHandles[i]);

                    String widget_intent = prefs.getString("widget_intent" + i, "null");
                    if (!widget_intent.equals("null")) {
                        placeWidget(i);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    }
                }

            appWidgetHost.startListening();
            }
    }

    @Override
    public boolean onLongClick(View v) {
        // A vibration and a toast confirm the long press; the handle's tag holds its spot number,
        // set in placeWidget.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(35);
        Toast.makeText(this, getString(R.string.drag), Toast.LENGTH_LONG).show();
        // MoveActivity gets the spot and the multi flag; stopping the service then removes the
        // overlays through onDestroy.
        MoveActivity.launch(this, (int) v.getTag(), multi, true);
        stopSelf();
        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // extras are only formatted; the text is not used further
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            StringBuilder report = new StringBuilder();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    report.append("[").append(key).append("=").append(extras.get(key)).append("]");
                }
            }
        }

        // With START_STICKY the system may restart a killed service and pass a null intent; that
        // case returns without reading extras or redrawing.
        if (intent == null) return START_STICKY;

        hide = intent.getBooleanExtra("varHide", false);
        spot = intent.getIntExtra("spot", 0);
        // launch passes -99, which switches this whole start into multi mode.
        multi = spot == -99;

        if (showNotification || hide) {

            SharedPreferences prefs = getSharedPreferences("fw", Activity.MODE_PRIVATE);
            // The title is the stored name for this spot, or "widget" when none is stored, and it
            // is replaced in multi mode.
            String widget_name = prefs.getString("widget_name" + spot, "widget");

            if (multi) widget_name = "Multiple Widgets";

            Intent intentStartActivity = new Intent(this, StartActivity.class);
            intentStartActivity.putExtra("spot", spot);
            intentStartActivity.putExtra("com.sollemex.floatwidget.extraStart", false);
            intentStartActivity.putExtra("com.sollemex.floatwidget.extraReturn", false);
            // Intent equality ignores extras, so a unique action keeps each PendingIntent separate
            // even though all use request code 0; FLAG_UPDATE_CURRENT then refreshes the extras.
            intentStartActivity.setAction(Long.toString(System.currentTimeMillis()));

            String notificationHideText = "Hide";
            // The second action toggles: it reads "Show" while hidden, and intentHide carries the
            // opposite of the current hide flag.
            if (hide) notificationHideText = "Show";

            PendingIntent pendingStart;
            pendingStart = PendingIntent.getActivity(this, 0, intentStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent pendingArrange;
            String notificationThirdLineText = "";
            // In multi mode the first action opens MainActivity to reconfigure; otherwise it opens
            // MoveActivity for the single spot.
            if (multi) {
                Intent intentArrange = new Intent(this, MainActivity.class);
                intentArrange.setAction(Long.toString(System.currentTimeMillis()));
                pendingArrange = PendingIntent.getActivity(this, 0, intentArrange, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationThirdLineText = "Reconfigure";
            }
            else {
                Intent intentMove = MoveActivity.createIntent(this, spot, multi, true);
                intentMove.setAction(Long.toString(System.currentTimeMillis()));
                pendingArrange = PendingIntent.getActivity(this, 0, intentMove, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationThirdLineText = "Move/Resize";
                }
            Intent intentHide = new Intent(this, StartActivity.class);
            intentHide.putExtra("com.sollemex.floatwidget.extraStart", false);
            intentHide.putExtra("com.sollemex.floatwidget.extraReturn", true);
            intentHide.putExtra("com.sollemex.floatwidget.extraHide", !hide);
            intentHide.putExtra("com.sollemex.floatwidget.extraMulti", multi);
            intentHide.putExtra("spot", spot);
            // Both StartActivity intents are made in the same millisecond, so this one's action
            // gets a prefix to stay distinct from the content intent's.
            intentHide.setAction("hide" + Long.toString(System.currentTimeMillis()));
            PendingIntent pendingHide = PendingIntent.getActivity(this, 0, intentHide, PendingIntent.FLAG_UPDATE_CURRENT);

            // Quit opens ServiceFinishActivity, which stops this service, in a fresh, cleared
            // task.
            Intent intentQuit = new Intent(this, ServiceFinishActivity.class);
            intentQuit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentQuit.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingQuit = PendingIntent.getActivity(this, 0, intentQuit, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, "FW7")
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(widget_name);
                nBuilder.setContentIntent(pendingStart);
            // The actions appear in this order: reconfigure or move, hide or show, quit.
            nBuilder.addAction(0, notificationThirdLineText, pendingArrange)
                    .addAction(0, notificationHideText, pendingHide)
                    .addAction(0, "Quit", pendingQuit);
                nBuilder.setOngoing(true);
            nBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

            Notification notification = nBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            // The same notification is posted and then used for startForeground, which keeps the
            // service in the foreground while overlays are shown.
            notifier.notify(notificationId, notification);
            startForeground(notificationId, notification);

        // Each start removes the overlays already shown and stops their host. Hiding keeps the
        // service and its notification, which offers "Show".
        for (int i = 0; i < 6; i++) {
            try {
                if (appWidgetHost != null) appWidgetHost.stopListening();
                if (widgetViews[i] != null) {
                    windowManager.removeView(widgetViews[i]);
                    windowManager.removeView(dragHandles[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                }
            }
        }

        // A new manager and host are made on each showing start, after the old views were removed
        // above; windowManager is also assigned here, so placeWidget must run only after this
        // point.
        if (!hide) {
            appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // Multi mode tries spots 0 to 4, and placeWidget skips those not flagged;
            // startListening runs after placing so the host receives updates for the new views.
            if (!multi)
                placeWidget(spot);
            else {
                placeWidget(0);
                placeWidget(1);
                placeWidget(2);
                placeWidget(3);
                placeWidget(4);
                }

            appWidgetHost.startListening();
            }

        return START_STICKY;
    }

    /**
     * The parameter spot shadows the field; every setting is keyed by the spot number appended to
     * the preference name, for example "x2" and "resizedW2" for spot 2.
     */
    private void placeWidget(int spot) {
        String widgetNo = String.valueOf(spot);

        orientation = getResources().getConfiguration().orientation;

        int varPosX = prefs.getInt("x" + widgetNo, 0);
        int varPosY = prefs.getInt("y" + widgetNo, 0);

        // dmDpi, 120 by default, scales the default size, the vertical margin and the handle
        // height.
        int dmDpi = prefs.getInt("dmDpi", 120);

        // With no stored size the widget is a dmDpi square, 120 by 120 pixels at the default.
        int varResizedH = prefs.getInt("resizedH" + widgetNo, dmDpi);
        int varResizedW = prefs.getInt("resizedW" + widgetNo, dmDpi);

        String widget_intent = prefs.getString("widget_intent" + widgetNo, "null");
        int shadowColor = prefs.getInt("color_shadow", 0x26000000);
        int barColor = prefs.getInt("color_bar", 0x2600E700);

        // 10 is added to the stored value, so the default of 90 gives 100 and an alpha of 1.0,
        // while a stored 40 gives 0.5.
        int varAlpha = 10 + prefs.getInt("widget_alpha" + widgetNo, 90);

        boolean widget_clickable = prefs.getBoolean("widget_clickable" + widgetNo, true);

        // In multi mode a spot not flagged "multi" plus its number adds no window.
        if (multi && !prefs.getBoolean("multi" + widgetNo, false)) return;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        // The stored string is an Intent URI; a parse failure shows a toast and returns before any
        // window is added.
        try { slotIntent = Intent.parseUri(widget_intent, 0); } catch (URISyntaxException e) {
            Toast.makeText(this, "Error loading widget", Toast.LENGTH_LONG).show();
            return;
            }

        // The app widget id comes from the EXTRA_APPWIDGET_ID extra, -1 when absent, and its
        // provider info feeds createView.
        int extraID = slotIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(extraID);

        // move the widget back until it fits on the screen
        while(varPosX + varResizedW > metrics.widthPixels)  --varPosX;
        while(varPosY + varResizedH + dmDpi / 3 - dmDpi / 15> metrics.heightPixels)  --varPosY;

        // The vertical fit also keeps dmDpi/3 - dmDpi/15 spare, which is 40 - 8 = 32 pixels at
        // 120. With a width of 1080, x 900 and w 300, the loop moves x to 780. A widget wider than
        // the screen drives the position below zero, and these lines raise it back to 0.
        if (varPosX < 0) varPosX = 0;
        if (varPosY < 0) varPosY = 0;
        // Sizes stay between 80 pixels and the screen size, and a height taller than the screen
        // becomes the screen height minus 15.
        if (varResizedW < 80) varResizedW = 80;
        if (varResizedH < 80) varResizedH = 80;
        if (varResizedW > metrics.widthPixels) varResizedW = metrics.widthPixels;
        if (varResizedH > metrics.heightPixels) varResizedH = metrics.heightPixels - 15;

        // FLAG_NOT_FOCUSABLE sends key input to the app below, and TRANSLUCENT lets the alpha and
        // the shadow colour show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    varResizedW,
                    varResizedH,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = varPosX;
        params.y = varPosY;
        params.alpha = (float) (varAlpha / 100.0);

        // The host view is stored at the spot's index so the removal loops can find it, and the
        // shadow colour fills the area behind the widget.
        widgetViews[spot] = appWidgetHost.createView(this, extraID, appWidgetProviderInfo);
        widgetViews[spot].setAppWidget(extraID, appWidgetProviderInfo);
        widgetViews[spot].setBackgroundColor(shadowColor);

        windowManager.addView(widgetViews[spot], params);

        ////// DRAG HANDLE

        dragHandles[spot] = new Button(this);

        // A clickable widget gets a bar at its top edge, as wide as the widget and dmDpi/5 tall
        // (24 pixels at 120), which opens the move screen on a long press. Otherwise the handle
        // keeps the widget's own params, so a transparent button with no listener covers the whole
        // widget area.
        if (widget_clickable) {
            params = new WindowManager.LayoutParams(
                    varResizedW,
                    dmDpi / 5,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = varPosX;
            params.y = varPosY;

            dragHandles[spot].setOnLongClickListener(this);
            dragHandles[spot].setBackgroundColor(barColor);
        }
        else {
            dragHandles[spot].setOnLongClickListener(null);
            dragHandles[spot].setBackgroundColor(Color.TRANSPARENT);
            }

        // The tag carries the spot number to onLongClick.
        dragHandles[spot].setTag(spot);
        windowManager.addView(dragHandles[spot], params);
        }
}
