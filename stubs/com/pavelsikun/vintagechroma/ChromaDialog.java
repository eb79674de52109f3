/*
 * Shows one 0..255 SeekBar per ARGB channel and hands the composed colour to listener on OK.
 * newInstance ignores its colorMode and indicatorMode, so this stub always shows ARGB channels as
 * decimals, whereas the library builds its channels from the given colour mode.
 */
package com.pavelsikun.vintagechroma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pavelsikun.vintagechroma.colormode.ColorMode;

/**
 * Replacement for the colour picker library's dialog, under the names SettingsActivity calls: one
 * 0..255 SeekBar per ARGB channel, each value shown as a decimal number, and a preview of the
 * colour. OK hands the composed colour to the {@link #listener}; Cancel hands nothing.
 */
public class ChromaDialog extends DialogFragment {
    private static final String[] CHANNELS = {"A", "R", "G", "B"};
    private static final int[] SHIFTS = {24, 16, 8, 0};

    public OnColorSelectedListener listener;

    private final SeekBar[] seekBars = new SeekBar[4];
    private TextView preview;

    /** Fields that SettingsActivity fills before it creates the dialog. */
    public static class Builder {
        public int initialColor;
        public ColorMode colorMode;
        public IndicatorMode indicatorMode;
        public OnColorSelectedListener onColorSelected;
    }

    public static ChromaDialog newInstance(int initialColor, ColorMode colorMode, IndicatorMode indicatorMode) {
        ChromaDialog dialog = new ChromaDialog();
        Bundle args = new Bundle();
        args.putInt("color", initialColor);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int color = getArguments().getInt("color");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new TextView(getActivity());
        preview.setMinHeight(120);
        layout.addView(preview);
        for (int i = 0; i < 4; i++) {
            final TextView value = new TextView(getActivity());
            final String channel = CHANNELS[i];
            seekBars[i] = new SeekBar(getActivity());
            seekBars[i].setMax(255);
            seekBars[i].setProgress((color >>> SHIFTS[i]) & 0xFF);
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    value.setText(channel + ": " + progress);
                    preview.setBackgroundColor(composedColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            value.setText(channel + ": " + seekBars[i].getProgress());
            layout.addView(value);
            layout.addView(seekBars[i]);
        }
        preview.setBackgroundColor(composedColor());

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(composedColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private int composedColor() {
        return Color.argb(seekBars[0].getProgress(), seekBars[1].getProgress(),
                seekBars[2].getProgress(), seekBars[3].getProgress());
    }
}
