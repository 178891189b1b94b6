package com.ai.inteligentplayer.UI;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * State shared by the screens, the service and the agent for the life of the process.
 */
public class PersistanceAccess
{
    public static ContentResolver contentResolver = null;
    /**
     * The songs and title SongList shows; set just before it opens.
     */
    public static ArrayList<Song> SongListSongs = null;
    public static String SongListTitle = "";
    /**
     * Drawer position of the screen last shown, -1 until one is chosen.
     */
    public static int selectedMenu = -1;
    public static MusicService musicServie = null;
    public static boolean musicBound = false;
    public static Intent palyIntent = null;
    /**
     * The directory screen's open folder, null while the storage roots are shown.
     */
    public static File ParentFile = null;
    /**
     * Picture embedded in the song being played, null when it has none.
     */
    private static Bitmap songPoster = null;

    public static void ExtractSongPoster(String path)
    {
        songPoster = null;
        try
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            byte[] data = mmr.getEmbeddedPicture();
            if (data != null)
                songPoster = BitmapFactory.decodeByteArray(data, 0, data.length);
            mmr.release();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The current song's picture, or the launcher picture when it has none.
     */
    public static Bitmap GetSongPoster(Resources resources)
    {
        if (songPoster != null)
            return songPoster;
        return BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_k);
    }
}
