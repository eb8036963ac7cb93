/*
 * Binds a Playlist to a RecyclerView: each row is inflated from the layout passed in, filled from
 * the AudioItem at its position, and given the highlight color when the playlist reports that
 * position as current. Each RowHolder remembers the position it was last bound to, so taps and
 * context-menu requests reach the listeners with that number rather than with a view. Replacing
 * the playlist through setPlaylist redraws every row, and a null playlist shows an empty list.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track highlighted.
 * A tap and a long press (context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final LayoutInflater inflater;
    private final int rowLayout;
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
        // Resolved once here, so binding a current row needs no resource lookup.
        this.currentColor = context.getResources().getColor(R.color.playlist_row_current);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        // Returns null when no playlist is set; otherwise the position goes straight to
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Unlike getItemCount, this reads the playlist without a null check. RecyclerView only
        // binds positions below getItemCount, which is 0 for a null playlist.
        AudioItem item = playlist.getItem(position);
        holder.position = position;
        // An item with an empty title shows its uri instead.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        if (playlist.isCurrent(position))
        {
            holder.itemView.setBackgroundColor(currentColor);
        } else
        {
            // Rows are reused, so a row that was highlighted earlier must get back the original
            // background saved when its holder was made.
            holder.itemView.setBackground(holder.background);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final Drawable background;
        /**
         * Set on each bind and passed to both listeners; it stays -1 until the holder is first
         * bound.
         */
        int position = -1;

        RowHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            // Read before any bind changes it, so it is the layout's own background.
            background = view.getBackground();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
