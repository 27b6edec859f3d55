package com.prisalix;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. Both LARGE and XLARGE count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The colour a theme attribute holds (the default colour of a colour list), 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource (e.g. a style) a theme attribute points to, 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        // The TypedArray is recycled in finally, which runs after the value is read, so the return
        // is unaffected.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 both when the attribute is unset and when it holds no reference.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context seen through the given theme (e.g. the toolbar's). */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the given primary colour when the theme has none. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        return readColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A colour list yields its default colour.
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
