/*
 * Holds SongRating, a song's rating from NotRated through One to Five.
 */
package com.ai.inteligentplayer.Agent.Memory.PersistanceMemory;

public class Enums
{
    public enum SongRating
    {
        NotRated,
        One,
        Two,
        Three,
        Four,
        Five;
    }
}
