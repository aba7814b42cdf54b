/*
 * Binds a playlist's tracks to RecyclerView rows and turns taps and long presses on a row into
 * calls on the two listeners. The row count and each row's content are read from the playlist
 * field when RecyclerView asks, so after a swap setPlaylist must be called to redraw. The click
 * and context-menu handlers are attached once per holder in onCreateViewHolder and look up the
 * holder's adapter position only when the event comes, so a recycled row reports the track it
 * shows now, not the one it was created for.
 */
package com.midanor.ce;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row per track from the given row layout
 * (title in {@code android.R.id.text1}, description in {@code text2}). The current track's row
 * is selected and its title bold. A tap reports the track to the {@link ItemClickListener}, a
 * long press lets the {@link ContextMenuListener} fill the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Told which track the user tapped. */
    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    /** Fills the context menu of the track at position. */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist swaps it, and null leaves the adapter with no rows.
     */
    private Playlist playlist;

    /**
     * Either listener may be null; the row handlers check for that before calling.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows playlist (null for none) in place of the current one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist, which is what lets onBindViewHolder use the playlist
        // without a null check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row's layout params be resolved against it.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than captured when the holder is made, since the holder
                // is reused for other positions. NO_POSITION comes back while the row is being
                // removed or right after a data change not yet laid out, and such taps are
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same rule as the tap: the position is looked up when the menu is built, and a
                // row without a valid position gets no entries.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 for a null playlist.
        boolean current = playlist.isCurrentIndex(position);
        // The selected state lets a state-list background in the row layout mark the current
        // track.
        holder.itemView.setSelected(current);
        // Either text view may be missing from the row layout, in which case findViewById left the
        // field null.
        if (holder.title != null) {
            holder.title.setText(item.title);
            // Both branches set the typeface, since a recycled row may still be bold from the
            // track it showed before.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            boolean hasDescription = item.description != null && !item.description.isEmpty();
            // GONE rather than INVISIBLE, so a row without a description takes no space for it. An
            // empty string counts as no description.
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
    }

    /** A track row's views. */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }
}
