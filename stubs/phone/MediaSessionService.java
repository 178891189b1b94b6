/*
 * Stand-in for the phone's media session service, which Robolectric lacks: what a session's own
 * controller asks for (play, pause, next, previous, stop) reaches that session's callback, as the
 * service hands it on on a phone. Installed for every run by src/test/resources/robolectric.properties.
 */
package phone;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

public class MediaSessionService
{
    private static final ArrayList<MediaSession> sessions = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession
    {
        @RealObject
        private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag)
        {
            super.__constructor__(context, tag);
            sessions.add(session);
        }

        @Resetter
        public static void reset()
        {
            ShadowMediaSession.reset();
            sessions.clear();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls
    {
        @RealObject
        private MediaController.TransportControls controls;

        private void Dispatch(String method)
        {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            // The caller handed to the session is always built from this process's pid and uid and
            // the controller's package, whereas a phone's system service reports the app that
            // actually called.
            RemoteUserInfo caller = new RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid());
            for (MediaSession session : sessions)
                if (session.getSessionToken().equals(controller.getSessionToken()))
                    ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(RemoteUserInfo.class, caller));
        }

        @Implementation
        protected void play()
        {
            Dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause()
        {
            Dispatch("dispatchPause");
        }

        @Implementation
        protected void stop()
        {
            Dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext()
        {
            Dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious()
        {
            Dispatch("dispatchPrevious");
        }
    }
}
