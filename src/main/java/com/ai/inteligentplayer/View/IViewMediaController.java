/*
 * Media controller view hooks for reloads, song changes and an empty queue.
 */
package com.ai.inteligentplayer.View;

public interface IViewMediaController {
    void ReloadView();
    void ReloadViewInMainThread();
    void SongChange();
    void QueBecomeEmpty();
}
