/*
 * Plain JUnit tests of MemoryManager against a temporary folder. Before each test the static
 * singleton is cleared by reflection and a new manager is opened on that folder, so no test sees
 * another's files or cached state. They cover restoring a damaged playlist file from the backup an
 * interrupted write leaves behind, leaving out skips older than 36 hours, a last-played log that
 * empties once read, and the follower order of the song memory tree with deletion of a song.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.SongPlayedLog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MemoryManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MemoryManager memory;

    @Before
    public void Open() throws Exception
    {
        // GetMemoryManager hands back the same object while Instance is set, as the first test
        // checks, so clearing it makes each test open its own folder.
        AppRun.SetStatic(MemoryManager.class, "Instance", null);
        memory = MemoryManager.GetMemoryManager(folder.getRoot());
    }

    /**
     * Only Path is set; it is all the manager reads in these tests.
     */
    static Song Song(String path)
    {
        Song song = new Song();
        song.Path = path;
        return song;
    }

    @Test
    public void ADamagedFileIsRestoredFromTheBackupAnInterruptedWriteLeft() throws Exception
    {
        // A folder with no stored files counts as a new app until the first playlist is written.
        assertTrue(memory.IsNewApp());
        assertSame(memory, MemoryManager.GetMemoryManager(folder.getRoot()));
        memory.CreatePlayList(null, "mine", true, true, Arrays.asList(Song("/a.mp3")));
        assertFalse(memory.IsNewApp());
        File file = new File(folder.getRoot(), "PLAY_LIST.DB"), backup = new File(folder.getRoot(), "PLAY_LIST.DB.BKUP");
        // A finished write leaves no backup behind.
        assertFalse(backup.exists());
        // Mimics a write cut short: the good file is kept as the backup, and the main file is
        // overwritten with three bytes that cannot be read as a playlist.
        Files.copy(file.toPath(), backup.toPath());
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        // The first read recovers the playlist from the backup and removes it; the second shows
        // that the restored main file now reads on its own.
        assertEquals("/a.mp3", memory.GetAllPlayList().get("mine").Songs.get(0));
        assertFalse(backup.exists());
        assertEquals("/a.mp3", memory.GetAllPlayList().get("mine").Songs.get(0));
    }

    @Test
    public void SkipsOlderThan36HoursAreLeftOut() throws Exception
    {
        ArrayList<SongPlayedLog> logs = new ArrayList<>();
        // 37 and 35 hours ago, one either side of the 36 hour limit.
        for (long hours : new long[]{37, 35})
        {
            SongPlayedLog log = new SongPlayedLog();
            log.SongPath = "/" + hours + ".mp3";
            log.PlayedTime = System.currentTimeMillis() - hours * 3600 * 1000;
            logs.add(log);
        }
        // Written as a serialized ArrayList under the manager's file name, so the manager reads it
        // as its own.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder.getRoot(), "LAST_SKIPPED_SONGS.DB"))))
        {
            out.writeObject(logs);
        }
        assertEquals(1, memory.GetLastSkippedSongs().size());
        assertEquals("/35.mp3", memory.GetLastSkippedSongs().get(0).SongPath);
        // A fresh skip is added beside the 35 hour one, making 2.
        memory.MarkedSongSkipped("/now.mp3");
        assertEquals(2, memory.GetLastSkippedSongs().size());
    }

    @Test
    public void TheLastPlayedLogIsReadOnce()
    {
        memory.MarkedSongPlayed(null, "/a.mp3");
        memory.MarkedSongPlayed(null, "/b.mp3");
        assertEquals(2, memory.GetAllLastPlayedLog().size());
        // The second read returns nothing, because reading the log clears it.
        assertEquals(0, memory.GetAllLastPlayedLog().size());
    }

    @Test
    public void TheSongMemoryTreeKeepsFollowersAndForgetsADeletedSong()
    {
        // /a is followed by /b in the first session and by /c in the second, and /c, the later
        // one, is listed first.
        memory.AddSongsInSongMemoryTree(new ArrayList<>(Arrays.asList("/a", "/b", "/c")));
        memory.AddSongsInSongMemoryTree(new ArrayList<>(Arrays.asList("/a", "/c")));
        HashMap<String, ArrayList<String>> tree = memory.GetSongMemoryTree();
        assertEquals(Arrays.asList("/c", "/b"), tree.get("/a"));
        // A follower played again moves up one place.
        memory.AddSongsInSongMemoryTree(new ArrayList<>(Arrays.asList("/a", "/b")));
        tree = memory.GetSongMemoryTree();
        assertEquals(Arrays.asList("/b", "/c"), tree.get("/a"));
        // /c ends both sessions, so it has an entry but no followers.
        assertEquals(Arrays.asList("/c"), tree.get("/b"));
        assertTrue(tree.get("/c").isEmpty());

        memory.CreatePlayList(null, "mine", true, true, Arrays.asList(Song("/b"), Song("/c")));
        // Deleting /c removes its own entry, takes it out of /a's followers and out of the
        // playlist.
        memory.DeleteSong("/c");
        tree = memory.GetSongMemoryTree();
        assertFalse(tree.containsKey("/c"));
        assertEquals(Arrays.asList("/b"), tree.get("/a"));
        assertEquals(Arrays.asList("/b"), memory.GetAllPlayList().get("mine").Songs);
    }
}
