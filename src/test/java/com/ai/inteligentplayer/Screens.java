package com.ai.inteligentplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user sees and taps on the app's screens. */
public class Screens
{
    /** The list of the drawer screen now shown on the main screen. */
    public static ListView List(Activity main)
    {
        View frame = main.findViewById(R.id.frame);
        View list = frame.findViewById(R.id.listview);
        return (ListView) (list != null ? list : frame.findViewById(R.id.listViewDirectory));
    }

    public static <T extends View> T Find(View view, Class<T> type)
    {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = Find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The picture an image button shows, by its resource id. */
    public static int Icon(Activity activity, int button)
    {
        return shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    public static void Tap(ListView list, int position)
    {
        shadowOf(list).performItemClick(position);
        AppRun.Idle();
    }

    /** Chooses a screen in the main screen's drawer. */
    public static void Drawer(Activity main, int item)
    {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppRun.Idle();
    }

    /** Opens the last activity of that type that the app started, as Android would. */
    public static <T extends Activity> T Open(Class<T> type)
    {
        Intent intent, found = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        assertNotNull(type.getSimpleName() + " was not started", found);
        return Robolectric.buildActivity(type, found).setup().get();
    }
}
