// Stand-in for the support library's NestedScrollingChildHelper (shrunk names), on the framework ViewParent nested-scrolling calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper
{
    private final View view;
    private ViewParent nestedScrollingParent;
    private int[] tempConsumed;
    /** Whether nested scrolling is enabled. */
    public boolean a;

    public NestedScrollingChildHelper(View view)
    {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled)
    {
        if (a && !enabled)
        {
            b(0);
        }
        a = enabled;
    }

    /** Whether a parent has accepted the current nested scroll. */
    public boolean a(int type)
    {
        return nestedScrollingParent != null;
    }

    /** Finds the nearest ancestor that accepts a nested scroll along axes and tells it the scroll started. */
    public boolean startNestedScroll(int axes, int type)
    {
        if (a(type))
        {
            return true;
        }
        if (a)
        {
            View child = view;
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
            {
                if (parent.onStartNestedScroll(child, view, axes))
                {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View)
                {
                    child = (View) parent;
                }
            }
        }
        return false;
    }

    /** Stops the nested scroll. */
    public void b(int type)
    {
        if (nestedScrollingParent != null)
        {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        if (!a || nestedScrollingParent == null)
        {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)
        {
            if (offsetInWindow != null)
            {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int startX = 0;
        int startY = 0;
        if (offsetInWindow != null)
        {
            view.getLocationInWindow(offsetInWindow);
            startX = offsetInWindow[0];
            startY = offsetInWindow[1];
        }
        nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (offsetInWindow != null)
        {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= startX;
            offsetInWindow[1] -= startY;
        }
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        if (!a || nestedScrollingParent == null)
        {
            return false;
        }
        if (dx == 0 && dy == 0)
        {
            if (offsetInWindow != null)
            {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int startX = 0;
        int startY = 0;
        if (offsetInWindow != null)
        {
            view.getLocationInWindow(offsetInWindow);
            startX = offsetInWindow[0];
            startY = offsetInWindow[1];
        }
        if (consumed == null)
        {
            if (tempConsumed == null)
            {
                tempConsumed = new int[2];
            }
            consumed = tempConsumed;
        }
        consumed[0] = 0;
        consumed[1] = 0;
        nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        if (offsetInWindow != null)
        {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= startX;
            offsetInWindow[1] -= startY;
        }
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return a && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return a && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }
}
