/*
 * Playback contract: play, pause, resume, stop, seek, and query position, duration and playing
 * state.
 */
package com.ai.inteligentplayer.View;

import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;

public interface IPlayer {
    void PlaySong(Song song);
    void Pause();
    void Continue();
    void Stop();
    int GetCurrentPosition();
    int GetDuration();
    boolean Seekto(int duration);
    boolean IsPlaying();
}
