package com.ai.inteligentplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.MemoryManager;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.MusicService;
import com.ai.inteligentplayer.UI.PersistanceAccess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import phone.AudioDecoder;
import phone.MediaStoreProvider;

/**
 * Runs the app as a phone would: songs on the storage, the stand-ins of stubs/ installed, the
 * launcher activity started, and the music service started and bound when the app asks for it.
 */
public class AppRun
{
    public ActivityController<MainActivity> main;
    public ServiceController<MusicService> service;
    /** The run started last. */
    public static AppRun current;

    public static File MusicFolder()
    {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Where the agent keeps its memory. */
    public static File MemoryFolder()
    {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    /** Copies the .mp3 files of the folder, with their sub-folders, onto the emulated storage. */
    public static void CopySongs(File folder) throws Exception
    {
        Path from = folder.toPath();
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
                if (p.toString().endsWith(".mp3"))
                {
                    Path to = MusicFolder().toPath().resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
        }
    }

    /** The first start on this phone: the sample songs (or -Dmusic) are copied, then the app starts. */
    public static AppRun FirstStart() throws Exception
    {
        CopySongs(new File(System.getProperty("music", "src/test/resources/music")));
        return Start();
    }

    /** Starts the app in a new process: nothing of the last run is left but the files. */
    public static AppRun Start() throws Exception
    {
        return Start(MediaStoreProvider.class);
    }

    /** Forgets what the last run kept in memory, as a new process would. */
    public static void NewProcess() throws Exception
    {
        SetStatic(AppAgent.class, "instance", null);
        SetStatic(MemoryManager.class, "Instance", null);
        SetStatic(PersistanceAccess.class, "songPoster", null);
        PersistanceAccess.SongListSongs = null;
        PersistanceAccess.selectedMenu = -1;
        PersistanceAccess.musicServie = null;
        PersistanceAccess.musicBound = false;
        PersistanceAccess.palyIntent = null;
        PersistanceAccess.ParentFile = null;
        MainActivity.CURRENT_TAG = "";
        MainActivity.destroyDuringInit = false;
    }

    /** Starts the app on a phone with that media database. */
    public static AppRun Start(Class<? extends ContentProvider> mediaDatabase) throws Exception
    {
        NewProcess();
        Robolectric.setupContentProvider(mediaDatabase, MediaStore.AUTHORITY);
        AudioDecoder.Install();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AppRun run = new AppRun();
        run.main = Robolectric.buildActivity(MainActivity.class).create();
        // The agent is made on a background thread, which then posts the playlist screen.
        for (int i = 0; i < 3000 && (AppAgent.GetInstance() == null || (Boolean) Get(run.main.get(), "initialising")); i++)
            Thread.sleep(10);
        // Android creates the service when the app starts it, and hands its binder to the app.
        Intent intent = new Intent(app, MusicService.class);
        // Its controller would run the main thread's work, the app's bindService among it, too soon.
        run.service = Robolectric.buildService(MusicService.class, intent);
        MusicService service = run.service.get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(intent));
        run.main.start().postCreate(null).resume().visible();
        Idle();
        return current = run;
    }

    public static void Idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone's clock run, so that songs play on. */
    public static void Play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's background threads, running the main thread's work meanwhile. */
    public static void WaitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
        {
            Idle();
            Thread.sleep(10);
        }
        Idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static void SetStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object Get(Object object, String name)
    {
        try
        {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }
}
