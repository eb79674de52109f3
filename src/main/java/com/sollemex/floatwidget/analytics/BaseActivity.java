/*
 * Base activity that holds a FirebaseAnalytics instance and passes the lifecycle calls through to
 * AppCompatActivity. Intents arriving through onCreate, onActivityResult and onNewIntent all go to
 * logIntentExtras.
 */
package com.sollemex.floatwidget.analytics;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    /**
     * Simple name of the runtime subclass, because getClass() in the constructor already returns
     * that subclass.
     */
    String className;

    public BaseActivity() {
        this.className = getClass().getSimpleName();
    }

    /**
     * This is the two-argument onCreate, which the framework calls only for activities declared to
     * persist across reboots, so subclasses may start without it running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        logIntentExtras(getIntent());
        super.onCreate(savedInstanceState, persistentState);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Creates the instance on first use, so callers get analytics even when the two-argument
     * onCreate never ran.
     */
    public final FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    /**
     * Result intents go through the same extras formatting as launch intents; a null data intent
     * returns early there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logIntentExtras(data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logIntentExtras(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // formats the intent extras; the text is not used further
    private static void logIntentExtras(Intent intent) {
        if (intent == null || intent.getExtras() == null) { return; }
        Bundle bundle = intent.getExtras();
        StringBuilder report = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                report.append("[").append(key).append("=").append(value).append("]");
            }
        }
    }
}
