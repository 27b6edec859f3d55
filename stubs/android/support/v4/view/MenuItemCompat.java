/*
 * Stand-in for the support library's android.support.v4.view.MenuItemCompat, which no reachable
 * registry serves: hands on to the framework MenuItem. Called members only, under the short names
 * the screens call them by.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** collapseActionView. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
