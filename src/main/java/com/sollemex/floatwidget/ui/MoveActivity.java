/*
 * Shows one slot's widget at its saved position and size over a coloured overlay so the user can
 * move or resize it. A touch on the widget body starts a drag that moves the layout; a touch on
 * the corner starts a drag that resizes it, and the shared resizing flag tells the root drag
 * listener which case applies. hostX, hostY, hostWidth and hostHeight are first captured after
 * layout and then updated during the drag. When the drag ends, the new position or size is saved
 * under the slot's keys in the "fw" preferences, and returnToCaller relaunches the service or
 * MainActivity before the activity finishes.
 */
package com.sollemex.floatwidget.ui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.analytics.BaseActivity;
import com.sollemex.floatwidget.service.FloatingWidgetService;
import com.sollemex.floatwidget.service.ServiceFinishActivity;
import com.sollemex.floatwidget.widgetdata.WidgetSlot;

public class MoveActivity extends BaseActivity {
    private RelativeLayout hostLayout;
    private AppWidgetHostView hostView;

    /**
     * Top-left corner and size of hostLayout in root-layout pixels, used to centre a moved widget
     * and to measure a resize from a fixed corner.
     */
    private float hostX, hostY;
    private int hostHeight, hostWidth;
    private int spotIndex;
    private WidgetSlot widgetInfo;
    /**
     * Set by whichever touch view started the drag, and read by the root drag listener to choose
     * between moving and resizing.
     */
    private boolean resizing;

    /**
     * Both come from launch extras and decide only where returnToCaller sends the user.
     */
    private boolean multiMode, returnToService;

    public static Intent createIntent(Context context, int spot, boolean multiMode, boolean returnToService) {
        Intent intent = new Intent(context, MoveActivity.class);
        intent.putExtra("spot", spot);
        intent.putExtra("multiMode", multiMode);
        intent.putExtra("returnToService", returnToService);
        // NEW_TASK lets this intent be started from a context that is not an activity, such as a
        // service; NO_ANIMATION matches the zero transition in onPause.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static void launch(Context context, int spot, boolean multiMode, boolean returnToService) {
        context.startActivity(createIntent(context, spot, multiMode, returnToService));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drag);

        ServiceFinishActivity.start(this);

        hostLayout = findViewById(R.id.host_layout);
        final TextView widgetTouchView = findViewById(R.id.widget_touch_view);
        final View cornerView = findViewById(R.id.corner_view);

        SharedPreferences prefs = getSharedPreferences("fw", Context.MODE_PRIVATE);
        // Used when the slot has no saved colour.
        int moveColor = prefs.getInt("color_move", 0x77770000);

        // Read launch extras
        spotIndex = getIntent().getIntExtra("spot", 0);
        returnToService = getIntent().getBooleanExtra("returnToService", false);
        multiMode = getIntent().getBooleanExtra("multiMode", false);

        AppWidgetHost appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);

        // Set colors
        widgetTouchView.setBackgroundColor(moveColor);
        // Inverts the RGB bits of the overlay colour and forces full opacity, so the text and
        // corner contrast with the background; 0x80FF0000 becomes 0xFF00FFFF.
        int textColor = 0xFF000000 | (~moveColor);
        cornerView.setBackgroundColor(textColor);
        widgetTouchView.setTextColor(textColor);

        // Set widget's layout params & adjust its position
        widgetInfo = new WidgetSlot(this, spotIndex);
        // The size comes from the slot's stored dimensions as WidgetSlot reports them, and the
        // same params object is reused for the host view below.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)widgetInfo.resizedWidth, (int)widgetInfo.adjustedHeight);
        hostLayout.setLayoutParams(lp);
        hostLayout.setBackgroundColor(moveColor);
        // getProviderInfo sets appWidgetId, so it runs before the id is read.
        AppWidgetProviderInfo providerInfo = widgetInfo.getProviderInfo();
        hostView = appWidgetHost.createView(this, widgetInfo.appWidgetId, providerInfo);
        hostLayout.setX(widgetInfo.posX);
        hostLayout.setY(widgetInfo.posY);
        hostLayout.addView(hostView, 0, lp);
        // Runs after the first layout pass, so the size and position read here are real values
        // rather than 0; the drag math depends on them.
        hostLayout.post(new Runnable() {
            @Override
            public void run() {
                hostHeight = hostLayout.getHeight();
                hostWidth = hostLayout.getWidth();
                hostY = hostLayout.getY();
                hostX = hostLayout.getX();
            }
        });

        // Initialize touch listeners
        cornerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The corner starts a resize: its colour, icon and the hint text are cleared so
                // that only the drag shadow shows while the top-left stays where it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    ((ImageView)v).setImageDrawable(null);
                    widgetTouchView.setText("");

                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        v.startDragAndDrop(data, shadowBuilder, v, 0);
                    } else {
                        v.startDrag(data, shadowBuilder, v, 0);
                    }

                    resizing = true;
                    return true;
                } else {
                    // Only ACTION_DOWN is consumed; the drag framework delivers the rest through
                    // the root listener.
                    return false;
                }
            }
        });

        widgetTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The body starts a move: the corner is hidden, the shadow is drawn from the whole
                // layout, and the real layout becomes invisible until the drop.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    widgetTouchView.setText("");
                    cornerView.setVisibility(View.INVISIBLE);

                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(hostLayout);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        hostLayout.startDragAndDrop(data, shadowBuilder, hostLayout, 0);
                    } else {
                        //noinspection deprecation
                        hostLayout.startDrag(data, shadowBuilder, hostLayout, 0);
                    }

                    hostLayout.setVisibility(View.INVISIBLE);

                    resizing = false;
                    return true;
                } else {
                    return false;
                }
            }
        });

        findViewById(R.id.root_layout).setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // Returning true for DRAG_STARTED, as every case here does, keeps this
                    // listener receiving the later drag events.
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:

                        if (!resizing) {
                            // Centres the widget under the pointer: a pointer at x 500 with width
                            // 300 gives hostX 350.
                            hostX = event.getX() - hostWidth / 2;
                            hostY = event.getY() - hostHeight / 2;
                        } else {
                            // During a resize the top-left stays fixed and the size follows the
                            // pointer, down to the service's 80 px at least.
                            int w = Math.max(80, (int)(event.getX() - hostX)), h = Math.max(80, (int)(event.getY() - hostY));
                            // New params go on both the container and the host view, so the widget
                            // itself lays out at the new size; with hostX 100, a pointer at 250
                            // gives w 150, and a pointer at 150 gives 80.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                            hostLayout.setLayoutParams(lp);
                            hostView.setLayoutParams(lp);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // DRAG_ENDED arrives whether or not the drop succeeded, so the last
                        // position from DRAG_LOCATION (or the one captured after layout) is what
                        // gets applied and saved.
                        if (!resizing) {
                            hostLayout.setVisibility(View.VISIBLE);
                            hostLayout.setX(hostX);
                            hostLayout.setY(hostY);

                            // Store the new position for this slot
                            SharedPreferences.Editor edit = widgetInfo.context.getSharedPreferences("fw", Context.MODE_PRIVATE).edit();
                            // Coordinates are truncated to int before saving under the slot's "x"
                            // and "y" keys.
                            edit.putInt("x" + widgetInfo.spot, (int) hostX);
                            edit.putInt("y" + widgetInfo.spot, (int) hostY);
                            edit.apply();
                        } else {
                            // Reads back the size of the resized layout and overwrites the
                            // "resizedH" and "resizedW" keys, which SelectWidgetActivity first
                            // sets when a widget is picked.
                            hostHeight = hostLayout.getHeight();
                            hostWidth = hostLayout.getWidth();

                            // Store the new size for this slot
                            SharedPreferences.Editor edit = widgetInfo.context.getSharedPreferences("fw", Context.MODE_PRIVATE).edit();
                            edit.putInt("resizedH" + widgetInfo.spot, hostHeight);
                            edit.putInt("resizedW" + widgetInfo.spot, hostWidth);
                            edit.apply();
                        }

                        // Every completed drag leaves this screen: the caller is relaunched first,
                        // then the activity finishes.
                        returnToCaller();
                        finish();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Relaunches the caller before the default back handling finishes the activity.
        returnToCaller();
        super.onBackPressed();
    }

    /** Return to the main activity or restart the floating widget service */
    private void returnToCaller() {
        // When returning to the service, the hide flag is always passed as false; in multi mode
        // every slot is relaunched, otherwise only this slot.
        if (returnToService) {
            if (multiMode) {
                FloatingWidgetService.launch(this, false);
            } else {
                FloatingWidgetService.launchForSpot(this, spotIndex, false);
            }
        } else {
            // Otherwise the main screen reopens on this slot's tab without animation.
            MainActivity.start(this, spotIndex, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suppresses the exit transition whenever the activity pauses, matching the no-animation
        // launch.
        overridePendingTransition(0,0);
    }
}
