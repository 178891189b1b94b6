/*
 * Singleton controller that holds fields for song and playlist lists, a player, a memory manager
 * and a database file path. It stores that path and can sort songs newest first by copying their
 * contents.
 */
package com.ai.inteligentplayer.Controller;

import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.View.IPlayer;

import java.io.File;
import java.util.ArrayList;

/* SINGLETONE OBJECT */

public class ConPlayer
{
    private ArrayList<Song> allSong;
    private ArrayList<PlayList> allPlayList;
    private static ConPlayer instance = null; // singleton object
    private IPlayer player;
    private MemoryManager memoryManager;
    private File DbFilePath;

    private ConPlayer()
    {

    }

    /**
     * Creates the single instance on the first call, and later calls return the same object.
     */
    public static ConPlayer GetPlayerController()
    {
        if(instance == null)
            instance = new ConPlayer();

        return instance;
    }

    public void AddPlayer(IPlayer musicPlayer, File dbFilePath)
    {
        this.DbFilePath = dbFilePath;
    }

    /**
     * Orders songs by CreationTime, newest first, by swapping field contents rather than list
     * entries. Example: times 1, 3, 2 become 3, 1, 2 at i=0, then 3, 2, 1 at i=1.
     */
    private void SortSongByCrationTime(ArrayList<Song> allSong)
    {
        Song temp = new Song();
        for(int i = 0 ; i < allSong.size() ; i++)
        {
            for(int j = i + 1 ; j < allSong.size() ; j++)
            {
                if(allSong.get(i).CreationTime < allSong.get(j).CreationTime)
                {
                    CopySong(allSong.get(j), temp);
                    CopySong(allSong.get(i), allSong.get(j));
                    CopySong(temp, allSong.get(i));
                }
            }
        }
    }

    /**
     * Copies all ten fields, so a swap moves contents between the same Song objects.
     */
    private void CopySong(Song source, Song destination)
    {
        destination.Id = source.Id;
        destination.Path = source.Path;
        destination.Title = source.Title;
        destination.Artist = source.Artist;
        destination.Album = source.Album;
        destination.Name = source.Name;
        destination.CreationTime = source.CreationTime;
        destination.TotalPlayedCount = source.TotalPlayedCount;
        destination.TotalSkippedCount = source.TotalSkippedCount;
        destination.Rating = source.Rating;
    }

    private void SongComplite()
    {

    }
}
