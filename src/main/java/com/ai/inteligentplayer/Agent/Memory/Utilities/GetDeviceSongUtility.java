/*
 * Finds every .mp3 file on the device by walking the directories named by the SECONDARY_STORAGE
 * and EXTERNAL_STORAGE environment variables. Each storage getter returns the directory only if
 * its variable is set and the path exists, and returns null otherwise. The public GetAllMp3File
 * puts the secondary results first and appends the external ones, and the private overload
 * recurses through subfolders.
 */
package com.ai.inteligentplayer.Agent.Memory.Utilities;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

public class GetDeviceSongUtility
{
    @Nullable
    public static File GetSecondaryStorage()
    {
        final String secStore = System.getenv("SECONDARY_STORAGE");
        if (secStore != null)
        {
            File f_secs = new File(secStore);
            if (f_secs != null && f_secs.exists())
                return f_secs;
            else
                return null;
        }
        else
            return null;
    }

    @Nullable
    public static File GetExternalStorage()
    {
        final String secStore = System.getenv("EXTERNAL_STORAGE");
        File f_secs = secStore == null ? null : new File(secStore);
        if (f_secs == null || !f_secs.exists())
            return null;
        else
            return f_secs;
    }

    /**
     * Returns null when neither storage is found, but an empty list when storage exists and holds
     * no mp3 files.
     */
    public static ArrayList<File> GetAllMp3File()
    {
        ArrayList<File> result = null;

        File file = GetSecondaryStorage();
        if (file != null)
            result = GetAllMp3File(file);

        file = GetExternalStorage();
        if (file != null)
        {
            if (result == null)
                result = GetAllMp3File(file);
            else
                result.addAll(GetAllMp3File(file));
        }

        return result;
    }

    private static ArrayList<File> GetAllMp3File(File folder)
    {
        ArrayList<File> resultList = new ArrayList<>();

        if (folder == null || !folder.exists() || !folder.isDirectory())
            return resultList;

        File fileList[] = folder.listFiles();
        // listFiles returns null when the folder cannot be read, and that folder is treated as
        // empty.
        if (fileList == null)
            return resultList;

        for (File f : fileList)
        {
            if (f.isDirectory())
                resultList.addAll(GetAllMp3File(f));
            else
            {
                // Matching is case-sensitive, so a name ending in .MP3 is skipped.
                if (f.getName().endsWith(".mp3"))
                    resultList.add(f);
            }
        }
        return resultList;
    }
}
