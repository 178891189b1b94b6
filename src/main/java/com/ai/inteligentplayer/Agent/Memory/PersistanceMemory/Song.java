package com.ai.inteligentplayer.Agent.Memory.PersistanceMemory;

import android.text.TextUtils;

import java.io.Serializable;

public class Song implements Serializable
{
    // This members will be saved.
    public int Id;
    public String Path;
    public String Name; // this Name is file name.
    public String Title; // file properties "title"
    public String Artist; // file properties "artist"
    public String Album; // file properties "album"
    public long CreationTime;
    public int TotalPlayedCount;
    public int TotalSkippedCount;
    public Enums.SongRating Rating;

    /**
     * When Title is null or empty, Name must contain ".mp3". The text is cut at the first ".mp3"
     * found, so "song.mp3" gives "song" and "a.mp3.mp3" gives "a".
     */
    public String GetTitle()
    {
        // if song hasn't title properties take name of file without ".mp3"
        return (TextUtils.isEmpty(this.Title)) ? this.Name.substring(0, this.Name.indexOf(".mp3")) : this.Title;
    }
}
