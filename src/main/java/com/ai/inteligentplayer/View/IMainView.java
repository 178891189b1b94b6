/*
 * Main screen hooks for song and queue changes, learning unavailability and string lookup.
 */
package com.ai.inteligentplayer.View;

public interface IMainView {
    void SongChange();
    String GetStringResource(int resource_id);
    void SongStateChange();
    void LearningNotAvailable();
    void QueBecomeEmpty();
    void ShowNewAppInfo();
}
