/*
 * Player screen that shows the current song's title, artist and poster, the play, loop and shuffle
 * controls, a seek bar, and the playing queue as a list the user can reorder by dragging. Every
 * button forwards to the shared AppAgent singleton. The agent reports back through the
 * IViewMediaController callbacks, and the activity only receives them between onPostResume, where
 * it registers, and onPause, where it unregisters. A Handler task polls the agent every 100 ms to
 * move the seek bar and update the time labels. A popup menu, opened for the current song or for
 * any queue row, runs share, delete and navigation actions on the song kept in menuSong.
 */
package com.ai.inteligentplayer.UI.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Looping;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Controls.TouchInterceptor;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;
import com.ai.inteligentplayer.View.ActionCallback;
import com.ai.inteligentplayer.View.IViewMediaController;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;

public class MediaController extends AppCompatActivity implements IViewMediaController, SeekBar.OnSeekBarChangeListener ,PopupMenu.OnMenuItemClickListener{

    /**
     * Assigned in onCreate from AppAgent.GetInstance(); every playback query and command on this
     * screen goes through it.
     */
    public AppAgent appAgent ;
    ListView listView ;
    private TouchInterceptor mList ;
    /**
     * Song the open popup menu acts on. ShowSongMenu sets it before showing the popup, and
     * onMenuItemClick and the delete callback read it later.
     */
    Song menuSong ;

    /** Called when a dragged queue item is dropped; moves it from its old position to the new one. */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        // Works on an array copy of the queue and hands the agent a new list. Example: for
        // [A,B,C,D] with from=1 and to=3, target is B and x=1; the loop sets s[1]=C and s[2]=D,
        // then s[3]=B gives [A,C,D,B]. When from equals to, the loop never runs and the order is
        // unchanged.
        public void drop(int from, int to) {
                int x = 1;

                Object[] sArray = appAgent.GetPlayingQue().toArray();

                int i =0 ;
                int loop_start = from;
                int loop_end = to;
                // x is the step direction: +1 pulls later items back when moving down the list, -1
                // pushes earlier items forward when moving up.
                if(from < to){
                    x = 1 ;
                }
                else{
                    x = -1 ;
                }

                 i = loop_start ;

                // The dragged item is saved first because the shifting loop overwrites its slot.
                Object target = sArray[from] ;

                // shift the items between the two positions by one step
                while(i != loop_end){

                    sArray[i] = sArray[i + x];

                    i += x ;
                }

                sArray[to] = target;


            // PlayingQueOrderChange takes an ArrayList<Song>, so the reordered array is copied
            // back into a typed list.
            ArrayList<Song> newQue = new ArrayList<Song>() ;

            for (Object song :
                    sArray) {

                newQue.add((Song) song);
            }

                // mList and listView are the same view (same id), so mList.getAdapter() is the
                // MyAdapter set in onCreate, and the notify that follows redraws the rows in the
                // new order.
                appAgent.PlayingQueOrderChange(newQue);

                // notify list
               ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();

        }
    };

    MyAdapter  adapter = null ;

    ImageButton btnPri = null, btnPlayStop = null, btnNext = null, btnLoop = null,
                btnShuffle = null, btnPlayingMore = null, btnback = null;
    TextView tvTitle = null, tvArtist = null , tvCurrentDuration = null, tvTotalDuration = null;
    SeekBar seekSong = null;
    ImageView rl_img = null;



    @Override
    public void ReloadView(){

        Song song = appAgent.GetCurrentSong() ;

        if(song != null){
            tvTitle.setText(song.GetTitle());
            tvArtist.setText(song.Artist);
        }
        else{
            // With no current song, the labels are cleared rather than left showing the previous
            // track.
            tvTitle.setText("");
            tvArtist.setText("");
        }

        // adapter is null until onCreate builds it, so a reload before that point skips the list
        // refresh.
        if(adapter != null)
            adapter.notifyDataSetChanged();

        if(appAgent.IsPlaying()){

            btnPlayStop.setImageResource(android.R.drawable.ic_media_pause);
        }
        else{
            btnPlayStop.setImageResource(android.R.drawable.ic_media_play);
        }

        if(appAgent.IsShufflingOn()){

            btnShuffle.setImageResource(R.drawable.ic_shuffle_active);
        }
        else{
            btnShuffle.setImageResource(R.drawable.ic_shuffle_inactive);
        }

        // The loop icon mirrors LoopingStatus; NONE and any other value both show the inactive
        // icon.
        switch (appAgent.LoopingStatus){
            case ALBUM:
                btnLoop.setImageResource(R.drawable.ic_loop_active);
                break;
            case SONG:
                btnLoop.setImageResource(R.drawable.ic_loop_active_one);
                break;
            case NONE:
            default:
                btnLoop.setImageResource(R.drawable.ic_loop_inactive);
                break;
        }
    }

    @Override
    public void SongChange(){

        Song song = appAgent.GetCurrentSong() ;
        if(song != null){
            tvTitle.setText(song.GetTitle());
            tvArtist.setText(song.Artist);
        }
        rl_img.setImageBitmap(PersistanceAccess.GetSongPoster(getResources()));
        ReloadView();
    }

    @Override
    public void QueBecomeEmpty() {
        finish();
    }

    @Override
    public void ReloadViewInMainThread() {
        // Inside the Runnable, this would mean the Runnable, so the activity is captured first.
        // Posting through runOnUiThread lets the agent call this from any thread.
        final MediaController mediaController = this ;

       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               mediaController.ReloadView();
           }
       });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        appAgent = AppAgent.GetInstance();

        setContentView(R.layout.player);


        btnPri = (ImageButton)findViewById(R.id.media_rew) ;
        btnPlayStop = (ImageButton)findViewById(R.id.media_play);
        btnNext = (ImageButton)findViewById(R.id.media_ff);
        btnLoop = (ImageButton)findViewById(R.id.media_loop);
        btnShuffle = (ImageButton)findViewById(R.id.media_shuffle);
        btnPlayingMore = (ImageButton)findViewById(R.id.btn_play_more);
        btnback = (ImageButton)findViewById(R.id.btn_back);
        // seekSong must be looked up before InitRunSeekBarUpdate runs, because that method sets
        // its progress and max at once.
        seekSong = (SeekBar)findViewById(R.id.seekSong);
        rl_img = (ImageView)findViewById(R.id.iv_img);

        tvArtist = (TextView)findViewById(R.id.tv_singer);
        tvTitle = (TextView)findViewById(R.id.tv_songTitle);
        tvCurrentDuration = (TextView)findViewById(R.id.tv_current_duration);
        tvTotalDuration = (TextView)findViewById(R.id.tv_total_duration);

        // Listeners

        InitRunSeekBarUpdate();
        seekSong.setOnSeekBarChangeListener(this);


        btnPlayStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayStopClick();
            }
        });

        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NextClick();
            }
        });

        btnPri.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviousClick();
            }
        });

        btnLoop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoopClick();
            }
        });

        btnShuffle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShuffleClick();
            }
        });

        btnPlayingMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShowSongMenu does nothing when there is no current song.
                ShowSongMenu(appAgent.GetCurrentSong() , v);
            }
        });

        btnback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Colse();
            }
        });

        // Tapping the title opens the current song's album list; tapping the artist opens the
        // artist, and both do nothing when no song is playing.
        tvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = appAgent.GetCurrentSong() ;
                if(song != null){
                    Utility.ShowSongList(appAgent.GetAlbumSongs(song.Album),song.Album, v.getContext());
                }
            }
        });

        tvArtist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = appAgent.GetCurrentSong() ;
                if(song != null){
                    Utility.GoToArtist(song ,  v.getContext());
                }
            }
        });

        listView = (ListView)findViewById(R.id.playingQeu);

        // The same view is fetched again as TouchInterceptor so that the drag-drop listener can be
        // attached.
        mList= (TouchInterceptor) findViewById(R.id.playingQeu);

        mList.setDropListener(mDropListener);


        registerForContextMenu(mList);
        // The adapter is built over the list returned by GetPlayingQue at creation time.
        adapter = new MyAdapter(this,appAgent.GetPlayingQue(),this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from Play(position) is swallowed, so a bad tap leaves playback
                // unchanged.
                try {
                    appAgent.Play(position);
                }
                catch (Exception ex){
                }
            }
        });

         // Fills the labels, poster and buttons once the views and the adapter both exist.
         SongChange();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        rl_img.setImageBitmap(PersistanceAccess.GetSongPoster(getResources()));
        appAgent.AddMediaController(this , false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appAgent.RemoveMediaController();
    }

    @Override
    protected void onDestroy() {
        mhandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    /**
     * Periodic task that updates the seek bar and the duration labels
     * */
    Handler mhandler = new Handler();
    /**
     * Reposts itself after every run, so one post keeps it going. While playback is paused, it
     * only reschedules and leaves the bar and labels as they are.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            if(appAgent.IsPlaying()){

                int currentPos = appAgent.GetSongCurrentPosition() ;
                int totalDur = appAgent.GetSongLength();

                // Example: at 30000 ms of a 120000 ms song, the bar is set to 25 out of a max of
                // 100.
                seekSong.setProgress(GetProgressPercentage(currentPos  , totalDur ));
                tvCurrentDuration.setText(MilliSecondToHHMMSS(currentPos));
                tvTotalDuration.setText(MilliSecondToHHMMSS(totalDur));
            }

            // Running this task every 100 milliseconds
            mhandler.postDelayed(this, 100);
        }
    };

    /**
     * When user starts moving the progress handler
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mhandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cancels any poll again before seeking, so the bar is not overwritten with the old
        // position; UpdateProgressBar then restarts polling.
        mhandler.removeCallbacks(mUpdateTimeTask);
        appAgent.SeekTo(ProgressToTimer(seekBar.getProgress() , appAgent.GetSongLength()));

        // update timer progress again
        UpdateProgressBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public int GetProgressPercentage(long currentDuration, long totalDuration){
        // Example: 45000 of 180000 ms gives 25.0, truncated to 25. A zero total with a zero
        // current position gives 0/0 = NaN, which intValue() turns into 0.
        Double percentage = (double) 0;

        // calculating percentage
        percentage =(((double)currentDuration)/totalDuration)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change milliseconds to HHMMSS format
     * @param milliseconds
     * @return hh:mm:ss format as String
     * */
    public String MilliSecondToHHMMSS(long milliseconds){
        // Hours appear only when non-zero; minutes and seconds are always two digits. Example:
        // 3723000 ms gives 1 h, 2 min, 3 s, so "01:02:03"; 65000 ms gives "01:05".
        String finalTimerString = "";

        // Convert total duration into time
        int hours = (int)(milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60) / (1000*60));
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            if(hours<10)
                finalTimerString =  "0" + hours + ":";
            else
                finalTimerString =  hours + ":";
        }


        if(minutes < 10)
            finalTimerString += "0";
        finalTimerString += minutes + ":";

        if(seconds < 10)
            finalTimerString += "0";
        finalTimerString += seconds;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to change progress to timer
     * @param progress      -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public int ProgressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // The total is cut to whole seconds first, so the result is always a whole number of
        // seconds. Example: progress 25 of 125500 ms gives 125 s, then 31.25 is truncated to 31,
        // returned as 31000 ms.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    public void UpdateProgressBar() {
        // Schedules the first run of the poll 100 ms from now; after that, the task reposts
        // itself.
        mhandler.postDelayed(mUpdateTimeTask, 100);
    }

    public void InitRunSeekBarUpdate(){
        // Max 100 matches the percentage scale used by GetProgressPercentage and ProgressToTimer.
        seekSong.setProgress(0);
        seekSong.setMax(100);
        UpdateProgressBar();
    }

   /**
    * Unlike loop and shuffle, the play/pause icon is not changed here; it is redrawn by
    * ReloadView.
    */
   private void PlayStopClick(){

       if(appAgent.IsPlaying()){

           appAgent.Pause();
       }
       else {
           appAgent.Continue();
       }
   }

    private void LoopClick(){

        // Each click cycles through NONE, ALBUM, SONG and back to NONE, setting the agent's field
        // and the icon together.
        switch (appAgent.LoopingStatus){
            case ALBUM:
                appAgent.LoopingStatus = Looping.SONG ;
                btnLoop.setImageResource(R.drawable.ic_loop_active_one);
                break;
            case SONG:
                appAgent.LoopingStatus = Looping.NONE ;
                btnLoop.setImageResource(R.drawable.ic_loop_inactive);
                break;
            case NONE:
                appAgent.LoopingStatus = Looping.ALBUM ;
                btnLoop.setImageResource(R.drawable.ic_loop_active);
                break;
        }
    }

    private void ShuffleClick(){

        // Toggles shuffle on the agent and swaps the icon to match the new state.
        if(appAgent.IsShufflingOn()) {

            appAgent.SetShufflingOff();
            btnShuffle.setImageResource(R.drawable.ic_shuffle_inactive);
        }
        else {

            appAgent.SetShufflingOn();
            btnShuffle.setImageResource(R.drawable.ic_shuffle_active);
        }
    }

    private void ShowSongMenu(final Song _song , View targ){


        // A null song opens no popup. The song is saved to menuSong because the activity itself is
        // the menu's click listener.
        if(_song != null){

            menuSong = _song ;


            PopupMenu popup = new PopupMenu(this, targ);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.player_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    private void Colse(){

        finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Every item acts on menuSong. The method returns true for any item, including ids that no
        // case matches.
        switch (item.getItemId()){
            case R.id.mi_share:

                Utility.ShareSong(menuSong ,this);
                break;

            case R.id.mi_del:

                // Asks for confirmation first; the file is deleted only when the positive button
                // fires the callback.
                Utility.ShowMessage(
                        this ,
                        getString(R.string.msg_del_song_que),
                        getString(R.string.msg_del_song_detail),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        new ActionCallback() {
                            @Override
                            public void CallBack(Object object, Context context) {

                                // The agent deletes by file path and reports success, and each
                                // outcome shows its own toast with the song title.
                                if(appAgent.DeleteSong(menuSong.Path)){

                                    Toast.makeText(context , getString(R.string.deleted_successfully) + ": " + menuSong.GetTitle(),Toast.LENGTH_LONG).show();
                                }
                                else {

                                    Toast.makeText(context , getString(R.string.deletion_fail) + ": " + menuSong.GetTitle(),Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        null);

                break;

            case R.id.mi_go_to_album:

                Utility.ShowSongList(appAgent.GetAlbumSongs(menuSong.Album),menuSong.Album, this);
                break;

            case R.id.mi_google_album:

                Utility.SearchOnWeb(menuSong.Album , this);

                break;

            case R.id.mi_go_to_artist:


                Utility.GoToArtist(menuSong , this);
                break;

            case R.id.mi_google_artist:

                Utility.GoogleArtist(menuSong , this);
                break;

            case R.id.mi_go_to_directory:

                File f = new File(menuSong.Path);
                // When the file is missing, nothing opens. Otherwise the parent folder's name
                // becomes the title of the directory song list.
                if(f.exists()){
                    f = f.getParentFile();
                    Utility.ShowSongList(appAgent.GetSongDirectorySongs(menuSong),f.getName(), this);
                }

                break;
        }

        return true;
    }

    private void NextClick(){

        appAgent.PlayNext();
        // Resets the bar to 0 and schedules polling for the new track; previous-track does the
        // same.
        InitRunSeekBarUpdate();
    }

    private void PreviousClick(){

        appAgent.PlayPrevious();
        InitRunSeekBarUpdate();
    }

    /**
     * Builds the queue rows: cover art, title, artist, a per-row menu button, and an equalizer
     * shown on the playing row.
     */
    private class MyAdapter extends ArrayAdapter<Song> {

        private final Context context;
        private final ArrayList<Song> values;
        /**
         * One launcher bitmap is added for each newly inflated row. When rows are reused, bitmaps
         * are recycled but their entries stay in the list.
         */
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>() ;
        MediaController parentController ;

        public MyAdapter(Context context, ArrayList<Song> values,MediaController _parent) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
            parentController = _parent ;
        }

        @Override

        public int getCount() {
            // The count comes from the list passed in, which is the queue list from GetPlayingQue.
            return values.size();
        }

        /**
         * Position of the row bound last; comparing it with the next position tells the scroll
         * direction.
         */
        int lastPostion = 0 ;

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            int i = 0;

            Bitmap bitmap ;

            View rowView ;

                // A new row gets its menu-button listener only once. The listener reads the song
                // from the button's tag, which is refreshed on every bind.
                if(convertView == null) {

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.player_row, parent, false);

                    Button btn = (Button)rowView.findViewById(R.id.song_menu);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Song selectedSong = (Song)v.getTag();
                            parentController.ShowSongMenu(selectedSong,v);
                        }
                    });

                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_k);
                    bitmaps.add(bitmap);
                }
                else{
                    rowView = convertView;
                    // On reuse, the old image is cleared, then the oldest cached bitmap is
                    // recycled when scrolling down, or the newest when scrolling up. Any
                    // exception, such as from an empty list, is ignored.
                    try{
                    ((ImageView)rowView.findViewById(R.id.iv_songimg)).setImageBitmap(null);

                        // free a cached bitmap depending on the scroll direction
                        if(position > lastPostion){

                            bitmap = bitmaps.get(0);
                            if(bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        else{
                            bitmap = bitmaps.get(bitmaps.size() - 1);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }
                    catch (Exception ex){

                    }
                }

            TextView textView = (TextView) rowView.findViewById(R.id.tv_songTitle);
            TextView tvSinger = (TextView) rowView.findViewById(R.id.tv_singer);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_songimg);
            EqualizerView eqView = (EqualizerView) rowView.findViewById(R.id.equalizer_view);
            Button moreButton = (Button)rowView.findViewById(R.id.song_menu);

            // Re-tagging on every bind makes a reused row's button open the menu for the song now
            // shown in it.
            moreButton.setTag(values.get(position));

            // i is never changed from 0, so the cover art is loaded on every bind.
            if (i == 0) {
                try {

                    // Reads the embedded picture from the song file. The launcher icon is shown
                    // when there is no picture or when reading fails.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(values.get(position).Path);
                    byte[] data = mmr.getEmbeddedPicture();
                    mmr.release();

                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                        imageView.setImageBitmap(bitmap); //associated cover art in bitmap
                    } else {
                        imageView.setImageResource(R.mipmap.ic_launcher_k);
                    }
                }
                catch (Exception e){

                    imageView.setImageResource(R.mipmap.ic_launcher_k);
                }

            }

            textView.setText(values.get(position).GetTitle());
            tvSinger.setText(values.get(position).Artist);


            // Only the row at the agent's playing index shows the equalizer: animated while
            // playing, frozen while paused. Every other row stops and hides it.
            if(appAgent.GetPlayingIndex() == position){

                eqView.setVisibility(View.VISIBLE);
                if(appAgent.IsPlaying()){

                    eqView.animateBars();
                }
                else {

                    eqView.stopBars();
                }
            }
            else {

                eqView.stopBars();
                eqView.setVisibility(View.GONE);
            }
            lastPostion = position ;
            return rowView;
        }
    }
}
