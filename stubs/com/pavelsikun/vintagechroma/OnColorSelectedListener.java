package com.pavelsikun.vintagechroma;

/**
 * Replacement for the colour picker library's listener: receives the colour chosen with OK.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
