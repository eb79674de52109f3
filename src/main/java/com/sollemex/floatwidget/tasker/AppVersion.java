package com.sollemex.floatwidget.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * This app's versionCode, which EditActivity writes into every Bundle it saves.
 */
public final class AppVersion
{

    public static int versionCode(final Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
