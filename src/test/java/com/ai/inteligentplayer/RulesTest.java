/*
 * Robolectric tests of the player agent's queue rules and of small helpers: shuffling, reordering
 * and deleting in the playing queue, the end of the queue on the player screen, intelligent play
 * from a learned log, artist name splitting, search filters in the adapters, and time and progress
 * conversions. Most tests start from AppRun.FirstStart and read state through
 * AppAgent.GetInstance, so their expected counts depend on the songs that setup provides (five
 * songs, two matching "light", five artists). Playing gives the shared start: every song queued
 * and the one at a chosen index playing.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.Utilities.GetDeviceSongUtility;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.Activities.MediaController;
import com.ai.inteligentplayer.UI.MenuFragment.IntelligentPlayMenu;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.AlbumsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.ArtistsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.SongAdapter;
import com.ai.inteligentplayer.UI.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * The index must be below the five songs setup provides; the tests here pass 2, 3 and 4.
     */
    static AppAgent Playing(int index) throws Exception
    {
        AppRun.FirstStart();
        AppAgent agent = AppAgent.GetInstance();
        agent.PlayFromSongList(agent.GetAllSong(), index);
        AppRun.Idle();
        return agent;
    }

    @Test
    public void ShuffleKeepsTheCurrentSongFirstAndPlaysEachOnce() throws Exception
    {
        AppAgent agent = Playing(2);
        Song current = agent.GetCurrentSong();
        agent.SetShufflingOn();
        @SuppressWarnings("unchecked")
        ArrayList<Song> shuffled = (ArrayList<Song>) AppRun.Get(agent, "shuffleQue");
        assertSame(current, shuffled.get(0));
        HashSet<Song> played = new HashSet<>();
        played.add(current);
        // The current song plus four PlayNext results must give five distinct songs, so the
        // shuffle covers the whole queue once with no repeats; a fifth PlayNext returns false
        // because the shuffled queue is used up.
        for (int i = 0; i < 4; i++)
        {
            assertTrue(agent.PlayNext());
            played.add(agent.GetCurrentSong());
        }
        assertEquals(5, played.size());
        assertFalse(agent.PlayNext());

        // Edge case: with a one-song queue, SetShufflingOn still returns true and that song stays
        // current.
        agent.PlayFromSongList(new ArrayList<>(Arrays.asList(current)), 0);
        assertTrue(agent.SetShufflingOn());
        assertSame(current, agent.GetCurrentSong());
    }

    @Test
    public void QueueOrderChangesKeepThePlayingSong() throws Exception
    {
        AppAgent agent = Playing(3);
        Song current = agent.GetCurrentSong();
        ArrayList<Song> reversed = new ArrayList<>(agent.GetPlayingQue());
        java.util.Collections.reverse(reversed);
        // The current song s3 sits at index 3, and reversed is s4 s3 s2 s1 s0. The test expects a
        // four-song list, one short of the queue, to leave the index at 3. The full reversed list
        // then moves s3 to index 1, and the index follows the song.
        agent.PlayingQueOrderChange(new ArrayList<>(reversed.subList(0, 4)));
        assertEquals(3, agent.GetPlayingIndex());
        agent.PlayingQueOrderChange(reversed);
        assertEquals(1, agent.GetPlayingIndex());
        assertSame(current, agent.GetCurrentSong());

        // Deleting a song before the playing one keeps the same song playing.
        assertTrue(agent.DeleteSong(agent.GetPlayingQue().get(0).Path));
        // Removing s4 at index 0 shifts the playing song from index 1 down to 0.
        assertEquals(0, agent.GetPlayingIndex());
        assertSame(current, agent.GetCurrentSong());
        // Deleting the playing song plays the one that takes its place.
        Song next = agent.GetPlayingQue().get(1);
        assertTrue(agent.DeleteSong(current.Path));
        AppRun.Idle();
        assertSame(next, agent.GetCurrentSong());
        assertTrue(agent.IsPlaying());
    }

    @Test
    public void TheQueueEndsWithThePlayerScreenOpenAndPlayStartsTheSongAgain() throws Exception
    {
        // Index 4 is the last of the five songs, so the end of the queue is reached without any
        // PlayNext.
        AppAgent agent = Playing(4);
        AppRun.current.main.get().findViewById(R.id.fab).performClick();
        MediaController player = Screens.Open(MediaController.class);
        // After AppRun.Play(61000), the test expects playback to have stopped with the play icon,
        // not pause, on the player's button.
        AppRun.Play(61000);
        assertFalse(agent.IsPlaying());
        assertEquals(android.R.drawable.ic_media_play, Screens.Icon(player, R.id.media_play));
        // Play at the end of the queue restarts the same last song at index 4 rather than the top
        // of the queue.
        player.findViewById(R.id.media_play).performClick();
        AppRun.Idle();
        assertTrue(agent.IsPlaying());
        assertEquals(4, agent.GetPlayingIndex());
        // Releasing the seek bar after the restart is only required not to throw.
        player.onStopTrackingTouch((android.widget.SeekBar) player.findViewById(R.id.seekSong));
    }

    @Test
    public void IntelligentPlayLearnsFromTheFirstLogEntryAndGoesBackToTheFirstSong() throws Exception
    {
        AppRun.FirstStart();
        // One age means one log entry, for the first learned song only, 48 hours back; a new
        // AppRun.Start then opens intelligent play.
        ArrayList<Song> learned = ScreensTest.Learn(48 * ScreensTest.HOUR);
        MainActivity main = AppRun.Start().main.get();
        Screens.Drawer(main, R.id.nav_i_play);
        AppAgent agent = AppAgent.GetInstance();
        String first = agent.GetCurrentSong().Path;
        // Any of the four learned songs may come first; PlayNext must then change the path, and
        // PlayPrevious must return to exactly that first path.
        assertTrue(first.equals(learned.get(0).Path) || first.equals(learned.get(1).Path)
                || first.equals(learned.get(2).Path) || first.equals(learned.get(3).Path));
        agent.PlayNext();
        AppRun.Idle();
        assertFalse(first.equals(agent.GetCurrentSong().Path));
        assertTrue(agent.PlayPrevious());
        AppRun.Idle();
        assertEquals(first, agent.GetCurrentSong().Path);
    }

    @Test
    public void AStorageRootThatThePhoneDoesNotNameIsNone()
    {
        // No EXTERNAL_STORAGE or SECONDARY_STORAGE is set off a phone.
        assertNull(GetDeviceSongUtility.GetAllMp3File());
    }

    @Test
    public void ArtistNamesSplitOnCommasAndAmpersands()
    {
        // Both ", " and " & " split names, and the spaces around them are dropped; a name with
        // neither gives a one-item list.
        assertEquals(Arrays.asList("A", "B", "C"), Utility.GetAllArtistName("A, B & C"));
        assertEquals(Arrays.asList("Solo"), Utility.GetAllArtistName("Solo"));
    }

    @Test
    public void SearchableAdaptersShowOnlyMatchesIgnoringCase() throws Exception
    {
        AppRun.FirstStart();
        AppAgent agent = AppAgent.GetInstance();
        // Built with true, the adapter starts empty, and Filter returns the match count: "LIGHT"
        // matches two songs regardless of case, while an empty query returns 0 rather than every
        // song.
        SongAdapter songs = new SongAdapter(RuntimeEnvironment.getApplication(), agent.GetAllSong(), true);
        assertEquals(0, songs.getCount());
        assertEquals(2, songs.Filter("LIGHT"));
        assertEquals(0, songs.Filter(""));
        AlbumsAdapter albums = new AlbumsAdapter(RuntimeEnvironment.getApplication(), agent.allAlbums, true);
        assertEquals(1, albums.Filter("rise"));
        // Built with false, the artists adapter returns 0 from Filter("bob") yet still lists all
        // five artists, "Anna Blue" first.
        ArtistsAdapter artists = new ArtistsAdapter(RuntimeEnvironment.getApplication(), agent.allArtists, false);
        assertEquals(0, artists.Filter("bob"));
        assertEquals(5, ((ArrayAdapter<?>) artists).getCount());
        assertEquals("Anna Blue", artists.GetName(0));
    }

    @Test
    public void TimesAndProgressConvert()
    {
        MediaController player = new MediaController();
        IntelligentPlayMenu menu = new IntelligentPlayMenu();
        // Durations of an hour or more show HH:MM:SS (3725000 ms = 1 h 2 min 5 s); shorter ones
        // show MM:SS (65000 ms = 01:05). Both classes must agree.
        assertEquals("01:02:05", player.MilliSecondToHHMMSS(3725000));
        assertEquals("01:05", player.MilliSecondToHHMMSS(65000));
        assertEquals("01:02:05", menu.MilliSecondToHHMMSS(3725000));
        assertEquals("02:05", menu.MilliSecondToHHMMSS(125000));
        // Percentages truncate: 59999 of 120000 is 49.99 %, giving 49. ProgressToTimer(50, 185500)
        // gives 92000, not 92750, so the result comes out in whole seconds.
        assertEquals(25, player.GetProgressPercentage(30000, 120000));
        assertEquals(49, menu.GetProgressPercentage(59999, 120000));
        assertEquals(92000, player.ProgressToTimer(50, 185500));
        assertEquals(92000, menu.ProgressToTimer(50, 185500));
    }
}
