/*
 * Shows a playlist's tracks as RecyclerView rows. The adapter reads each row's track from the
 * Playlist it holds, and compares the row's position with the playlist's current index to pick
 * bold or normal text. Taps and long presses are not handled here: they go to the two listener
 * interfaces with the row's position. Calling setPlaylist swaps the whole list and redraws every
 * row.
 */
package com.dorlabex.kpop;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track in bold. A tap
 * plays the row's track; a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the position the row had when it was last bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called when a row's context menu is built, so the owner can add items for that position.
     */
    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the title and description views once per inflated row, so binding only sets their
     * text.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids title and
     * description.
     */
    private final int rowLayout;
    /**
     * May be null, which the adapter shows as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may have changed, including which row is current, so every row is
        // rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // With no playlist, any position gives null.
        return null != playlist ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return null != playlist ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row's layout params resolve, but RecyclerView attaches the
        // row itself, hence false.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, NORMAL included, because holders are reused: a
        // recycled row that was bold would otherwise stay bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The click and menu listeners are replaced on each bind, so a reused holder reports its
        // new position and not the one it was built for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemMenu(menu, position);
            }
        });
    }
}
