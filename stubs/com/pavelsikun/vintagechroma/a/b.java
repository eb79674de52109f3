package com.pavelsikun.vintagechroma.a;

/**
 * Replacement for the colour picker library's colour mode, under the name SettingsActivity calls:
 * ARGB edits the alpha, red, green and blue channels.
 */
public enum b {
    ARGB
}
