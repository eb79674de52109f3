package com.sollemex.floatwidget.tasker.helpers;

import android.os.Bundle;

/**
 * Class for validating a {@link Bundle} to be used as the {@code BUNDLE} extra of the plug-in's Intents.
 */
public final class BundleValidator
{

    /**
     * Method to verify the content of the bundle are correct.
     * <p class="note">
     * This method will not mutate {@code bundle}.
     *
     * @param bundle bundle to verify. May be null, which will always return false.
     * @return true if the Bundle is valid, false if the bundle is invalid.
     */
    public static boolean isValid(final Bundle bundle)
    {

        if (null == bundle)
        {

            return false;
        }

        // All five widget flags must be present; their values are not type-checked here.
        if (!bundle.containsKey("widget1") || !bundle.containsKey("widget2") || !bundle.containsKey("widget3") || !bundle.containsKey("widget4") || !bundle.containsKey("widget5"))
        {
            return false;

        }
        /*
         * Make sure the correct number of extras exist.
         */
        if (9 != bundle.keySet()
                .size())
        {
            /*
             * Extras that are not expected make the Bundle invalid.
             */

            // Exactly nine keys are expected: the version code, widget1 to widget5, ACTION, change
            // and multiple, as EditActivity.finish writes them. Adding a key there means changing
            // this count.
            return false;
        }

        /*
         * Look for extra: "com.yourcompany.yourcondition.extra.INT_VERSION_CODE"
         */
        {
            final String key = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";
            if (bundle.containsKey(key))
            {

                /*
                 * getInt returns the given default value when the extra is not
                 * an int, so two different defaults reveal a wrong type.
                 */
                if (bundle.getInt(key, 0) != bundle.getInt(key, 1))
                {
                    /*
                     * If this line is reached, then a 0 was returned above as
                     * the default value, and a 1 was returned. Even if the user
                     * put 0 or 1 in the Bundle as their value, then this line
                     * will never be reached. If the value is not present in the
                     * Bundle, then both lines return the same default value, so
                     * execution won't reach here.
                     */
                    return false;
                }
            }
            else
            {

                // The version code key must be present even though its value is never compared
                // against anything.
                return false;
            }
        }



        // ACTION, change and multiple are covered only by the key count, so their types are not
        // verified.
        return true;
    }

}
