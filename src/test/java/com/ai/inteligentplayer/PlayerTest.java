/*
 * Robolectric tests of the player and song list screens. Each starts the app with
 * AppRun.FirstStart, works buttons, menus, dialogs and touches, and checks the AppAgent state
 * against what the views show. Player starts playback from the main list's first row and opens
 * MediaController. Touch sends one synthetic event aimed at the centre of one view in the
 * coordinates of another, and Item inflates player_menu into a throwaway PopupMenu so that a real
 * MenuItem can be passed to onMenuItemClick. Deletes act on the sample songs copied to the
 * emulated storage, so file checks see real files.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Looping;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.Activities.MediaController;
import com.ai.inteligentplayer.UI.Activities.SongList;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The screen size is fixed by qualifiers because rows are read through getChildAt, which covers
 * only the rows laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlayerTest
{
    /** Starts the app, plays Recently Added and opens the player screen. */
    static MediaController Player() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        Screens.Tap(Screens.List(main), 0);
        // Open returns the MediaController screen the tap started.
        return Screens.Open(MediaController.class);
    }

    static void Touch(View view, int action, View at)
    {
        // Both window locations are read so the point is given in view's own coordinates: view at
        // (0,200) and a 40 by 60 target at (20,320) give (40,150).
        int[] list = new int[2], target = new int[2];
        view.getLocationInWindow(list);
        at.getLocationInWindow(target);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                target[0] - list[0] + at.getWidth() / 2f, target[1] - list[1] + at.getHeight() / 2f, 0));
    }

    /** The song menu's item, as the menu would hand it to the screen. */
    static android.view.MenuItem Item(int id)
    {
        // A PopupMenu with no anchor serves only as a Menu to inflate into, giving real items with
        // the menu's ids.
        Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), null).getMenu();
        new android.view.MenuInflater(RuntimeEnvironment.getApplication()).inflate(R.menu.player_menu, menu);
        return menu.findItem(id);
    }

    @Test
    public void PlayerScreenShowsTheSongAndDrivesLoopShuffleAndTheQueue() throws Exception
    {
        MediaController player = Player();
        AppAgent agent = AppAgent.GetInstance();
        assertEquals(agent.GetCurrentSong().GetTitle(), ((TextView) player.findViewById(R.id.tv_songTitle)).getText().toString());
        assertEquals(agent.GetCurrentSong().Artist, ((TextView) player.findViewById(R.id.tv_singer)).getText().toString());
        // The play button shows the pause icon while a song plays.
        assertEquals(android.R.drawable.ic_media_pause, Screens.Icon(player, R.id.media_play));

        // Each click moves looping on one step, NONE to ALBUM to SONG and back to NONE, with a
        // matching icon.
        player.findViewById(R.id.media_loop).performClick();
        assertEquals(Looping.ALBUM, agent.LoopingStatus);
        assertEquals(R.drawable.ic_loop_active, Screens.Icon(player, R.id.media_loop));
        player.findViewById(R.id.media_loop).performClick();
        assertEquals(Looping.SONG, agent.LoopingStatus);
        assertEquals(R.drawable.ic_loop_active_one, Screens.Icon(player, R.id.media_loop));
        player.findViewById(R.id.media_loop).performClick();
        assertEquals(Looping.NONE, agent.LoopingStatus);
        // Shuffle toggles on and off, showing the active icon while on.
        player.findViewById(R.id.media_shuffle).performClick();
        assertTrue(agent.IsShufflingOn());
        assertEquals(R.drawable.ic_shuffle_active, Screens.Icon(player, R.id.media_shuffle));
        player.findViewById(R.id.media_shuffle).performClick();
        assertFalse(agent.IsShufflingOn());

        ListView queue = (ListView) player.findViewById(R.id.playingQeu);
        // 5 rows, one per queued song; the equalizer mark shows only on row 0, the song playing.
        assertEquals(5, queue.getChildCount());
        assertEquals(View.VISIBLE, queue.getChildAt(0).findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(View.GONE, queue.getChildAt(1).findViewById(R.id.equalizer_view).getVisibility());
        // Tapping row 3 plays it.
        Screens.Tap(queue, 3);
        assertEquals(3, agent.GetPlayingIndex());
        Song playing = agent.GetCurrentSong(), third = agent.GetPlayingQue().get(2);

        // Drag the third row by its picture onto the first.
        View handle = queue.getChildAt(2).findViewById(R.id.iv_songimg);
        // DOWN on row 2's picture starts the queue's drag; the MOVE is swallowed, and UP over row
        // 0 drops row 2 there.
        Touch(queue, MotionEvent.ACTION_DOWN, handle);
        Touch(queue, MotionEvent.ACTION_MOVE, queue.getChildAt(0));
        Touch(queue, MotionEvent.ACTION_UP, queue.getChildAt(0));
        // Rows 0 and 1 shift down by one while row 3 stays put, so the playing song keeps index 3.
        assertSame(third, agent.GetPlayingQue().get(0));
        assertSame(playing, agent.GetCurrentSong());
        assertEquals(3, agent.GetPlayingIndex());

        // Next moves to index 4; Idle lets the screen show the new title.
        player.findViewById(R.id.media_ff).performClick();
        AppRun.Idle();
        assertEquals(4, agent.GetPlayingIndex());
        assertEquals(agent.GetCurrentSong().GetTitle(), ((TextView) player.findViewById(R.id.tv_songTitle)).getText().toString());
        // Tapping the title opens the album's song list, so the list title becomes the album.
        player.findViewById(R.id.tv_songTitle).performClick();
        assertEquals(agent.GetCurrentSong().Album, PersistanceAccess.SongListTitle);

        // A closed player screen updates no more.
        ActivityController<MediaController> screen = Robolectric.buildActivity(MediaController.class).setup();
        screen.pause().stop().destroy();
        // Read by reflection: once destroyed, the screen's private handler must have no pending
        // mUpdateTimeTask.
        assertFalse(((Handler) AppRun.Get(screen.get(), "mhandler")).hasCallbacks((Runnable) AppRun.Get(screen.get(), "mUpdateTimeTask")));
    }

    static int PosterWidth(android.app.Activity activity, int view)
    {
        // Width in pixels of the bitmap the image view draws; the cast fails unless it holds a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(view)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void TheSongsPictureShowsOnTheMainAndPlayerScreens() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        AppAgent agent = AppAgent.GetInstance();
        ArrayList<Song> sunrise = new ArrayList<>(agent.GetAlbumSongs("Sunrise"));
        // Sorted by title, index 0 is Evening Tide and index 1 is Morning Light, as the checks
        // below expect.
        sunrise.sort((a, b) -> a.Title.compareTo(b.Title));
        agent.PlayFromSongList(sunrise, 0);
        AppRun.Idle();
        // The floating button opens the player screen.
        main.findViewById(R.id.fab).performClick();
        MediaController player = Screens.Open(MediaController.class);
        // Evening Tide has no picture, so the 96 pixel launcher picture; Morning Light carries a 40 pixel one.
        assertEquals(96, PosterWidth(main, R.id.iv_main));
        assertEquals(96, PosterWidth(player, R.id.iv_img));
        // Next plays Morning Light, and both screens switch to its 40 pixel picture.
        player.findViewById(R.id.media_ff).performClick();
        assertEquals("Morning Light", agent.GetCurrentSong().Title);
        assertEquals(40, PosterWidth(main, R.id.iv_main));
        assertEquals(40, PosterWidth(player, R.id.iv_img));
    }

    @Test
    public void SongMenuSharesDeletesAndGoesToAlbumArtistAndFolder() throws Exception
    {
        MediaController player = Player();
        AppAgent agent = AppAgent.GetInstance();
        Song city = null;
        // Finds City Lights in the queue; with several matches the last would win.
        for (Song song : agent.GetPlayingQue())
            if ("City Lights".equals(song.Title))
                city = song;
        agent.Play(agent.GetPlayingQue().indexOf(city));
        // Opens the song menu; the items below are then handed straight to onMenuItemClick.
        player.findViewById(R.id.btn_play_more).performClick();

        player.onMenuItemClick(Item(R.id.mi_share));
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent inside the chooser streams the song's MediaStore URI, built from its Id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, city.Id),
                send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        // Going to the album opens a song list titled with the album name.
        player.onMenuItemClick(Item(R.id.mi_go_to_album));
        assertEquals("Night Drive", Screens.Open(SongList.class).getSupportActionBar().getTitle());
        player.onMenuItemClick(Item(R.id.mi_google_album));
        // The search link ends with the album name, its space encoded as a plus.
        assertTrue(shadowOf(player).getNextStartedActivity().getData().toString().endsWith("Night+Drive"));
        player.onMenuItemClick(Item(R.id.mi_go_to_directory));
        // Going to the folder fills the song list with that folder's 2 songs, titled with its
        // name.
        assertEquals("Night Drive", PersistanceAccess.SongListTitle);
        assertEquals(2, PersistanceAccess.SongListSongs.size());

        // "Bob Grey & Cara Green": the user picks one of them.
        player.onMenuItemClick(Item(R.id.mi_go_to_artist));
        AppRun.Idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pick dialog lists 3 rows; row 1 is Bob Grey.
        assertEquals(3, pick.getListView().getAdapter().getCount());
        Screens.Tap(pick.getListView(), 1);
        assertEquals("Bob Grey", Screens.Open(SongList.class).getSupportActionBar().getTitle());
        assertEquals(2, PersistanceAccess.SongListSongs.size());
        // Choosing a row opens that artist's 2 songs and closes the dialog.
        assertFalse(pick.isShowing());

        // Delete asks first; the positive button confirms it.
        player.onMenuItemClick(Item(R.id.mi_del));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.Idle();
        assertFalse(new File(city.Path).exists());
        assertFalse(agent.GetPlayingQue().contains(city));
        // The file is gone and the queue shows 4 rows instead of 5.
        assertEquals(4, ((ListView) player.findViewById(R.id.playingQeu)).getAdapter().getCount());
    }

    static SongList Open(ArrayList<Song> songs, MainActivity main)
    {
        // The title is always Night Drive, whatever songs are passed.
        Utility.ShowSongList(songs, "Night Drive", main);
        return Screens.Open(SongList.class);
    }

    @Test
    public void SongListPlaysSelectsAppendsAndDeletes() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        AppAgent agent = AppAgent.GetInstance();
        // Sunrise is already playing, so later plays and appends change an existing queue.
        agent.PlayFromSongList(agent.GetAlbumSongs("Sunrise"), 0);
        ArrayList<Song> album = new ArrayList<>(agent.GetAlbumSongs("Night Drive"));
        SongList list = Open(album, main);
        ListView rows = (ListView) list.findViewById(R.id.listview);

        Screens.Tap(rows, 1);
        assertSame(album.get(1), agent.GetCurrentSong());
        // Tapping a row plays it and closes the screen.
        assertTrue(list.isFinishing());

        list = Open(album, main);
        rows = (ListView) list.findViewById(R.id.listview);
        // A long click starts selection, marking row 0 with the pink check box.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        AppRun.Idle();
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(R.drawable.ic_check_box_pink, shadowOf(((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.iv_selected)).getDrawable()).getCreatedFromResId());
        // Unselect all hides every mark.
        shadowOf(list).clickMenuItem(R.id.mi_un_select_all);
        AppRun.Idle();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
        shadowOf(list).clickMenuItem(R.id.mi_select_all);
        shadowOf(list).clickMenuItem(R.id.mi_append);
        // Appending both Night Drive songs to a queue of 2 gives 4, and the screen closes.
        assertEquals(4, agent.GetPlayingQue().size());
        assertTrue(list.isFinishing());

        list = Open(album, main);
        shadowOf(list).clickMenuItem(R.id.mi_select_all);
        shadowOf(list).clickMenuItem(R.id.mi_play);
        assertSame(album.get(0), agent.GetCurrentSong());
        // Play replaces the queue with the 2 selected songs, starting at the first.
        assertEquals(2, agent.GetPlayingQue().size());

        list = Open(album, main);
        rows = (ListView) list.findViewById(R.id.listview);
        Song second = album.get(1);
        // Only row 1 is selected before sharing and deleting.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        shadowOf(list).clickMenuItem(R.id.mi_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        shadowOf(list).clickMenuItem(R.id.mi_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.Idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(new File(second.Path).exists());
        assertFalse(((android.view.MenuItem) AppRun.Get(list, "mi_delete")).isVisible());
        // After the delete, 1 row is left, its file is gone, the delete item hides and no mark
        // remains.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
    }
}
