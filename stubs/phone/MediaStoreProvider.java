/*
 * Stand-in for the phone's media database (MediaStore's audio table), which Robolectric leaves empty.
 * One row per .mp3 file under the emulated external storage, newest first, with title, artist and
 * album read from the file's ID3 tag. Deleting a row deletes its file, as the phone's does.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class MediaStoreProvider extends ContentProvider
{
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DATE_ADDED};

    static ArrayList<File> Mp3Files(File folder, ArrayList<File> result)
    {
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
            {
                if (f.isDirectory())
                    Mp3Files(f, result);
                else if (f.getName().endsWith(".mp3"))
                    result.add(f);
            }
        return result;
    }

    private static ArrayList<File> AllSongs()
    {
        ArrayList<File> files = Mp3Files(Environment.getExternalStorageDirectory(), new ArrayList<File>());
        files.sort(Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    private static long Id(File file)
    {
        // Ids hash the path, so two files may share one; MediaStore gives each row a unique id.
        return file.getAbsolutePath().hashCode() & 0x7fffffffL;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (File file : AllSongs())
        {
            ID3v1 tag = null;
            try
            {
                Mp3File mp3 = new Mp3File(file);
                tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            }
            catch (Exception e)
            {
            }
            cursor.addRow(new Object[]{Id(file), file.getAbsolutePath(), tag == null ? null : tag.getTitle(),
                    file.getName(), tag == null ? null : tag.getAlbum(), tag == null ? null : tag.getArtist(),
                    1, file.lastModified() / 1000});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        long id = ContentUris.parseId(uri);
        for (File file : AllSongs())
            if (Id(file) == id && file.delete())
                return 1;
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Stores nothing and returns null, whereas MediaStore adds a row and returns its uri.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
