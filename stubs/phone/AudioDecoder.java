/*
 * Stand-in for the phone's audio decoder: Robolectric's MediaPlayer plays a file only once it
 * knows the file's length, so each .mp3 under the emulated external storage gets the length that
 * mp3agic reads from it.
 */
package phone;

import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

public class AudioDecoder
{
    public static void Install() throws Exception
    {
        for (File file : MediaStoreProvider.Mp3Files(Environment.getExternalStorageDirectory(), new ArrayList<File>()))
        {
            int length = (int) new Mp3File(file).getLengthInMilliseconds();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(length, 0));
        }
    }
}
