/*
 * Stand-in for the support library's obfuscated MenuItemCompat name: shows (b) and hides (a) a menu
 * item's action view, handing on to the real android.support.v4.view.MenuItemCompat of support 28.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
