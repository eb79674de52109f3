/*
 * Shows and edits the stored settings of one widget spot: the chosen widget's name, size and
 * position, its alpha, the enable switch and the clickable switch. The spot comes from the
 * arguments set by newInstance and is read in onCreate along with the "fw" preferences.
 * onCreateView then attaches listeners that write each change back under a key suffixed with the
 * spot number. onStart refills every control from preferences each time the fragment becomes
 * visible, and it disables the controls when the spot has no widget. The select and drag buttons
 * hand off to other activities, and onResume undoes the loading state that the select button sets.
 */
package com.sollemex.floatwidget.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sollemex.floatwidget.R;

import java.text.DecimalFormat;

public final class WidgetOptionsFragment
        extends Fragment {
    Button dragButton;
    Button selectButton;
    TextView infoText;
    SeekBar alphaSeekBar;
    SharedPreferences prefs;
    private int spot;
    private Switch enableSwitch;
    private Switch clickSwitch;
    private ProgressBar progressBar;
    private LinearLayout optionsLayout;

    /**
     * Puts the spot in the arguments bundle so it survives fragment recreation; onCreate reads it
     * back.
     */
    public static WidgetOptionsFragment newInstance(int spot) {
        WidgetOptionsFragment fragment = new WidgetOptionsFragment();
        Bundle args = new Bundle();
        args.putInt("spot", spot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_widget_options, null);

        dragButton = v.findViewById(R.id.drag_button);
        selectButton = v.findViewById(R.id.select_button);
        infoText = v.findViewById(R.id.widget_info);
        alphaSeekBar = v.findViewById(R.id.alpha_seekbar);
        enableSwitch = v.findViewById(R.id.widget_enable_switch);
        clickSwitch = v.findViewById(R.id.widget_click_switch);
        progressBar = v.findViewById(R.id.progress_bar);
        optionsLayout = v.findViewById(R.id.options_layout);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The spinner stays until onResume() swaps the views back after the chooser returns.
                progressBar.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.GONE);
                SelectWidgetActivity.start(WidgetOptionsFragment.this.getActivity(), spot);
            }
        });

        dragButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens the move screen for this spot and closes the host activity rather than
                // leaving it underneath.
                MoveActivity.launch(WidgetOptionsFragment.this.getActivity(), spot, false, false);
                WidgetOptionsFragment.this.getActivity().finish();
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Written only when the finger lifts, so a drag produces one preference
                        // write with the final value instead of one per step.
                        SharedPreferences.Editor e = prefs.edit();
                        e.putInt("widget_alpha" + spot, seekBar.getProgress());
                        e.apply();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }
                }
        );

        enableSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Key is "multi" plus the spot, for example multi0 for spot 0.
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("multi" + spot, isChecked);
                        e.apply();
                    }
                }
        );

        clickSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // When this key is unset, onStart treats it as true.
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("widget_clickable" + spot, isChecked);
                        e.apply();
                    }
                }
        );

        return v;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the fragment to be created through newInstance, since only that sets the
        // arguments read here.
        spot = getArguments().getInt("spot");
        prefs = getActivity().getSharedPreferences("fw", Context.MODE_PRIVATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both views are null before onCreateView has run. After that, this clears the spinner
        // that the select button showed once the chooser activity returns.
        if (progressBar != null && optionsLayout != null) {
            progressBar.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        double widgetHeight;
        int widgetWidth;
        int dpi;
        int left;
        int top;
        // Read on every start so that changes made in the chooser or the move screen show when the
        // fragment becomes visible again.
        String widgettag = prefs.getString("widget_name" + spot, "null");
        String intenttag = prefs.getString("widget_intent" + spot, "null");

        // dmDpi defaults to 120 and both size defaults fall back to it, so a widget that was never
        // resized reports about one unit each way.
        dpi = prefs.getInt("dmDpi", 120);
        widgetHeight = prefs.getInt("resizedH" + spot, dpi);
        // dpi / 15 is integer division: with dpi 120 the height loses 8, so a default height of
        // 120 becomes 112.
        widgetHeight = widgetHeight - dpi / 15;
        widgetWidth = prefs.getInt("resizedW" + spot, dpi);
        left = prefs.getInt("x" + spot, 0);
        top = prefs.getInt("y" + spot, 0);
        int alpha = prefs.getInt("widget_alpha" + spot, 90);

        boolean enable = prefs.getBoolean("multi" + spot, false);
        boolean click = prefs.getBoolean("widget_clickable" + spot, true);

        // The switch listeners are already attached, so setChecked(false) below also writes false
        // to multi<spot> and widget_clickable<spot> whenever it changes the state.
        if (intenttag.equals("null") || widgettag.equals("null")) {
            dragButton.setEnabled(false);
            alphaSeekBar.setEnabled(false);
            alphaSeekBar.setProgress(90);
            infoText.setText(R.string.nowidget);
            enableSwitch.setEnabled(false);
            enableSwitch.setChecked(false);
            clickSwitch.setEnabled(false);
            clickSwitch.setChecked(false);
        } else {
            // Restoring the saved values fires the switch listeners only on a change, and then
            // they write back the value just read.
            clickSwitch.setEnabled(true);
            clickSwitch.setChecked(click);
            enableSwitch.setEnabled(true);
            enableSwitch.setChecked(enable);
            dragButton.setEnabled(true);
            alphaSeekBar.setEnabled(true);
            alphaSeekBar.setProgress(alpha);

            DecimalFormat formatter = new DecimalFormat("#.##");
            // With the defaults above, width gives 120/120 = 1 and height gives 112/120 ≈ 0.93,
            // which "#.##" shows as "1x0.93".
            infoText.setText(widgettag + "\nSize: " + formatter.format((double) widgetWidth / dpi) + "x" + formatter.format(widgetHeight / dpi) + " - X: " + left + " - Y: " + top);
            // In landscape the text goes on one line instead of two.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                infoText.setText(widgettag + " - Size: " + formatter.format((double) widgetWidth / dpi) + "x" + formatter.format(widgetHeight / dpi) + " - X: " + left + " - Y: " + top);
        }
    }
}
