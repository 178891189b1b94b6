/*
 * Starts the app as on a first run and prints the action bar title, each playlist row's label and
 * sub-label, and the title and artist of each known song the playlist lists by path. It then draws
 * the whole window into a bitmap and writes it out as a PNG.
 */
package com.ai.inteligentplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.UI.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in its host as a user starts it, prints what the main
 * screen shows and saves a picture of it to target/screen.png.
 * mvn test -Dtest=StartApp [-Dmusic=folder of .mp3 files]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void Start() throws Exception
    {
        MainActivity activity = AppRun.FirstStart().main.get();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        ListView list = (ListView) activity.findViewById(R.id.frame).findViewById(R.id.listview);
        // getChildCount covers only the rows the ListView has laid out, and row i is paired with
        // adapter item i, which holds while the list is unscrolled.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.label)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.sub_label)).getText());
            // A path with no matching song prints nothing.
            for (String path : ((PlayList) list.getAdapter().getItem(i)).Songs)
                for (Song song : AppAgent.GetInstance().GetAllSong())
                    if (song.Path.equals(path))
                        System.out.println("    " + song.GetTitle() + " (" + song.Artist + ")");
        }
        View window = activity.getWindow().getDecorView();
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn because the class runs in native graphics mode.
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
