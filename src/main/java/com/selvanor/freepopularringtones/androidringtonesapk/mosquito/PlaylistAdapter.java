/*
 * Binds each track of a playlist to a row that shows its title and description. Row taps and
 * context-menu requests go to the two listeners, together with the row's current adapter position.
 * Only the row at the playlist's current index is tinted, by the player state; every other row
 * gets back the background its layout was inflated with. A null playlist shows no rows.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description. The current track's row is tinted
 * by the playlist's player state; a tap and a long press (context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public interface OnItemClickListener
  {
    void onItemClick(int position);
  }

  public interface OnItemContextListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /** Background of the current row while playing. */
  static final int PLAYING_COLOR = 0x4D1565C0;
  /** Background of the current row while paused. */
  static final int PAUSED_COLOR = 0x33FF6F00;

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextListener contextListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener, Playlist playlist, int rowLayoutRes)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Every row is rebound, so both the row count and the current-row tint follow the new
    // playlist.
    notifyDataSetChanged();
  }

  /** The item at the position, or null. */
  public AudioItem getItem(int position)
  {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The position is read at click time, not at bind time, so it stays correct after rows
        // move. It is RecyclerView.NO_POSITION (-1) while the row is being removed.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        // Follows the same position rule as the tap; the listener fills the menu for that row.
        contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
  {
    RowHolder holder = (RowHolder) viewHolder;
    // Not null-checked: RecyclerView binds only positions below getItemCount, which is 0 when
    // there is no playlist.
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // null for every row except the current one, so only that row can be tinted.
    AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
    if (state == AudioService.State.Playing)
    {
      holder.itemView.setBackgroundColor(PLAYING_COLOR);
    }
    else if (state == AudioService.State.Paused)
    {
      holder.itemView.setBackgroundColor(PAUSED_COLOR);
    }
    else
    {
      // Rows are recycled, so a row tinted for an earlier position has to be reset here.
      holder.itemView.setBackground(holder.background);
    }
  }

  /** A row's views, and the layout's own background to restore when the row is not marked. */
  static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;
    final Drawable background;

    RowHolder(View view)
    {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      description = (TextView) view.findViewById(R.id.row_description);
      // Captured when the row is created, before any tint, so it is the layout's own background,
      // which may be null.
      background = view.getBackground();
    }
  }
}
