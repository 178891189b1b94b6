/*
 * Robolectric tests of how the agent learns from listening. Each test starts the app through
 * AppRun, plays songs or writes sessions straight into the last-played log, then calls
 * AppRun.Start again, because the learning shows only on the next start, when sessions become
 * hidden playlists. Helpers reach into the agent by reflection: Hidden reads its private
 * allPlaylist map for lists not shown to the user, and Memory returns its memoryManager. The tests
 * check what a finished or skipped song leaves behind, the 70% rule for joining a learned
 * playlist, and that a deleted song leaves disk, every list and the memory tree.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.SongPlayedLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LearningTest
{
    /**
     * Searches GetAllPlayList for an exact name match; null when none has it.
     */
    static PlayList Playlist(String name)
    {
        for (PlayList list : AppAgent.GetInstance().GetAllPlayList())
            if (list.Name.equals(name))
                return list;
        return null;
    }

    /** The learned playlists, which the user does not see. */
    @SuppressWarnings("unchecked")
    static ArrayList<PlayList> Hidden()
    {
        ArrayList<PlayList> hidden = new ArrayList<>();
        for (PlayList list : ((HashMap<String, PlayList>) AppRun.Get(AppAgent.GetInstance(), "allPlaylist")).values())
            if (!list.ShowToUser)
                hidden.add(list);
        return hidden;
    }

    static MemoryManager Memory()
    {
        return (MemoryManager) AppRun.Get(AppAgent.GetInstance(), "memoryManager");
    }

    @Test
    public void FinishedSongsAreLearnedAndTheNextStartMakesThemAPlaylist() throws Exception
    {
        AppRun run = AppRun.FirstStart();
        // Taps row 1 of the main screen's list, which starts a playlist so that a current song
        // exists.
        Screens.Tap(Screens.List(run.main.get()), 1);
        AppAgent agent = AppAgent.GetInstance();
        final PlayList notLearned = Playlist("Not Learned");
        Song first = agent.GetCurrentSong();
        // 61 seconds of clock let the first song finish, so the second is current.
        AppRun.Play(61000);
        Song second = agent.GetCurrentSong();
        // Moving on before the second song ends counts it as skipped.
        agent.PlayNext();
        // WaitFor, because Not Learned is updated on a background thread; of the 5 sample songs,
        // the finished one leaves it and 4 remain.
        AppRun.WaitFor(() -> notLearned.Songs.size() == 4);
        assertFalse(notLearned.Songs.contains(first.Path));
        assertTrue(notLearned.Songs.contains(second.Path));
        assertEquals(first.Path, Playlist("Recently Played").Songs.get(0));
        AppRun.WaitFor(() -> Memory().GetLastSkippedSongs().size() == 1);
        assertEquals(second.Path, Memory().GetLastSkippedSongs().get(0).SongPath);

        // A restart with the same files: the single finished song becomes one hidden playlist, and
        // its log entry now names that playlist.
        AppRun.Start();
        ArrayList<PlayList> learned = Hidden();
        assertEquals(1, learned.size());
        assertEquals(first.Path, learned.get(0).Songs.get(0));
        assertEquals(learned.get(0).Name, Memory().GetAllPlayedLog().get(0).PlayListName);
        assertEquals(first.Path, Playlist("Recently Played").Songs.get(0));
        // Recently Played and Not Learned keep their contents across the restart.
        assertEquals(4, Playlist("Not Learned").Songs.size());
    }

    /** A session that played these songs, as the last-played log keeps it. */
    static void Session(ArrayList<Song> songs, int... which)
    {
        // Each call appends one entry, so a session is the entries written between two starts.
        for (int i : which)
            Memory().MarkedSongPlayed(null, songs.get(i).Path);
    }

    @Test
    public void ASessionJoinsALearnedPlaylistOnlyWhenSeventyPercentOfItIsThere() throws Exception
    {
        AppRun.FirstStart();
        ArrayList<Song> songs = AppAgent.GetInstance().GetAllSong();
        // Songs 0, 1 and 2 become the first learned playlist on the next start.
        Session(songs, 0, 1, 2);
        AppRun.Start();
        assertEquals(1, Hidden().size());
        // Two of three is below 70%: a playlist of its own.
        Session(songs, 0, 1, 3);
        AppRun.Start();
        assertEquals(2, Hidden().size());
        // Three of three joins the first.
        Session(songs, 2, 1, 0);
        AppRun.Start();
        assertEquals(2, Hidden().size());
        ArrayList<SongPlayedLog> log = Memory().GetAllPlayedLog();
        // 9 entries, three sessions of three songs; 0 is from the first session, 6 and 8 from the
        // third, so the third was filed under the first playlist.
        assertEquals(9, log.size());
        assertEquals(log.get(0).PlayListName, log.get(8).PlayListName);
        assertEquals(log.get(0).PlayListName, log.get(6).PlayListName);
    }

    @Test
    public void ADeletedSongIsGoneFromDiskListsAndMemory() throws Exception
    {
        AppRun.FirstStart();
        ArrayList<Song> songs = AppAgent.GetInstance().GetAlbumSongs("Night Drive");
        // The first two Night Drive songs form one session, so after the restart they make one
        // hidden playlist and get entries in the memory tree.
        Session(songs, 0, 1);
        AppRun.Start();
        AppAgent agent = AppAgent.GetInstance();
        Song city = agent.GetArtistSongs("Cara Green").get(0);
        // City Lights is the Night Drive song credited to Cara Green, and it is in the tree before
        // deletion.
        assertTrue(Memory().GetSongMemoryTree().containsKey(city.Path));

        assertTrue(agent.DeleteSong(city.Path));
        assertFalse(new File(city.Path).exists());
        // 4 of the 5 sample songs remain, and Night Drive drops from 2 to 1.
        assertEquals(4, agent.GetAllSong().size());
        assertEquals(1, agent.GetAlbumSongs("Night Drive").size());
        assertFalse(agent.GetArtistSongs("Bob Grey").contains(city));
        assertTrue(agent.GetArtistSongs("Cara Green").isEmpty());
        assertFalse(Playlist("Not Learned").Songs.contains(city.Path));
        assertFalse(Hidden().get(0).Songs.contains(city.Path));
        // The tree is cleaned on a background thread, hence the wait.
        AppRun.WaitFor(() -> !Memory().GetSongMemoryTree().containsKey(city.Path));
        // Of the session's two log entries, only the one for the remaining song is left.
        assertEquals(1, Memory().GetAllPlayedLog().size());
        for (PlayList list : Memory().GetAllPlayList().values())
            assertFalse(list.Songs.contains(city.Path));

        // After a fresh start, the media database still gives 4 songs and Bob Grey has 1.
        AppRun.Start();
        assertEquals(4, AppAgent.GetInstance().GetAllSong().size());
        assertEquals(1, AppAgent.GetInstance().GetArtistSongs("Bob Grey").size());
    }
}
