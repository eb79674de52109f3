/*
 * Invisible helper activity that stops the floating widget service and finishes in onCreate. The
 * notification's Quit action opens it, and the start helpers open it from another activity.
 */
package com.sollemex.floatwidget.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollemex.floatwidget.analytics.BaseActivity;

// stops the floating widget service and closes itself; used by the notification's Quit action
public class ServiceFinishActivity extends BaseActivity {
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ServiceFinishActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Clearing the task starts this activity in a fresh task of its own.
     */
    public static void startNewTask(Activity activity) {
        Intent intent = new Intent(activity, ServiceFinishActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stopping the service runs its onDestroy, which cancels the notification and removes the
        // overlays; finish then closes this activity.
        Intent intent = new Intent(this, FloatingWidgetService.class);
        stopService(intent);

        finish();
    }
}
