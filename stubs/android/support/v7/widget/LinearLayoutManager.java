// Stand-in for the support library's LinearLayoutManager: a vertical list, scrolled through the RecyclerView stand-in (a ListView).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(int position)
    {
        if (recyclerView != null)
        {
            recyclerView.setSelection(position);
        }
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition()
    {
        if (recyclerView == null)
        {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom)
            {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
