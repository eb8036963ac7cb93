// Stand-in for the support library's MenuItemCompat (shrunk name g), handing on to the framework MenuItem's action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Collapses the item's action view (the refresh spinner), so the item shows its icon again. */
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    /** Expands the item's action view (the refresh spinner the menu declares for it). */
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
