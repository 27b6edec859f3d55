/*
 * Plain stand-in for the app builder's ad service, which this app is built without: it shows no
 * ad. The screens call it where they would load a content ad into their ad container and where
 * they would refresh it on return.
 */
package com.prisalix;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into the container; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad state when a screen comes back; there is none. */
    public static void refresh() {
    }
}
