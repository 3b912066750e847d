/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. Each row shows a track's
 * title and description, and the current track gets bold text and the activated state. Rows pass
 * taps and context-menu creation to the optional listeners along with their adapter position.
 * setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track in bold.
 * A tap and a long press on a row go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, tracks and current index.
        notifyDataSetChanged();
    }

    /** The track at a position, null for a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is only reached when a playlist is
        // set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An out-of-range item shows as empty text rather than failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // A current index of -1 matches no position, so no row is bold when nothing is current.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets a state-aware row background mark the current track.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while a change is pending or after the row is
            // removed, so such taps are ignored rather than passing a bad index.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Lets the screen fill the menu for the long-pressed row; without a listener the
                // menu stays empty.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
