/*
 * Plays songs for AppAgent as its IPlayer, using one MediaPlayer that is rebuilt after it is
 * released, and mirrors the current song in a media session and a media-style notification.
 * AppAgent calls PlaySong, which prepares asynchronously; onPrepared starts playback and tells the
 * agent, and onCompletion releases the player and reports SongComplete. Notification buttons come
 * back as start intents and pass through the session's transport controls to its callback, then to
 * AppAgent. Audio focus, call state and headphone unplugging pause or resume through the agent,
 * with isPausedByUser, isAudioFocusLossTransient and ongoingCall deciding whether playback may
 * resume by itself.
 */
package com.ai.inteligentplayer.UI;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.View.IPlayer;

import java.io.File;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, IPlayer, AudioManager.OnAudioFocusChangeListener
{
    /**
     * Null before initMusicPlayer and after onCompletion or the session's onStop; PlaySong and
     * Continue then build a new one, and IsPlaying answers false.
     */
    private MediaPlayer player;
    private final IBinder musicBind = new MusicBinder();
    /**
     * The same id goes to notify and cancel, so each buildNotification replaces the shown
     * notification and removeNotification clears it.
     */
    private static final int NOTIFICATION_ID = 101;
    private AppAgent appAgent;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * These actions are carried by the notification's PendingIntents and matched, ignoring case,
     * in handleIncomingActions; ACTION_STOP has no button here.
     */
    public static final String ACTION_PLAY = "com.valdioveliu.valdio.audioplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.valdioveliu.valdio.audioplayer.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.valdioveliu.valdio.audioplayer.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.valdioveliu.valdio.audioplayer.ACTION_NEXT";
    public static final String ACTION_STOP = "com.valdioveliu.valdio.audioplayer.ACTION_STOP";

    private AudioManager audioManager;

    /**
     * Set only by Pause. A focus gain or the end of a call resumes playback only while it is
     * false, and the focus and call handlers clear it again after they pause through the agent.
     */
    private boolean isPausedByUser = false;

    // help binders for communication between interface and service.
    @Override
    public IBinder onBind(Intent arg0)
    {
        // get single tone of prent
        this.appAgent = AppAgent.GetInstance();
        // appAgent is assigned only here, so until a client binds it is null and the focus and
        // call handlers stop the service.
        this.appAgent.AddPlayer(this);
        return musicBind;
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning false asks for no onRebind call when clients bind again later.
        return false;
    }

    // media player listeners
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Reached after prepareAsync in PlaySong; playback starts, the pause flag resets and
        // AppAgent learns that the song has begun.
        mediaPlayer.start();
        isPausedByUser = false;
        buildNotification(PlaybackStatus.PLAYING);
        appAgent.StartPlayingSong();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning false makes MediaPlayer call onCompletion after the error, so a failing song
        // is released and reported to AppAgent as completed.
        return false;
    }
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Released and nulled so that the next PlaySong or Continue builds a fresh player through
        // initMusicPlayer.
        this.player.release();
        player = null;
        appAgent.SongComplete();
        removeNotification();
    }


    @Override
    public void onCreate()
    {
        // create the service
        super.onCreate();
        // only when the parent single tone object exists
        if(AppAgent.GetInstance() != null)
            initMusicPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without the AppAgent singleton the service has nothing to control, so it stops itself.
        if(AppAgent.GetInstance() != null)
        {
            // The session is built once, on the first start command, and handleIncomingActions
            // needs its transportControls.
            if (mediaSession == null)
            {
                try
                {
                    initMediaSession();

                } catch (RemoteException e)
                {
                    e.printStackTrace();
                    stopSelf();
                }
            }
            handleIncomingActions(intent);
        }
        else
            stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    // initialize the instnce variables
    public void initMusicPlayer()
    {
        // listen to phone calls
        callStateListener();
        //ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs
        registerBecomingNoisyReceiver();

        // Each new player also re-registers the call listener and the noisy receiver above;
        // callStateListener drops the previous phone listener first.
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off, which
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service is the listener for prepare, completion and error.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onAudioFocusChange(int focusState)
    {
        // Invoked when the audio focus of the system is updated.

        if(player != null && appAgent != null)
        {
            // Pausing and resuming go through appAgent, not straight to the player; ducking is the
            // only case that touches the player directly.
            switch (focusState)
            {
                // Example: a duck set the volume to 0.1 and the flag; gain restores 1.0 and clears
                // the flag, and since the song never paused it is not restarted.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (isAudioFocusLossTransient)
                    {
                        // Restores the full volume that was lowered by a duck, if any.
                        player.setVolume(1.0f, 1.0f);
                        isAudioFocusLossTransient = false;
                    }
                    // Resumes a song stopped by a focus loss, but never one the user paused.
                    if (!player.isPlaying() && !isPausedByUser)
                        appAgent.Continue();
                    break;

                // For a permanent loss isAudioFocusLossTransient is normally false, so Pause also
                // abandons focus.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time, pause playback
                    if (player.isPlaying())
                        appAgent.Pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus transiently, lower the volume
                    if (player.isPlaying())
                    {
                        // A tenth of full volume; the flag lets the next gain restore 1.0.
                        player.setVolume(0.1f, 0.1f);
                        isAudioFocusLossTransient = true;
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Example: while playing, a transient loss arrives; the flag makes Pause keep
                    // focus, the pause flag is cleared, and the later gain calls Continue.
                    if (player.isPlaying())
                    {
                        // Focus is kept through this pause, so that its return resumes playback.
                        isAudioFocusLossTransient = true;
                        this.appAgent.Pause();
                        isPausedByUser = false;
                    }
                    break;
            }
        }
        else
            stopSelf();

    }

    /**
     * True only when a call interrupted active playback, so a call that arrives while paused never
     * starts playback when it ends.
     */
    private boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    /**
     * Watches call state so that a call pauses playback and its end resumes it; only one listener
     * is kept registered at a time.
     */
    private void callStateListener()
    {
        // get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // a new player replaces the last one's listener
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                if(player != null && appAgent != null)
                {
                    switch (state)
                    {
                        // if at least one call exists or the phone is ringing pause the MediaPlayer
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Ringing falls through to the off-hook case; both pause playback and mark
                        // it as stopped by the call.
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (player != null && player.isPlaying())
                            {
                                appAgent.Pause();
                                isPausedByUser = false;
                                ongoingCall = true;
                            }
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // phone idle. start playing.
                            if (player != null)
                            {
                                // Example: playing, the phone rings, playback pauses and
                                // ongoingCall is set; the call ends with no user pause, so the
                                // flag clears and the agent continues.
                                if (ongoingCall && !isPausedByUser)
                                {
                                    ongoingCall = false;
                                    appAgent.Continue();
                                }
                            }

                            break;
                    }
                }
                else
                    stopSelf();
            }
        };
        // register the listener wit the telephony manager
        // listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Builds the session that turns notification and media button commands into AppAgent calls;
     * onStartCommand handles the RemoteException.
     */
    private void initMediaSession() throws RemoteException
    {
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        // The controls belong to this session's own controller, so calls made on them in
        // handleIncomingActions arrive at the callback below.
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        // This flag lets the session receive transport commands such as play, pause and skip.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public void onPlay()
            {
                super.onPlay();
                // Play resumes through the agent and redraws the notification with the pause
                // button.
                appAgent.Continue();

                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onPause()
            {
                super.onPause();
                appAgent.Pause();
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                appAgent.PlayNext();
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                appAgent.PlayPrevious();
            }

            @Override
            public void onStop()
            {
                // Stop frees the player and ends the service; later calls see a null player until
                // PlaySong or Continue rebuilds it.
                player.release();
                player = null;
                super.onStop();
                removeNotification();
                stopSelf();
            }

            @Override
            public void onSeekTo(long position)
            {
                super.onSeekTo(position);
            }
        });

    }

    /**
     * Asks for lasting focus on the music stream with this service as the focus listener; PlaySong
     * and Continue play only when it is granted.
     */
    private boolean requestAudioFocus()
    {
        // audioManager is set only here, so removeAudioFocus and onDestroy rely on a request
        // having been made first.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            //Focus gained
            return true;
        }
        //Could not gain focus
        return false;
    }
    private boolean removeAudioFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    // Notification
    private PendingIntent playbackAction(int actionNumber)
    {
        // Builds a PendingIntent that restarts this service with the action for code 0 play, 1
        // pause, 2 next or 3 previous; any other code gives null.
        Intent playbackAction = new Intent(this, MusicService.class);
        switch (actionNumber)
        {
            case 0:
                // Play
                playbackAction.setAction(ACTION_PLAY);
                // The action number doubles as the request code, which keeps the four
                // PendingIntents separate.
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                // Pause
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                // Next track
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                // Previous track
                playbackAction.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }
    private void updateMetaData()
    {
        // Nothing is set without a player, an agent and a current song.
        if( player == null || appAgent == null || appAgent.GetCurrentSong() == null)
            return ;
        Song song = appAgent.GetCurrentSong(); //get current music
        // The album art is the poster from GetSongPoster, which is given only the resources and
        // not the song.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, PersistanceAccess.GetSongPoster(getResources()))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.GetTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.Album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.Artist)
                .build());
    }
    /**
     * Chooses the middle notification button: PLAYING shows pause, PAUSED shows play.
     */
    public enum PlaybackStatus
    {
        PLAYING,
        PAUSED
    }
    /**
     * Shows or replaces the media notification for the current song, with previous, play or pause,
     * and next buttons, all three also shown in compact view, and a tap that opens MainActivity.
     */
    private void buildNotification(PlaybackStatus playbackStatus)
    {
        if( player == null || appAgent == null || appAgent.GetCurrentSong() == null)
            return ;

        Song song = appAgent.GetCurrentSong(); //get current music
        // The pause icon stays as the default when the status matches neither case.
        int notificationAction = android.R.drawable.ic_media_pause;//needs to be initialized
        PendingIntent play_pauseAction = null;

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus == PlaybackStatus.PLAYING)
        {
            notificationAction = android.R.drawable.ic_media_pause;
            //create the pause action
            play_pauseAction = playbackAction(1);
        }
        else if (playbackStatus == PlaybackStatus.PAUSED)
        {
            notificationAction = android.R.drawable.ic_media_play;
            //create the play action
            play_pauseAction = playbackAction(0);
        }
        // Let us intialize an Intent for our MainActivity
        Intent i = new Intent(this, MainActivity.class);
        // Create the PendingIntent object
        PendingIntent intent = PendingIntent.getActivity(this, 0, i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);

        // Create the builder for the Notification
        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setShowWhen(false)
                .setStyle(new NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2))
                .setColor(Utility.getColorWrapper(this, R.color.colorPrimary))
                .setLargeIcon(PersistanceAccess.GetSongPoster(getResources()))
                .setSmallIcon(R.drawable.ic_min_k)
                .setContentInfo(song.Album)
                .setContentText(song.Artist)
                .setContentTitle(song.GetTitle())
                .addAction(android.R.drawable.ic_media_previous, "previous", playbackAction(3))
                .addAction(notificationAction, "pause", play_pauseAction)
                .addAction(android.R.drawable.ic_media_next, "next", playbackAction(2))
                .setContentIntent(intent);


        //Notification has been built, display it
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This uses notify, not startForeground, so the notification does not make this a
        // foreground service.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
    public void removeNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    // handle actions sent by the notification buttons
    private void handleIncomingActions(Intent playbackAction)
    {
        // A start intent with no action, such as a plain start of the service, only gets the
        // session built in onStartCommand.
        if (playbackAction == null || playbackAction.getAction() == null)
            return;

        String actionString = playbackAction.getAction();
        // Each action goes through the transport controls, so it takes the same path as any other
        // media session command.
        if (actionString.equalsIgnoreCase(ACTION_PLAY))
            transportControls.play();
        else if (actionString.equalsIgnoreCase(ACTION_PAUSE))
            transportControls.pause();
        else if (actionString.equalsIgnoreCase(ACTION_NEXT))
            transportControls.skipToNext();
        else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS))
            transportControls.skipToPrevious();
        else if (actionString.equalsIgnoreCase(ACTION_STOP))
            transportControls.stop();
    }

    // close service
    @Override
    public void onDestroy()
    {
        // Teardown runs in this order: notification, player, session, focus, then the call
        // listener and the noisy receiver.
        removeNotification();

        //stop playing on destroy
        if (player != null)
        {
            stopMedia();
            player.release();
        }
        if (mediaSession != null)
            mediaSession.release();
        //remove audio focus when stopped
        if (audioManager != null)
            removeAudioFocus();
        //remove PhoneStateListener
        if (phoneStateListener != null)
        {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Both were registered together in initMusicPlayer, so a non-null phone listener means
            // the receiver is registered too.
            unregisterReceiver(becomingNoisyReceiver);
        }
        super.onDestroy();
    }

    /**
     * Stops the player only while it is playing; onDestroy releases it right after.
     */
    private void stopMedia()
    {
        if (player == null) return;
        if (player.isPlaying())
            player.stop();
    }

    //Becoming noisy
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
    {
        // Fires when audio output is about to switch, for example when headphones are unplugged,
        // and pauses through the agent.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Pause
            appAgent.Pause();
        }
    };

    private void registerBecomingNoisyReceiver()
    {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    // class for communication between service and interface
    public class MusicBinder extends Binder
    {
        /**
         * Lets a bound client reach this service object directly.
         */
        public MusicService getService()
        {
            return MusicService.this;
        }
    }

    /**
     * Example: a released player is rebuilt, and an existing one is reset to idle so setDataSource
     * is allowed. If the file is missing or focus is denied, nothing plays.
     */
    @Override
    public void PlaySong(Song song)
    {
        // create the player if it was released, otherwise reset it
        if (player == null) initMusicPlayer();
        else
            player.reset();

        File file = new File(song.Path);
        if (file.exists() && this.requestAudioFocus())
        {
            //  set the input source
            Uri myUri = Uri.fromFile(file);

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try
            {
                player.setDataSource(getApplicationContext(), myUri);
                // Preparation finishes in onPrepared, which starts playback; metadata and the
                // playing notification are set before that.
                player.prepareAsync();
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
            }
            catch (Exception ex)
            {
                // On failure the error is logged and the player stays unprepared.
                Log.e("Music service", "Error setting data source", ex);
            }
        }
    }
    @Override
    public void Stop()
    {
        // Stop and Pause need player to be non-null. It is null after completion and after
        // onStop, when IsPlaying, which AppAgent checks first, answers false.
        if (player.isPlaying())
        {
            // Unlike Pause, Stop always abandons focus.
            removeAudioFocus();
            player.stop();
        }
    }
    @Override
    public void Pause()
    {
        if (player.isPlaying())
        {
            // During a transient loss focus is kept, so the later gain can resume playback.
            if (!isAudioFocusLossTransient)
                removeAudioFocus();
            player.pause();
            // Marks the pause as the user's; the focus and call handlers clear this after pausing.
            isPausedByUser = true;
            buildNotification(PlaybackStatus.PAUSED);
        }
    }
    @Override
    public void Continue()
    {
        // start is valid only from the prepared, started, paused or completed state. After
        // completion the player is gone, and the current song starts again.
        if (player == null)
            PlaySong(appAgent.GetCurrentSong());
        else if (this.requestAudioFocus())
        {
            // Resumes the paused player once focus is granted; without focus nothing plays.
            player.start();
            isPausedByUser = false;
            buildNotification(PlaybackStatus.PLAYING);
        }
    }
    @Override
    public boolean IsPlaying()
    {
        // False when the player has been released.
        return player != null && player.isPlaying();
    }
    @Override
    public int GetDuration()
    {
        // Returns 0 while paused as well as when there is no player.
        if (player == null || !player.isPlaying())
            return 0;

        return player.getDuration();
    }
    @Override
    public int GetCurrentPosition()
    {
        if (player == null || !player.isPlaying())
            return 0;
        else
            return player.getCurrentPosition();
    }
    @Override
    public boolean Seekto(int milisecond)
    {
        // Accepts 0 through the duration inclusive. Example: with a duration of 180000, 90000
        // seeks, while 200000 and -1 are rejected.
        if (player == null || player.getDuration() < milisecond || milisecond < 0)
            return false;
        else
        {
            player.seekTo(milisecond);
            return true;
        }
    }

    /**
     * This is true only between a duck, or a transient pause, and the next AUDIOFOCUS_GAIN.
     */
    boolean isAudioFocusLossTransient = false;
}
