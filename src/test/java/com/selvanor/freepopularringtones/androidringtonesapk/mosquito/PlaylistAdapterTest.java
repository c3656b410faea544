/*
 * Checks PlaylistAdapter inside a RecyclerView in a Robolectric activity: rows show item titles
 * and descriptions, the current track's row is coloured by the list's player state, and taps and
 * long presses report row positions. The test class itself serves as both the click and the
 * context-menu listener, recording positions in two lists. row() measures and lays out the
 * recycler every time it is called, so view holders are bound again after each
 * notifyDataSetChanged before a row is read.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
  private final List<Integer> clicks = new ArrayList<Integer>();
  private final List<Integer> menus = new ArrayList<Integer>();
  private RecyclerView recycler;
  private PlaylistAdapter adapter;
  private Playlist playlist;

  @Override
  public void onItemClick(int position)
  {
    clicks.add(position);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // The item id is set to the position, and adding an item gives the long press a menu to show.
    menu.add(Menu.FIRST, position, 0, "Set as ringtone");
    menus.add(position);
  }

  @Before
  public void setUp()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    playlist = new Playlist();
    playlist.items.add(new AudioItem("One", "one.wav", "First", AudioItem.Source.ASSET));
    playlist.items.add(new AudioItem("Two", "two.wav", "Second", AudioItem.Source.ASSET));
    adapter = new PlaylistAdapter(activity, this, this, null, R.layout.audio_list_row_audio303327);
    recycler = new RecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(adapter);
    activity.setContentView(recycler);
  }

  private View row(int position)
  {
    // Fixed 480x800 size, so two rows fit and both view holders exist when they are looked up.
    recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 800);
    return recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View row, int id)
  {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void rowsShowThePlaylistAndMarkTheCurrentTrackByPlayerState()
  {
    assertEquals(0, adapter.getItemCount());
    // An adapter with no list has no rows and returns null instead of throwing.
    assertNull(adapter.getItem(0));

    adapter.setPlaylist(playlist);
    assertEquals(2, adapter.getItemCount());
    assertEquals("Two", text(row(1), R.id.row_title));
    assertEquals("Second", text(row(1), R.id.row_description));
    assertEquals("Two", adapter.getItem(1).title);
    assertNull(adapter.getItem(2));
    // Both ends out of range, 2 and -1, return null.
    assertNull(adapter.getItem(-1));
    Drawable plain = row(0).getBackground();

    playlist.setCurrentIndex(1);
    playlist.playerState = AudioService.State.Playing;
    // Changing the list's fields sends no notice to the adapter, so rows are rebound only after
    // notifyDataSetChanged.
    adapter.notifyDataSetChanged();
    assertEquals(PlaylistAdapter.PLAYING_COLOR, ((ColorDrawable) row(1).getBackground()).getColor());
    // Only the current row is coloured; the other keeps the background it had before.
    assertEquals(plain, row(0).getBackground());

    playlist.playerState = AudioService.State.Paused;
    adapter.notifyDataSetChanged();
    assertEquals(PlaylistAdapter.PAUSED_COLOR, ((ColorDrawable) row(1).getBackground()).getColor());

    playlist.playerState = AudioService.State.Stopped;
    adapter.notifyDataSetChanged();
    // Stopped drops the colour, so the background is no longer a ColorDrawable.
    assertNotEquals(ColorDrawable.class, row(1).getBackground().getClass());
  }

  @Test
  public void aTapAndALongPressReportTheRowPosition()
  {
    adapter.setPlaylist(playlist);

    row(1).performClick();
    // performLongClick returns true only if the long press was handled, here by the context menu.
    assertTrue(row(0).performLongClick());

    assertEquals(List.of(1), clicks);
    assertEquals(List.of(0), menus);
  }
}
