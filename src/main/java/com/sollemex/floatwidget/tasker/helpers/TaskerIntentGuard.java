package com.sollemex.floatwidget.tasker.helpers;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads every extra of an Intent or Bundle sent by another app once. Extras that cannot be read
 * here, such as a Serializable of a class this app does not have, are emptied instead of crashing
 * a later read. A null Intent or Bundle passes unchanged.
 */
public final class TaskerIntentGuard
{

    public static void checkIntent(final Intent intent)
    {
        if (null != intent && !isReadable(intent.getExtras()))
        {
            intent.replaceExtras((Bundle) null);
        }
    }

    public static void checkBundle(final Bundle bundle)
    {
        if (!isReadable(bundle))
        {
            bundle.clear();
        }
    }

    private static boolean isReadable(final Bundle bundle)
    {
        try
        {
            if (null != bundle)
            {
                for (final String key : bundle.keySet())
                {
                    bundle.get(key);
                }
            }
            return true;
        }
        catch (final RuntimeException e)
        {
            return false;
        }
    }
}
