package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

/**
 * Replacement for the Locale plug-in library's BreadCrumber, which no registry here serves: the
 * title is the host's breadcrumb, " > ", then the current screen's name.
 */
public final class BreadCrumber {

    public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
        String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null) {
            return currentCrumb;
        }
        return breadcrumb + " > " + currentCrumb;
    }
}
