package com.prisalix;

import android.content.Context;

/** The app's display name, as shared ("listening to …") when no track text is at hand. */
public class AppUtils {

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a plain string.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the given label resource, or the app's label when there is none. */
    public static String getAppName(Context context, int nameId) {
        // A nameId of 0 skips the resource lookup and falls back to the label from the package
        // manager.
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
