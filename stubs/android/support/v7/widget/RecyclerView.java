// Stand-in for the support library's RecyclerView: a framework ListView whose rows the adapter's view holders supply.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.WeakHashMap;

public class RecyclerView extends ListView
{
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDivider(null);
    }

    public void setHasFixedSize(boolean hasFixedSize)
    {
        // A hint for the real layout pass; the ListView measures its rows itself.
    }

    public void setLayoutManager(LayoutManager layout)
    {
        // A null layout throws NullPointerException here; the support library accepts null.
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter)
    {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter()
    {
        return (Adapter) super.getAdapter();
    }

    /**
     * The ListView's adapter: a holder is made once per row view, and bound each time the row is
     * shown. notifyDataSetChanged rebinds the rows shown.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter
    {
        private final WeakHashMap<View, VH> holders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount()
        {
            return getItemCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the position, whereas the support library's Adapter returns NO_ID by
            // default.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            VH holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null)
            {
                // viewType is always 0 here; the support library passes getItemViewType(position).
                holder = onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            if (itemView == null)
            {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager
    {
        RecyclerView recyclerView;
    }
}
