/*
 * Runs the player's main screen: a navigation drawer swaps the content frame between four section
 * fragments, and a bottom play bar shows and controls the current song through a shared AppAgent.
 * onCreate checks storage permissions and then calls InitAppAgent. That method either reuses an
 * existing agent and restores the section saved in PersistanceAccess.selectedMenu, or shows a
 * progress circle whose callback creates the agent, hands this activity to it, loads the playlist
 * section and starts the music service. The agent reports back through the IMainView methods,
 * which refresh the play bar. Static fields carry state across activity instances: CURRENT_TAG
 * names the visible section, and destroyDuringInit lets a recreated activity wait for an agent
 * that a destroyed one was still building.
 */
package com.ai.inteligentplayer.UI.Activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.MenuFragment.DirectoryMenu;
import com.ai.inteligentplayer.UI.MenuFragment.IntelligentPlayMenu;
import com.ai.inteligentplayer.UI.MenuFragment.PlaylistMenu;
import com.ai.inteligentplayer.UI.MenuFragment.SongMenu;
import com.ai.inteligentplayer.UI.MusicService;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;
import com.ai.inteligentplayer.View.ActionCallback;
import com.ai.inteligentplayer.View.IMainView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IMainView
{
    private FloatingActionButton fab;
    private DrawerLayout drawer=null;
    private NavigationView navigationView;
    /**
     * Created in onCreate; every load*Menu method posts its fragment transaction here, so the swap
     * runs after the current call returns rather than inside it.
     */
    private Handler mHandler;
    /**
     * Static so it outlives the instance that sets it: onDestroy raises it while initialising is
     * true, and the next instance's init callback reads it to wait instead of creating a second
     * agent.
     */
    public static boolean destroyDuringInit=false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the init
     * callback run on the main thread.
     */
    private Handler progressBarbHandler = new Handler();
    /**
     * Title string of the visible section, also used as the fragment tag. onPostResume,
     * onBackPressed and SongStateChange compare it with the nav_* strings to pick their behaviour.
     * Being static, a recreated activity starts with the previous value.
     */
    public static String CURRENT_TAG="";
    /**
     * True only while the progress-circle callback in InitAppAgent is running; onDestroy reads it.
     */
    private boolean initialising=false;
    /**
     * Null until InitAppAgent assigns it. The play bar click handlers and the IMainView callbacks
     * use it without a null check, so they assume initialisation has happened.
     */
    AppAgent appAgent=null;
    ImageButton btnPri=null;
    ImageButton btnPlayStop=null;
    ImageButton btnNext=null;
    TextView tvSongName=null;
    Toolbar playBar=null;
    ImageView ivSong=null;
    ImageView IVmain=null;
    TabLayout tabLayout=null;

    /**
     * Reached from the floating button, from the play bar when intelligent play is off, and from
     * onPostResume.
     */
    private void ShowMediaController() {
        Intent i = new Intent(this, com.ai.inteligentplayer.UI.Activities.MediaController.class);
        startActivity(i);
    }

    private void ShowSearchView(){
        Intent i = new Intent(this, SearchResultsActivity.class);
        startActivity(i);
    }

    private void ShowInfoView(){
        Intent i = new Intent(this, AgentInfoActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else so PersistanceAccess has a resolver during agent
        // initialisation; onDestroy clears it again.
        PersistanceAccess.contentResolver=getContentResolver();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        btnPri=(ImageButton)findViewById(R.id.btn_pre);
        btnPlayStop=(ImageButton)findViewById(R.id.btn_ply);
        btnNext=(ImageButton)findViewById(R.id.btn_next);
        playBar = (Toolbar) findViewById(R.id.toolbar_app_bottom);
        tvSongName=(TextView)findViewById(R.id.TVsongName);
        ivSong=(ImageView) findViewById(R.id.IVsong);
        IVmain=(ImageView) findViewById(R.id.iv_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        tabLayout=(TabLayout) findViewById(R.id.tab_a);
        // Hidden by default; only the song section makes the tab strip visible.
        tabLayout.setVisibility(View.GONE);

        // The three play bar buttons forward directly to the agent.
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
        // Tapping the song name, the bar itself or the thumbnail all lead to ButtonBarClick.
        tvSongName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonBarClick();
            }
        });
        playBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonBarClick();
            }
        });
        ivSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonBarClick();
            }
        });


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowMediaController();
            }
        });

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mHandler = new Handler();
        // Storage permissions are requested at runtime from API 23 (M). On older versions they are
        // granted at install, so the agent is initialised straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions must already be granted. Otherwise a request is made, and
            // initialisation continues in onRequestPermissionsResult.
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED &&
                        permissionCheck2== PackageManager.PERMISSION_GRANTED) {
                InitAppAgent();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READWRITE_STORAGE);
            }
        }else{
            InitAppAgent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(AppAgent.GetInstance()!=null) super.onConfigurationChanged(newConfig);
    }

    /**
     * In intelligent play mode, a tap on the bar switches to that section (navigation item 1)
     * instead of opening the media controller.
     */
    private void ButtonBarClick(){
        if(appAgent.isIntelligentPlay()){
            navigationView.getMenu().getItem(1).setChecked(true);
            loadIPlayMenu();
        }else{
            ShowMediaController();
        }
    }

    /**
     * Reuses the process-wide agent when one exists, or builds it behind a progress circle. Only
     * the creation path loads the default playlist section and starts MusicService.
     */
    private void InitAppAgent(){
        appAgent = AppAgent.GetInstance();
        // selectedMenu is set by the load*Menu methods, so a value above -1 means an earlier
        // instance chose a section. Its values 0 to 3 map to navigation items 0 to 3: playlist,
        // intelligent play, song, directory.
        if(appAgent!=null && PersistanceAccess.selectedMenu>-1){
            switch (PersistanceAccess.selectedMenu){
                case 0: {
                    CURRENT_TAG = getResources().getString(R.string.nav_playlist);
                    navigationView.getMenu().getItem(0).setChecked(true);
                    loadPlayListMenu();
                    break;
                }
                case 1:{
                    CURRENT_TAG = getResources().getString(R.string.nav_i_play);
                    navigationView.getMenu().getItem(1).setChecked(true);
                    loadIPlayMenu();
                    break;
                }
                case 2:{
                    // The song section is the only one that shows the tab strip.
                    tabLayout.setVisibility(View.VISIBLE);
                    CURRENT_TAG = getResources().getString(R.string.nav_song);
                    navigationView.getMenu().getItem(2).setChecked(true);
                    loadSongMenu();
                    break;
                }
                case 3:{
                    CURRENT_TAG = getResources().getString(R.string.nav_directory);
                    navigationView.getMenu().getItem(3).setChecked(true);
                    loadDirectoryMenu();
                    break;
                }
            }
            // Brings the play bar up to date with the agent's current queue after the section is
            // restored.
            SongStateChange();
        }
        else {
            Utility.ShowProgressCircle(this, getString(R.string.loading), new ActionCallback() {
                @Override
                public void CallBack(final Object object,Context context) {
                    initialising = true;
                    // A destroyed instance was mid-creation, so this one polls every second until
                    // the static agent appears, adopts it, waits one more second and clears the
                    // flag. An interrupted sleep is swallowed by the empty catch.
                    if (destroyDuringInit) {
                        // A previous instance was destroyed while the agent was being created; wait for it
                        if (AppAgent.GetInstance() == null) {
                            try {
                                while (AppAgent.GetInstance() == null)
                                    Thread.sleep(1000);
                                appAgent= AppAgent.GetInstance();
                                Thread.sleep(1000);
                                destroyDuringInit = false;
                            } catch (Exception e) {
                            }
                        } else destroyDuringInit = false;
                    } else {
                        // Falls back to "/Documents" if the constant is null or empty; the agent
                        // receives the app-specific external files directory under that name.
                        String dicName=Environment.DIRECTORY_DOCUMENTS;
                        if(dicName==null||dicName.length()==0)dicName="/Documents";
                        appAgent = AppAgent.CreateAppAgent(((MainActivity)context).getExternalFilesDir(dicName),(MainActivity)context);
                    }
                    // Both branches normally leave destroyDuringInit false here, so this runs
                    // whenever an agent was obtained.
                    if (appAgent != null && !destroyDuringInit) {
                        appAgent.AddMainView((MainActivity)context);
                        // The menu check, the fragment swap and the service start are posted to
                        // the main-thread handler, so they run there whichever thread runs the
                        // callback.
                        progressBarbHandler.post(new Runnable() {
                            public void run() {
                                CURRENT_TAG = getResources().getString(R.string.nav_playlist);
                                navigationView.getMenu().getItem(0).setChecked(true);
                                MainActivity.this.loadPlayListMenu();
                                InitMusicService();
                            }
                        });
                    }
                    initialising = false;
                }
            });
        }
    }

    /**
     * Copies the bound service into PersistanceAccess and then unbinds at once. Because
     * InitMusicService also calls startService, the started service keeps running after the
     * unbind, and later code reaches it through the stored reference.
     */
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            PersistanceAccess.musicServie = binder.getService();
            PersistanceAccess.musicBound = true;
            unbindService(MainActivity.this.musicConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PersistanceAccess.musicBound = false;
        }
    };

    private void InitMusicService(){
        // A non-null palyIntent means the service was already started in this process, so a
        // recreated activity neither starts nor binds it again.
        if(PersistanceAccess.palyIntent==null){
            PersistanceAccess.palyIntent = new Intent(this, MusicService.class);
            startService(PersistanceAccess.palyIntent);
            bindService(PersistanceAccess.palyIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPostResume() {
        // Hands this activity to the agent again on every return to the foreground. If the
        // intelligent play section is showing but the agent has left that mode, it switches to
        // playlists, refreshes the song display and opens the media controller.
        if(appAgent!=null) {
            appAgent.AddMainView(this);
            if(!appAgent.isIntelligentPlay() &&
                    CURRENT_TAG.equals(this.getResources().getString(R.string.nav_i_play))) {
                loadPlayListMenu();
                SongChange();
                ShowMediaController();
            }
        }
        super.onPostResume();
    }

    @Override
    public void onStop() {
        if(appAgent!=null) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tells the next instance's init callback to wait for the agent being built here rather
        // than create another one.
        if(initialising) destroyDuringInit=true;
        if(PersistanceAccess.contentResolver!=null) PersistanceAccess.contentResolver=null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // In the directory section, DirectoryMenu first gets the chance to handle back; the
            // activity handles it only when onBackPressedProcessed returns false.
            if(CURRENT_TAG.equals(getResources().getString(R.string.nav_directory))) {
                if (!directoryMenu.onBackPressedProcessed()) {
                    super.onBackPressed();
                }
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the search item is handled here; every other item goes to the superclass result.
        boolean result = false;
        // Handle action bar item clicks here.
        switch (item.getItemId()){
            case R.id.menu_search:{
                ShowSearchView();
                result = true;
                break;

            }
            default: result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The tab strip is hidden first and shown again only for the song section. loadSongMenu
        // and loadDirectoryMenu read CURRENT_TAG instead of setting it, so both branches set it
        // before calling them.
        tabLayout.setVisibility(View.GONE);
        if (id == R.id.nav_playlist) {
            this.loadPlayListMenu();
        } else if (id == R.id.nav_i_play) {
            this.loadIPlayMenu();
        }else if (id == R.id.nav_song) {
            tabLayout.setVisibility(View.VISIBLE);
            CURRENT_TAG = getResources().getString(R.string.nav_song);
            this.loadSongMenu();
        } else if (id == R.id.nav_directory) {
            CURRENT_TAG = getResources().getString(R.string.nav_directory);
            loadDirectoryMenu();
        }
        // Guarded because the drawer can be used before the agent exists, for example while
        // permissions are pending.
        if(appAgent!=null) SongStateChange();
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each section fragment is created on first use and then reused for every later swap into
     * R.id.frame.
     */
    private PlaylistMenu playlistMenu=null;
    private SongMenu songMenu=null;
    private IntelligentPlayMenu iPlayMenu=null;
    private DirectoryMenu directoryMenu=null;

    /**
     * Sets the title, records section 0 and posts the swap. CURRENT_TAG is read again when the
     * runnable runs, so a section change before then changes the tag. commitAllowingStateLoss lets
     * the commit go through even after state is saved, and any exception in the swap is ignored.
     */
    private void loadPlayListMenu() {
        CURRENT_TAG=getResources().getString(R.string.nav_playlist);
        getSupportActionBar().setTitle(CURRENT_TAG);
        PersistanceAccess.selectedMenu=0;
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (playlistMenu == null) playlistMenu = new PlaylistMenu();
                    // update the main content by replacing fragments
                    android.support.v4.app.FragmentTransaction fragmentTransaction=MainActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame, playlistMenu, CURRENT_TAG);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                }
            }
        };

        if (mPendingRunnable != null) {
            mHandler.post(mPendingRunnable);
        }
    }

    /**
     * Same posting scheme as loadPlayListMenu, for section 1. It sets CURRENT_TAG itself and hides
     * both the play bar and the tab strip.
     */
    private void loadIPlayMenu() {
        CURRENT_TAG=getResources().getString(R.string.nav_i_play);
        playBar.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        PersistanceAccess.selectedMenu=1;
        getSupportActionBar().setTitle(CURRENT_TAG);
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                if(iPlayMenu==null) iPlayMenu = new IntelligentPlayMenu();
                // update the main content by replacing fragments
                android.support.v4.app.FragmentTransaction fragmentTransaction=MainActivity.this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, iPlayMenu, CURRENT_TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        if (mPendingRunnable != null) {
            mHandler.post(mPendingRunnable);
        }
    }

    /**
     * Section 2. The title comes from CURRENT_TAG, so callers must set it to nav_song first, as
     * InitAppAgent and onNavigationItemSelected do.
     */
    private void loadSongMenu() {
        getSupportActionBar().setTitle(CURRENT_TAG);
        PersistanceAccess.selectedMenu=2;
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                if(songMenu==null) songMenu = new SongMenu();
                // update the main content by replacing fragments
                android.support.v4.app.FragmentTransaction fragmentTransaction=MainActivity.this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, songMenu, CURRENT_TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        if (mPendingRunnable != null) {
            mHandler.post(mPendingRunnable);
        }
    }

    /**
     * Section 3, which depends on CURRENT_TAG in the same way, here nav_directory.
     */
    private void loadDirectoryMenu() {
        getSupportActionBar().setTitle(CURRENT_TAG);
        PersistanceAccess.selectedMenu=3;
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                if(directoryMenu==null) directoryMenu = new DirectoryMenu();
                // update the main content by replacing fragments
                android.support.v4.app.FragmentTransaction fragmentTransaction=MainActivity.this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, directoryMenu, CURRENT_TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        if (mPendingRunnable != null) {
            mHandler.post(mPendingRunnable);
        }
    }

    /**
     * Toggles on the agent's current playing state; the button icon is changed only by
     * SongStateChange.
     */
    private void PlayStopClick(){
        if(appAgent.IsPlaying())appAgent.Pause();
        else appAgent.Continue();
    }

    private void NextClick(){
        appAgent.PlayNext();
    }

    private void PreviousClick(){
        appAgent.PlayPrevious();
    }

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    int REQUEST_READWRITE_STORAGE=1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_READWRITE_STORAGE) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE in the
            // request order. On denial nothing happens and the agent stays uncreated.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InitAppAgent();
            }
        }
    }

    @Override
    public void SongStateChange() {
        // The bar shows only when the queue holds at least one song and the intelligent play
        // section is not showing. The icon shows pause while playing and play otherwise, so it
        // matches the action PlayStopClick will take. The main image comes from
        // PersistanceAccess.GetSongPoster, not from the song object.
        if(appAgent.GetPlayingQue()!=null && appAgent.GetPlayingQue().size()>0) {
            if(!CURRENT_TAG.equals(getResources().getString(R.string.nav_i_play))) {
                playBar.setVisibility(View.VISIBLE);
            }else
                playBar.setVisibility(View.GONE);
            if(appAgent.IsPlaying())
                btnPlayStop.setImageResource(android.R.drawable.ic_media_pause);
            else
                btnPlayStop.setImageResource(android.R.drawable.ic_media_play);
            Song song=appAgent.GetCurrentSong();
            if(song!=null){
                IVmain.setImageBitmap(PersistanceAccess.GetSongPoster(getResources()));
                tvSongName.setText(song.GetTitle());
            }
        }else{
            playBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void SongChange() {
        // Updates the title and poster for the new song, then SongStateChange refreshes visibility
        // and the icon, setting the same title again when the queue is not empty.
        Song song=appAgent.GetCurrentSong();
        if(song!=null){
            IVmain.setImageBitmap(PersistanceAccess.GetSongPoster(getResources()));
            tvSongName.setText(song.GetTitle());
        }
        SongStateChange();
    }

    @Override
    public void QueBecomeEmpty() {
        // Hides the bar directly without consulting the agent's queue.
        playBar.setVisibility(View.GONE);
    }

    @Override
    public String GetStringResource(int id) {
        return getString(id);
    }

    /**
     * Stops a second learning dialog from opening while one is showing; either button clears it.
     */
    private boolean learningReaMessageVisible=false;
    @Override
    public void LearningNotAvailable() {
        if(!learningReaMessageVisible){
            learningReaMessageVisible=true;
            Utility.ShowMessage(this,
                    getString(R.string.learning_req), getString(R.string.msg_play_shuffle),
                    getString(R.string.yes), getString(R.string.no), new ActionCallback() {
                        @Override
                        public void CallBack(Object object, Context context) {
                            // "Yes" asks the agent to play any song in intelligent play mode; "no"
                            // opens the navigation drawer instead.
                            appAgent.PlayAnySongIntelligentPlay();
                            learningReaMessageVisible=false;
                        }
                    },new ActionCallback() {
                        @Override
                        public void CallBack(Object object, Context context){
                            drawer.openDrawer(Gravity.START, true);
                            learningReaMessageVisible=false;
                        }
                    });
        }
    }

    /**
     * Called through IMainView; opens AgentInfoActivity.
     */
    @Override
    public void ShowNewAppInfo() {
        ShowInfoView();
    }

}
