/*
 * Robolectric tests that drive the app through its screens as a user would: the main list, the
 * drawer, the song tabs, the directory browser, intelligent play, the play bar, the player and the
 * search screen. After each tap they check the agent's playing state and the views. Screens
 * helpers find the shown list, tap it, pick drawer items and open the activity the app last
 * started, while Row and Name turn a visible name into a list position. Learn writes a hidden
 * playlist and a played log straight into MemoryManager, so the app must be started again
 * afterwards for the intelligent-play tests to see them.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.SongPlayedLog;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.Activities.MediaController;
import com.ai.inteligentplayer.UI.Activities.SearchResultsActivity;
import com.ai.inteligentplayer.UI.Activities.SongList;
import com.ai.inteligentplayer.UI.MenuFragment.IntelligentPlayMenu;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.AlbumsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.ArtistsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.SongAdapter;
import com.ai.inteligentplayer.UI.PersistanceAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Scans the rows by the name Name gives each one; a name that is not listed fails the test
     * with an AssertionError instead of returning -1.
     */
    static int Row(ListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Name(list, i).equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    /**
     * Album and artist adapters give their names directly; any other adapter is treated as a
     * directory list whose items are File objects, named by file name.
     */
    static String Name(ListView list, int row)
    {
        Object adapter = list.getAdapter();
        if (adapter instanceof AlbumsAdapter)
            return ((AlbumsAdapter) adapter).GetAlbumName(row);
        if (adapter instanceof ArtistsAdapter)
            return ((ArtistsAdapter) adapter).GetName(row);
        return ((File) list.getAdapter().getItem(row)).getName();
    }

    @Test
    public void TappedPlaylistPlaysItsFirstSong() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        // Row 1 of the main screen's list is a playlist; tapping it must play that playlist's
        // first song path and start the player screen.
        Screens.Tap(Screens.List(main), 1);
        AppAgent agent = AppAgent.GetInstance();
        assertEquals(agent.GetAllPlayList().get(1).Songs.get(0), agent.GetCurrentSong().Path);
        assertTrue(agent.IsPlaying());
        Screens.Open(MediaController.class);
    }

    @Test
    public void SongsScreenPlaysASongAndOpensAlbumsAndArtists() throws Exception
    {
        AppRun run = AppRun.FirstStart();
        MainActivity main = run.main.get();
        Screens.Drawer(main, R.id.nav_song);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_a);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Tab 0 lists the songs, tab 1 the albums and tab 2 the artists, as the selections below
        // use them.
        assertEquals(3, tabs.getTabCount());
        ListView list = Screens.List(main);
        assertEquals(5, list.getAdapter().getCount());
        Song song = ((SongAdapter) list.getAdapter()).GetValue(2);
        Screens.Tap(list, 2);
        assertSame(song, AppAgent.GetInstance().GetCurrentSong());
        assertTrue(AppAgent.GetInstance().IsPlaying());
        Screens.Open(MediaController.class);

        tabs.getTabAt(1).select();
        list = Screens.List(main);
        Screens.Tap(list, Row(list, "Night Drive"));
        assertEquals("Night Drive", Screens.Open(SongList.class).getSupportActionBar().getTitle());
        // Opening an album hands its title and its two songs to SongList through the static fields
        // of PersistanceAccess, which the artist check below reads directly.
        assertEquals(2, PersistanceAccess.SongListSongs.size());

        tabs.getTabAt(2).select();
        list = Screens.List(main);
        Screens.Tap(list, Row(list, "Cara Green"));
        assertEquals("Cara Green", PersistanceAccess.SongListTitle);
        assertEquals("City Lights", PersistanceAccess.SongListSongs.get(0).GetTitle());

        Screens.Drawer(main, R.id.nav_playlist);
        // Choosing the playlist screen hides the tabs, and coming back to the song screen lists
        // all five songs again.
        assertEquals(View.GONE, tabs.getVisibility());
        Screens.Drawer(main, R.id.nav_song);
        assertEquals(5, Screens.List(main).getAdapter().getCount());

        // Recreating the activity must show the tab bar again on the new main activity, with the
        // song screen last chosen.
        run.main.recreate();
        AppRun.Idle();
        assertEquals(View.VISIBLE, run.main.get().findViewById(R.id.tab_a).getVisibility());
    }

    @Test
    public void DirectoryScreenPlaysAFolderGoesBackAndShowsAnEmptyFolder() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        // The empty folder is made before the directory screen opens, so it shows in the Music
        // listing.
        new File(AppRun.MusicFolder(), "Empty").mkdir();
        Screens.Drawer(main, R.id.nav_directory);
        ListView list = Screens.List(main);
        Screens.Tap(list, 0);
        Screens.Tap(list, Row(list, "Music"));
        // The four names must come in this sorted order: three folders and one file.
        assertEquals("Empty Night Drive Sunrise untitled_song.mp3", Name(list, 0) + " " + Name(list, 1) + " " + Name(list, 2) + " " + Name(list, 3));
        Screens.Tap(list, Row(list, "Sunrise"));
        // Tapping a file plays it from its folder's queue: "Morning Light" plays while "Evening
        // Tide" is first in that queue.
        Screens.Tap(list, Row(list, "morning_light.mp3"));
        AppAgent agent = AppAgent.GetInstance();
        assertEquals("Morning Light", agent.GetCurrentSong().GetTitle());
        assertEquals("Evening Tide", agent.GetPlayingQue().get(0).GetTitle());
        Screens.Open(MediaController.class);

        // Back goes up from Sunrise to Music, which lists four entries.
        main.onBackPressed();
        assertEquals(4, list.getAdapter().getCount());
        View hint = main.findViewById(R.id.frame).findViewById(R.id.rl_search_hint);
        // The search hint stays hidden for a folder with entries and shows for the empty one.
        assertEquals(View.GONE, hint.getVisibility());
        Screens.Tap(list, Row(list, "Empty"));
        assertEquals(View.VISIBLE, hint.getVisibility());

        // The folder shown last is gone when the screen comes back: the storage roots show.
        Screens.Drawer(main, R.id.nav_playlist);
        new File(AppRun.MusicFolder(), "Empty").delete();
        Screens.Drawer(main, R.id.nav_directory);
        // The first row is now the music folder's parent, and no activity has started since the
        // player was opened above.
        assertEquals(AppRun.MusicFolder().getParentFile().getName(), Name(Screens.List(main), 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void IntelligentPlayWithNothingLearnedAsksThenShufflesAllSongs() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        Screens.Drawer(main, R.id.nav_i_play);
        // With nothing learned, the screen asks first; the positive button turns shuffle on over
        // all five songs and starts playback.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.Idle();
        AppAgent agent = AppAgent.GetInstance();
        assertTrue(agent.IsShufflingOn());
        assertEquals(5, agent.GetPlayingQue().size());
        assertTrue(agent.IsPlaying());
        assertEquals(agent.GetCurrentSong().GetTitle(),
                ((TextView) main.findViewById(R.id.frame).findViewById(R.id.tv_songTitle)).getText().toString());

        // Leaving the screen ends its updates and the agent's hold on it.
        IntelligentPlayMenu screen = (IntelligentPlayMenu) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        Screens.Drawer(main, R.id.nav_playlist);
        // The handler and runnable are private and are read through AppRun.Get: the update task
        // must no longer be queued, and the agent's mediaController field must be null.
        assertFalse(((Handler) AppRun.Get(screen, "mhandler")).hasCallbacks((Runnable) AppRun.Get(screen, "mUpdateTimeTask")));
        assertNull(AppRun.Get(agent, "mediaController"));
    }

    /** Writes a hidden learned playlist and a played log of it at this time of day, as past sessions would. */
    static ArrayList<Song> Learn(long... playedAgo) throws Exception
    {
        ArrayList<Song> songs = AppAgent.GetInstance().GetAlbumSongs("Sunrise");
        // Copied before addAll, so the list that GetAlbumSongs returned is left as it was.
        songs = new ArrayList<>(songs);
        songs.addAll(AppAgent.GetInstance().GetAlbumSongs("Night Drive"));
        // Instance is cleared through reflection, so GetMemoryManager is called on the memory
        // folder with no earlier instance in place.
        AppRun.SetStatic(MemoryManager.class, "Instance", null);
        MemoryManager memory = MemoryManager.GetMemoryManager(AppRun.MemoryFolder());
        // The "learned" playlist holds the Sunrise songs, then the Night Drive songs; the log
        // entries below name it.
        memory.CreatePlayList(memory.GetAllPlayList(), "learned", false, false, songs);
        Calendar now = Calendar.getInstance();
        ArrayList<SongPlayedLog> logs = new ArrayList<>();
        // One entry per age, each for the song at the same index, so playedAgo must not be longer
        // than the song list; PlayedTime is now minus that age in milliseconds.
        for (int i = 0; i < playedAgo.length; i++)
        {
            SongPlayedLog log = new SongPlayedLog();
            log.SongPath = songs.get(i).Path;
            log.PlayListName = "learned";
            log.PlayedTime = System.currentTimeMillis() - playedAgo[i];
            // The minute of the day now, e.g. 14:30 gives 14 * 60 + 30 = 870, so every entry
            // matches this time of day while PlayedTime sets how long ago it was.
            log.PlayedDayOfMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            logs.add(log);
        }
        memory.WritePlayedLog(logs);
        return songs;
    }

    /**
     * One hour in milliseconds: 3,600,000.
     */
    static final long HOUR = 3600 * 1000;

    @Test
    public void IntelligentPlayPlaysTheLearnedPlaylistLeavingOutRecentSongs() throws Exception
    {
        AppRun.FirstStart();
        // Played two days ago, except the second song, played an hour ago.
        ArrayList<Song> learned = Learn(48 * HOUR, HOUR, 48 * HOUR, 48 * HOUR);
        MainActivity main = AppRun.Start().main.get();
        Screens.Drawer(main, R.id.nav_i_play);
        AppAgent agent = AppAgent.GetInstance();
        // Three songs are played through, and each must be learned song 0, 2 or 3, never song 1,
        // which was played an hour ago.
        for (int i = 0; i < 3; i++)
        {
            assertTrue(agent.IsPlaying());
            String playing = agent.GetCurrentSong().Path;
            assertTrue(playing.equals(learned.get(0).Path) || playing.equals(learned.get(2).Path) || playing.equals(learned.get(3).Path));
            AppRun.Play(61000);
        }
    }

    @Test
    public void PlayBarShowsTheSongAndDrivesThePlayer() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        View bar = main.findViewById(R.id.toolbar_app_bottom);
        // The bottom play bar stays hidden until something plays.
        assertEquals(View.GONE, bar.getVisibility());
        Screens.Tap(Screens.List(main), 0);
        AppAgent agent = AppAgent.GetInstance();
        assertEquals(View.VISIBLE, bar.getVisibility());
        TextView name = (TextView) main.findViewById(R.id.TVsongName);
        assertEquals(agent.GetCurrentSong().GetTitle(), name.getText().toString());

        // btn_ply toggles: the first click pauses and shows the play icon, the second resumes
        // playback.
        main.findViewById(R.id.btn_ply).performClick();
        assertFalse(agent.IsPlaying());
        assertEquals(android.R.drawable.ic_media_play, Screens.Icon(main, R.id.btn_ply));
        main.findViewById(R.id.btn_ply).performClick();
        AppRun.Idle();
        assertTrue(agent.IsPlaying());
        // Next moves to index 1 and previous back to 0, and the bar's song name follows the
        // current song.
        main.findViewById(R.id.btn_next).performClick();
        AppRun.Idle();
        assertEquals(1, agent.GetPlayingIndex());
        assertEquals(agent.GetCurrentSong().GetTitle(), name.getText().toString());
        main.findViewById(R.id.btn_pre).performClick();
        AppRun.Idle();
        assertEquals(0, agent.GetPlayingIndex());
        // Tapping the song name in the bar opens the player screen.
        name.performClick();
        Screens.Open(MediaController.class);
    }

    @Test
    public void SearchFiltersAsTheUserTypesAndOpensOrPlaysWhatItFinds() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        // The search menu item starts SearchResultsActivity, which Screens.Open then builds.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        SearchResultsActivity search = Screens.Open(SearchResultsActivity.class);
        AppRun.Idle();
        SearchView searchView = Screens.Find(search.getWindow().getDecorView(), SearchView.class);
        ViewGroup pages = (ViewGroup) search.findViewById(R.id.container);
        // setQuery with submit false filters as the user types: the first page lists the two
        // artists matching "bob", and tapping one opens SongList titled "Bob Grey".
        searchView.setQuery("bob", false);
        ListView artists = Screens.Find(pages.getChildAt(0), ListView.class);
        assertEquals(2, artists.getAdapter().getCount());
        Screens.Tap(artists, 0);
        assertEquals("Bob Grey", Screens.Open(SongList.class).getSupportActionBar().getTitle());

        // A query with no match shows "Nothing found" in the first page's hint.
        searchView.setQuery("zzz", false);
        TextView hint = (TextView) pages.getChildAt(0).findViewById(R.id.tv_search_hint);
        assertEquals("Nothing found", hint.getText().toString());

        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(2).select();
        AppRun.Idle();
        searchView.setQuery("light", false);
        // After switching to tab 2, the songs page is found by its adapter type rather than its
        // position; songs stays null if no page holds a SongAdapter.
        ListView songs = null;
        for (int i = 0; i < pages.getChildCount(); i++)
            if (Screens.Find(pages.getChildAt(i), ListView.class).getAdapter() instanceof SongAdapter)
                songs = Screens.Find(pages.getChildAt(i), ListView.class);
        assertEquals(2, songs.getAdapter().getCount());
        // Tapping a song result plays that song and finishes the search activity.
        Screens.Tap(songs, 1);
        assertSame(((SongAdapter) songs.getAdapter()).GetValue(1), AppAgent.GetInstance().GetCurrentSong());
        assertTrue(search.isFinishing());

        // A search handed in by the system filters the first tab.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob");
        // A new activity built from an ACTION_SEARCH intent with QUERY "bob" must show the same
        // two artists without any typing.
        search = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        AppRun.Idle();
        pages = (ViewGroup) search.findViewById(R.id.container);
        assertEquals(2, Screens.Find(pages.getChildAt(0), ListView.class).getAdapter().getCount());
    }
}
