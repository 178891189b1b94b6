/*
 * Serializable record of one song play: the song's path, when it was played, PlayedDayOfMin and
 * the playlist name.
 */
package com.ai.inteligentplayer.Agent.Memory.PersistanceMemory;

import java.io.Serializable;

public class SongPlayedLog implements Serializable
{
    // This members will be saved.
    public String SongPath;
    public long PlayedTime;
    public int PlayedDayOfMin;
    public String PlayListName;
}
