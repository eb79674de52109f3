package com.pavelsikun.vintagechroma;

/**
 * Replacement for the colour picker library's indicator mode: DECIMAL shows each channel as a
 * decimal number.
 */
public enum IndicatorMode {
    DECIMAL
}
