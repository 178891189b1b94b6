/*
 * Checks four starts of the app: a first start with songs in the media database, one where the
 * database answers no query, one where storage permission is refused, and the agent's introduction
 * screen, which types out its message and then closes.
 */
package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.UI.Activities.AgentInfoActivity;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.PersistanceAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void FirstStartListsPlaylistsBindsServiceAndIntroducesTheAgent() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        assertEquals("Playlists", main.getSupportActionBar().getTitle());
        // Two rows, matching the two playlists the agent reports below.
        assertEquals(2, Screens.List(main).getAdapter().getCount());
        ArrayList<PlayList> lists = AppAgent.GetInstance().GetAllPlayList();
        assertEquals("Recently Added", lists.get(0).Name);
        assertEquals("Not Learned", lists.get(1).Name);
        assertEquals(5, lists.get(1).Songs.size());
        // A non-null musicServie is what this test takes as the playback service having been
        // bound.
        assertNotNull(PersistanceAccess.musicServie);
        // getNextStartedActivity takes the oldest recorded activity start off the application's
        // queue; on a first start it must be the agent's info screen.
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AgentInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    /** A media database that answers no query, as on a phone where it is unavailable. */
    public static class SilentMediaStore extends MediaStoreProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // A null cursor: the app must still start and build its agent, with no songs from it.
            return null;
        }
    }

    @Test
    public void WithNoAnswerFromTheMediaDatabaseTheAppStartsWithoutSongs() throws Exception
    {
        MainActivity main = AppRun.Start(SilentMediaStore.class).main.get();
        assertNotNull(AppAgent.GetInstance());
        assertEquals(0, AppAgent.GetInstance().GetAllSong().size());
        assertEquals("Playlists", main.getSupportActionBar().getTitle());
    }

    @Test
    public void WithStorageDeniedTheDrawerStillOpensScreens() throws Exception
    {
        // Here the activity is only set up, with no AppRun start, and the permission answer is
        // given by hand below.
        AppRun.NewProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both storage permissions are denied under request code 1: no agent is created, yet the
        // drawer must still switch screens and the bottom player bar stays hidden.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screens.Drawer(main, R.id.nav_directory);
        assertNull(AppAgent.GetInstance());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_app_bottom).getVisibility());
    }

    @Test
    public void AgentInfoTypesItsMessageThenCloses()
    {
        ActivityController<AgentInfoActivity> info = Robolectric.buildActivity(AgentInfoActivity.class).setup();
        String message = info.get().getString(R.string.msg_info);
        // One character every 100 ms is expected. After 1050 ms ten are shown, and the extra 50 ms
        // keeps clear of the eleventh's 1100 ms mark. The message needs at least ten characters.
        AppRun.Play(100 * 10 + 50);
        assertEquals(message.substring(0, 10), ((TextView) info.get().findViewById(R.id.tv_say)).getText().toString());
        assertFalse(info.get().isFinishing());
        // A further 100 ms per character covers the whole message, after which the screen finishes
        // by itself.
        AppRun.Play(100 * message.length());
        assertTrue(info.get().isFinishing());

        // A fresh screen, closed by its OK button before any waiting.
        info = Robolectric.buildActivity(AgentInfoActivity.class).setup();
        ((Button) info.get().findViewById(R.id.btn_ok)).performClick();
        assertTrue(info.get().isFinishing());
    }
}
