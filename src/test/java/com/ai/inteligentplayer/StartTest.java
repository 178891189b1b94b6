package com.ai.inteligentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void FirstStartListsPlaylistsBindsServiceAndIntroducesTheAgent() throws Exception
    {
        MainActivity main = AppRun.FirstStart().main.get();
        assertEquals("Playlists", main.getSupportActionBar().getTitle());
        assertEquals(2, Screens.List(main).getAdapter().getCount());
        ArrayList<PlayList> lists = AppAgent.GetInstance().GetAllPlayList();
        assertEquals("Recently Added", lists.get(0).Name);
        assertEquals("Not Learned", lists.get(1).Name);
        assertEquals(5, lists.get(1).Songs.size());
        assertNotNull(PersistanceAccess.musicServie);
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AgentInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    @Test
    public void AgentInfoTypesItsMessageThenCloses()
    {
        ActivityController<AgentInfoActivity> info = Robolectric.buildActivity(AgentInfoActivity.class).setup();
        String message = info.get().getString(R.string.msg_info);
        AppRun.Play(100 * 10 + 50);
        assertEquals(message.substring(0, 10), ((TextView) info.get().findViewById(R.id.tv_say)).getText().toString());
        assertFalse(info.get().isFinishing());
        AppRun.Play(100 * message.length());
        assertTrue(info.get().isFinishing());

        info = Robolectric.buildActivity(AgentInfoActivity.class).setup();
        ((Button) info.get().findViewById(R.id.btn_ok)).performClick();
        assertTrue(info.get().isFinishing());
    }
}
