/*
 * Binds a Playlist to a RecyclerView, one TextView row per item. Taps and context-menu requests
 * become item indices passed to the two listeners given at construction. onBindViewHolder sets
 * each row's title and activates the row the playlist reports as current, and setPlaylist swaps
 * the data and rebinds every row.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title; the playlist's current row is activated. A tap
 * selects the row's track, a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        /**
         * Fills the context menu of the row at index. The chosen item goes to the activity's
         * onContextItemSelected.
         */
        void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null; the list then shows no rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since nothing tells which rows changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder is never called and needs no
        // null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up when the event happens rather than captured here,
                // because this holder is rebound to other rows as the list scrolls. NO_POSITION
                // means the row is being removed or the data changed before a new layout.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    selectListener.onTrackSelected(index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    // Uses the same lookup as a tap, so the menu is built for the row as it is
                    // now.
                    contextMenuListener.onCreateTrackContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Set on every bind, so a recycled row does not keep the current-row highlight of the item
        // it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout's root view is itself the TextView; a different root would make this
            // cast throw.
            title = (TextView) itemView;
        }
    }
}
