/*
 * Stand-in for the phone's audio decoder: Robolectric's MediaPlayer plays a file only once it
 * knows the file's length, so each .mp3 under the emulated external storage gets the length that
 * mp3agic reads from it; and MediaMetadataRetriever hands out the picture embedded in a file's
 * ID3 tag (its shadow is installed for every run by src/test/resources/robolectric.properties).
 */
package phone;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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

    @Implements(MediaMetadataRetriever.class)
    public static class Pictures extends ShadowMediaMetadataRetriever
    {
        private String path = null;

        @Override
        @Implementation
        protected void setDataSource(String path)
        {
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture()
        {
            try
            {
                Mp3File mp3 = new Mp3File(path);
                return mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }
}
