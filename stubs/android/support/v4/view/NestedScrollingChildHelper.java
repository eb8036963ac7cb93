// Stand-in for the support library's NestedScrollingChildHelper, on the framework ViewParent nested-scrolling calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper
{
    private final View view;
    private ViewParent nestedScrollingParent;
    private int[] tempConsumed;
    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view)
    {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled)
    {
        if (nestedScrollingEnabled && !enabled)
        {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled()
    {
        return nestedScrollingEnabled;
    }

    /** Whether a parent has accepted the current nested scroll. */
    public boolean hasNestedScrollingParent(int type)
    {
        // type is ignored here: one parent serves touch and non-touch scrolls alike, unlike the
        // support library, which keeps a parent per type; startNestedScroll and stopNestedScroll
        // ignore it too.
        return nestedScrollingParent != null;
    }

    /** Finds the nearest ancestor that accepts a nested scroll along axes and tells it the scroll started. */
    public boolean startNestedScroll(int axes, int type)
    {
        if (hasNestedScrollingParent(type))
        {
            return true;
        }
        if (nestedScrollingEnabled)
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
    public void stopNestedScroll(int type)
    {
        if (nestedScrollingParent != null)
        {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, int[] offsetInWindow)
    {
        if (!nestedScrollingEnabled || nestedScrollingParent == null)
        {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)
        {
            clear(offsetInWindow);
            return false;
        }
        tracking(offsetInWindow, () -> nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed));
        return true;
    }

    public boolean dispatchNestedPreScroll(final int dx, final int dy, int[] consumed, int[] offsetInWindow)
    {
        if (!nestedScrollingEnabled || nestedScrollingParent == null)
        {
            return false;
        }
        if (dx == 0 && dy == 0)
        {
            clear(offsetInWindow);
            return false;
        }
        if (consumed == null)
        {
            if (tempConsumed == null)
            {
                tempConsumed = new int[2];
            }
            consumed = tempConsumed;
        }
        final int[] parentConsumed = consumed;
        clear(parentConsumed);
        tracking(offsetInWindow, () -> nestedScrollingParent.onNestedPreScroll(view, dx, dy, parentConsumed));
        return consumed[0] != 0 || consumed[1] != 0;
    }

    private static void clear(int[] pair)
    {
        if (pair != null)
        {
            pair[0] = 0;
            pair[1] = 0;
        }
    }

    /** Runs the parent's call and puts in offsetInWindow how far it moved this view in the window. */
    private void tracking(int[] offsetInWindow, Runnable parentCall)
    {
        if (offsetInWindow == null)
        {
            parentCall.run();
            return;
        }
        view.getLocationInWindow(offsetInWindow);
        int startX = offsetInWindow[0];
        int startY = offsetInWindow[1];
        parentCall.run();
        view.getLocationInWindow(offsetInWindow);
        offsetInWindow[0] -= startX;
        offsetInWindow[1] -= startY;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }
}
