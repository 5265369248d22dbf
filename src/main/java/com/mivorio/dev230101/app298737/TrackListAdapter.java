/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist held by
 * the adapter, and setPlaylist replaces it and redraws every row. Each holder is built once in
 * onCreateViewHolder with tap and long-press callbacks. Those callbacks read the holder's adapter
 * position when the event fires, so a reused holder reports the row it shows at that moment. A
 * null playlist counts as empty.
 */
package com.mivorio.dev230101.app298737;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, the current track in bold. A tap reaches the click
 * listener and a long press builds the row's context menu through the context menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the tapped row's adapter position, which is RecyclerView.NO_POSITION (-1) if the
     * row left the adapter before the tap was handled.
     */
    public interface TrackClickListener {
        void onTrackClick(int itemIndex);
    }

    public interface TrackContextMenuListener {
        /**
         * itemId is the row's adapter position, not a stable id.
         */
        void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // android.R.id.text1 is the only TextView in the simple_list_item_1 layout inflated in
            // onCreateViewHolder.
            titleView = itemView.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null, and setPlaylist may replace it; getItem and getItemCount then behave as for an
     * empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in size and current track, so all rows are rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(itemView);
        // Lets a long press reach the context menu listener set below.
        itemView.setLongClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up on each tap rather than stored, because one holder is
                // rebound to many positions.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item or a null title shows an empty row.
        holder.titleView.setText(item != null && item.title != null ? item.title : "");
        // The bold weight changes only when a row is rebound, for example after setPlaylist.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
