/*
 * Shows the song that the shared AppAgent singleton is playing, with previous/play-pause/next
 * buttons, a seek bar with elapsed and total time labels, and an options menu for sharing,
 * deleting, and opening album, artist or directory lists. onCreateView binds the views, starts
 * mUpdateTimeTask (a Handler runnable that reposts itself every 100 ms and copies position and
 * length from the agent into the seek bar and labels), then registers this fragment with the agent
 * through AddMediaController. Dragging the seek bar pauses that task, converts the 0–100 progress
 * into milliseconds, seeks, and restarts it. onDestroyView stops the task and unregisters from the
 * agent.
 */
package com.ai.inteligentplayer.UI.MenuFragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Utility;
import com.ai.inteligentplayer.View.ActionCallback;
import com.ai.inteligentplayer.View.IViewMediaController;

import java.io.File;

public class IntelligentPlayMenu extends Fragment implements IViewMediaController, SeekBar.OnSeekBarChangeListener{

    /**
     * These view fields stay null until onCreateView binds them, and the update task and the
     * IViewMediaController callbacks write to them.
     */
    ImageButton btnPri = null;
    ImageButton btnPlayStop = null;
    ImageButton btnNext = null;
    TextView tvTitle = null;
    TextView tvArtist = null;
    SeekBar seekSong = null;
    /**
     * Set from AppAgent.GetInstance() in onCreateView; every playback query and command in this
     * class goes through it.
     */
    AppAgent appAgent = null;
    TextView tvCurrentDuration = null;
    TextView tvTotalDuration = null;

    /**
     * Created when the fragment is constructed, so it posts to the looper of the constructing
     * thread; the update task runs there.
     */
    Handler mhandler = new Handler();

    /**
     * Title and artist change only when a current song exists; the icon shows pause while playing,
     * so a tap pauses, and play otherwise.
     */
    @Override public void ReloadView(){
        Song song = appAgent.GetCurrentSong();
        if(song != null){
            tvTitle.setText(song.GetTitle());
            tvArtist.setText(song.Artist);
        }
        if(appAgent.IsPlaying()) {
            btnPlayStop.setImageResource(android.R.drawable.ic_media_pause);
        }else {
            btnPlayStop.setImageResource(android.R.drawable.ic_media_play);
        }
    }
    @Override public void ReloadViewInMainThread(){};
    /**
     * Sets title and artist, then ReloadView sets them again and also refreshes the play/pause
     * icon.
     */
    @Override public void SongChange(){
        Song song = appAgent.GetCurrentSong();
        if(song != null){
            tvTitle.setText(song.GetTitle());
            tvArtist.setText(song.Artist);
        }
        ReloadView();
    };
    @Override public void QueBecomeEmpty(){};

    /**
     * Periodically refreshes the seek bar and duration labels
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // While paused nothing is refreshed and the labels keep their last values, but the
            // task still reposts itself below, so it keeps running until removeCallbacks is
            // called.
            if (appAgent.IsPlaying()) {
                int currentPos = appAgent.GetSongCurrentPosition();
                int totalDur = appAgent.GetSongLength();
                // Updating progress bar
                seekSong.setProgress(GetProgressPercentage(currentPos, totalDur));
                tvCurrentDuration.setText(MilliSecondToHHMMSS(currentPos));
                tvTotalDuration.setText(MilliSecondToHHMMSS(totalDur));
            }
            // Run again after 100 milliseconds
            mhandler.postDelayed(this, 100);
        }
    };

    public IntelligentPlayMenu() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Stopping the task keeps it from moving the thumb back to the playing position while the user
     * drags it.
     */
    @Override public void  onStartTrackingTouch(SeekBar seekBar){
        // remove message Handler from updating progress bar
        mhandler.removeCallbacks(mUpdateTimeTask);
    }
    @Override public void  onStopTrackingTouch(SeekBar seekBar) {
        // Removing first means the restart below leaves only one queued chain of the task.
        // Example: progress 50 with a 200000 ms song seeks to 100000 ms.
        mhandler.removeCallbacks(mUpdateTimeTask);
        appAgent.SeekTo(ProgressToTimer(seekBar.getProgress(),appAgent.GetSongLength()));
        UpdateProgressBar();
    }
    @Override public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){}

    /**
     * Calculate percentage of currentDuration over totalDuration
     * */
    public int GetProgressPercentage(long currentDuration, long totalDuration){
        // The division is done in double, so a zero total gives NaN (0/0 → 0) or Infinity (→
        // Integer.MAX_VALUE) instead of throwing. Example: 45000 of 180000 ms → 25.
        Double percentage = 0.0;
        percentage =(((double)currentDuration / (double)totalDuration) * 100.0);
        return percentage.intValue();
    }

    /**
     * milliseconds to HH:MM:SS string
     * */
    public String MilliSecondToHHMMSS(long milliSecond){
        String result = "";
        // Hours are split off first and minutes and seconds come from the remainder. Example:
        // 3725000 ms → 1 h, 2 min, 5 s → "01:02:05"; under an hour the hour part is omitted, so
        // 65000 → "01:05". Ten or more hours print without padding.
        int hour = (int)( milliSecond / (3600* 1000));
        int min = (int)((milliSecond % (3600*1000))/ (60* 1000));
        int sec = (int)(((milliSecond % (3600*1000))% (60* 1000)) / 1000);
        if(hour > 0){
            if(hour < 10){
                result += "0"+hour + ":";
            }else{
                result += hour + ":";
            }
        }
        if(min < 10){
            result += "0" + min +":";
        }else{
            result +=  min+":";
        }
        if(sec < 10){
            result += "0" +sec;
        }else{
            result +=  sec;
        }
        return  result;
    }

    /**
    * This method used to exctract the seek petch to totall lenght
     * seekBar progress at (progress/100 * totalLength) PositionInSecond
    * @param progress seekBar progress
    * @param totalDuration Total lenght of song in milisecond
    * @return current position in song in milisecond
    */
    public int ProgressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // The total is cut to whole seconds before scaling, so the result is always a multiple of
        // 1000. Example: progress 33 with 200500 ms → 200 s → 66 → 66000 ms.
        totalDuration = totalDuration / 1000;

        currentDuration = (int) ((((double)progress) / 100.0) * (double)totalDuration);
        currentDuration = currentDuration * 1000;
        return currentDuration;
    }

    /**
     * Update timer on seekbar
     * */
    public void UpdateProgressBar() {
        // Queues the task once after 100 ms; from then on the task reposts itself.
        mhandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * The range 0–100 matches GetProgressPercentage, so progress values are percentages of the
     * song length.
     */
    public void InitRunSeekBarUpdate(){
        seekSong.setProgress(0);
        seekSong.setMax(100);
        UpdateProgressBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intelligent_play_menu, container, false);
        // The agent is fetched before InitRunSeekBarUpdate queues the task that reads from it.
        appAgent = AppAgent.GetInstance();
        btnPri = (ImageButton)view.findViewById(R.id.media_rew);
        btnPlayStop = (ImageButton)view.findViewById(R.id.media_play);
        btnNext = (ImageButton)view.findViewById(R.id.media_ff);
        seekSong = (SeekBar)view.findViewById(R.id.seekSong);
        tvArtist = (TextView)view.findViewById(R.id.tv_singer);
        tvTitle = (TextView)view.findViewById(R.id.tv_songTitle);
        tvCurrentDuration = (TextView)view.findViewById(R.id.tv_current_duration);
        tvTotalDuration = (TextView)view.findViewById(R.id.tv_total_duration);
        //Update seekbar proccess in backgraund
        InitRunSeekBarUpdate();
        seekSong.setOnSeekBarChangeListener(this);

        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayStopClick();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NextClick();
            }
        });

        btnPri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               PreviousClick();
            }
        });

        // Tapping the title opens the list of songs in the current song's album, titled with the
        // album name.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = appAgent.GetCurrentSong();
                if(song != null){
                    Utility.ShowSongList(appAgent.GetAlbumSongs(song.Album),song.Album, v.getContext());
                }
            }
        });

        tvArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = appAgent.GetCurrentSong();
                if(song != null){
                    Utility.GoToArtist(song, v.getContext());
                }
            }
        });

        // Registration comes after every view field is bound, because the callbacks this fragment
        // implements write to those views.
        appAgent.AddMediaController(this, true);
        return view;
    }

    /**
     * The icon is not changed here; ReloadView switches it from the agent's IsPlaying state.
     */
    private void PlayStopClick(){
        if(appAgent.IsPlaying()) {
            appAgent.Pause();
        }else {
            appAgent.Continue();
        }
    }

    /**
     * The seek bar is reset to 0 and the update task is queued again for the new song.
     */
    private void NextClick(){
        appAgent.PlayNext();
        InitRunSeekBarUpdate();
    }

    private void PreviousClick(){
        appAgent.PlayPrevious();
        InitRunSeekBarUpdate();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.player_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every handled item returns true; any other id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.mi_share:
                Utility.ShareSong(appAgent.GetCurrentSong(),getActivity());
                return true;
            case R.id.mi_del: {
                // The song is captured as final before the dialog opens, so the delete callback
                // acts on the song that was current when the menu item was chosen, even if
                // playback moves on. The toast reports whether DeleteSong succeeded.
                final Song selectedSong = appAgent.GetCurrentSong();
                if (selectedSong != null) {
                    Utility.ShowMessage(getContext(),
                            getString(R.string.msg_del_song_que), getString(R.string.msg_del_song_detail),
                            getString(R.string.delete), getString(R.string.cancel),
                            new ActionCallback() {
                                @Override
                                public void CallBack(Object object, Context context) {
                                    if (appAgent.DeleteSong(selectedSong.Path)) {
                                        Toast.makeText(context, getString(R.string.deleted_successfully) + ": " + selectedSong.GetTitle(), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, getString(R.string.deletion_fail) + ": " + selectedSong.GetTitle(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, null);
                }
                return true;
            }
            case R.id.mi_go_to_album: {
                Song song = appAgent.GetCurrentSong();
                if (song != null) {
                    Utility.ShowSongList(appAgent.GetAlbumSongs(song.Album), song.Album, getActivity());
                }
                return true;
            }
            case R.id.mi_google_album: {
                Song song = appAgent.GetCurrentSong();
                if (song != null) {
                    Utility.SearchOnWeb(song.Album, getActivity());
                }
                return true;
            }
            case R.id.mi_go_to_artist: {
                Song song = appAgent.GetCurrentSong();
                if (song != null) {
                    Utility.GoToArtist(song, getActivity());
                }
                return true;
            }
            case R.id.mi_google_artist: {
                Song song = appAgent.GetCurrentSong();
                if (song != null) {
                    Utility.GoogleArtist(song, getActivity());
                }
                return true;
            }
            case R.id.mi_go_to_directory: {
                Song song = appAgent.GetCurrentSong();
                if (song != null) {
                    // Only acts when the song file still exists on disk; the list is titled with
                    // the name of its parent folder.
                    File file = new File(song.Path);
                    if (file.exists()) {
                        file = file.getParentFile();
                        Utility.ShowSongList(appAgent.GetSongDirectorySongs(song), file.getName(), getActivity());
                    }
                }
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The views go, so the update task and the agent's hold on this screen go too.
        mhandler.removeCallbacks(mUpdateTimeTask);
        appAgent.RemoveMediaController();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host context implements the interface; onDetach
        // clears it, and onButtonPressed does nothing while it is null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
