/*
 * Drives the playback service as a phone would and checks the agent singleton after each step:
 * notification buttons, audio focus changes, call states, the headphones-unplugged broadcast, and
 * song ends under each looping and shuffle setting. Shown reads the posted notification, and Press
 * replays one of its buttons into the service controller. Every test first taps the first playlist
 * row to start playback.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Looping;
import com.ai.inteligentplayer.UI.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    static Notification Shown()
    {
        // Looks up id 101 among the shadow's posted notifications; it is null if none is posted,
        // which makes Press throw.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(101);
    }

    /** Presses a button of the service's notification. */
    static void Press(AppRun run, String title)
    {
        // Every action whose title matches is sent; an unknown title sends nothing.
        for (Notification.Action action : Shown().actions)
            if (action.title.equals(title))
            {
                // The pending intent is not fired: the shadow returns the Intent it wraps, which
                // goes straight to the service's onStartCommand with flags 0 and start id 2.
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                run.service.withIntent(intent).startCommand(0, 2);
            }
        AppRun.Idle();
    }

    @Test
    public void NotificationButtonsDriveTheAgent() throws Exception
    {
        AppRun run = AppRun.FirstStart();
        // Tapping row 0 starts playback at index 0, which the index checks below rely on.
        Screens.Tap(Screens.List(run.main.get()), 0);
        AppAgent agent = AppAgent.GetInstance();
        assertEquals(agent.GetCurrentSong().GetTitle(), Shown().extras.getString(Notification.EXTRA_TITLE));
        Press(run, "next");
        assertEquals(1, agent.GetPlayingIndex());
        assertEquals(agent.GetCurrentSong().GetTitle(), Shown().extras.getString(Notification.EXTRA_TITLE));
        // The pause button toggles: the first press pauses, the second resumes.
        Press(run, "pause");
        assertFalse(agent.IsPlaying());
        Press(run, "pause");
        assertTrue(agent.IsPlaying());
        Press(run, "previous");
        assertEquals(0, agent.GetPlayingIndex());
    }

    @Test
    public void FocusCallsAndUnpluggedHeadphonesPauseAndResume() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        Screens.Tap(Screens.List(main), 0);
        AppAgent agent = AppAgent.GetInstance();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Calling the listener from the app's latest focus request directly plays the system's
        // part in changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(agent.IsPlaying());
        // Focus is kept, so that the system hands it back.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(agent.IsPlaying());

        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow passes the call state to registered listeners at once, so no Idle is needed
        // before checking.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(agent.IsPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(agent.IsPlaying());

        // Receivers run only when the main looper does, hence the Idle before asserting.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppRun.Idle();
        assertFalse(agent.IsPlaying());
        // A pause of the user's own is not undone by regaining focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(agent.IsPlaying());
    }

    @Test
    public void SongEndPlaysTheNextPerLoopAndShuffle() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        Screens.Tap(Screens.List(main), 0);
        AppAgent agent = AppAgent.GetInstance();
        // Letting 61000 ms pass ends the first song, and playback moves on to index 1.
        AppRun.Play(61000);
        assertEquals(1, agent.GetPlayingIndex());
        assertTrue(agent.IsPlaying());

        // SONG looping replays the song that ended, so the index stays 1.
        agent.LoopingStatus = Looping.SONG;
        AppRun.Play(61000);
        assertEquals(1, agent.GetPlayingIndex());
        assertTrue(agent.IsPlaying());

        agent.LoopingStatus = Looping.ALBUM;
        // Under ALBUM looping the end of index 4 wraps to index 0, so 4 is the queue's last
        // position.
        agent.Play(4);
        AppRun.Idle();
        AppRun.Play(61000);
        assertEquals(0, agent.GetPlayingIndex());

        agent.LoopingStatus = Looping.NONE;
        // Four song ends leave shuffled playback going and the fifth stops it, which fits a queue
        // of five songs.
        agent.SetShufflingOn();
        for (int i = 0; i < 4; i++)
            AppRun.Play(61000);
        assertTrue(agent.IsPlaying());
        AppRun.Play(61000);
        // Every song of the shuffled queue has played once: the queue ends.
        assertFalse(agent.IsPlaying());
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppRun.Idle();

        // Each song had a player of its own; one call listener is left.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        // getListenersForFlags is not public on ShadowTelephonyManager, so it is opened by
        // reflection; each listener it yields for LISTEN_CALL_STATE is counted.
        listeners.setAccessible(true);
        int listening = 0;
        for (Object listener : (Iterable<?>) listeners.invoke(shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)),
                PhoneStateListener.LISTEN_CALL_STATE))
            listening++;
        assertEquals(1, listening);
    }
}
