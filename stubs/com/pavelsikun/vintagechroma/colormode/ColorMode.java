package com.pavelsikun.vintagechroma.colormode;

/**
 * Replacement for the colour picker library's colour mode: ARGB edits the alpha, red, green and
 * blue channels.
 */
public enum ColorMode {
    ARGB
}
