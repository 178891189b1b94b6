/*
 * Static UI helpers: locating removable storage, picking random indices, sharing a song, web
 * search, dialogs, and opening artist song lists. GoToArtist and GoogleArtist split the artist
 * string with GetAllArtistName. When there are several names they ask the user to choose through
 * ListDialogFragment, then hand the chosen name to ShowSongList or SearchOnWeb. ShowSongList
 * passes its data through static fields of PersistanceAccess, and ShowProgressCircle reads the
 * static MainActivity.destroyDuringInit flag, so both depend on shared global state.
 */
package com.ai.inteligentplayer.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Activities.MainActivity;
import com.ai.inteligentplayer.UI.Activities.SongList;
import com.ai.inteligentplayer.UI.Controls.ListDialogFragment;
import com.ai.inteligentplayer.View.ActionCallback;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class Utility
{
    /**
     * Returns null when no removable volume is found on either path.
     */
    public static File GetRemovalStorage()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return GetRemovalStorageForMarshMallowAndAbove();
        }
        else {
            return GetRemovalStorageForBelowMarshMallow();
        }
    }

    private static File GetRemovalStorageForBelowMarshMallow()
    {
        File StorageFile = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // The volume is taken from the SECONDARY_STORAGE environment variable. It counts only
            // if that path exists; otherwise the result stays null.
            final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            if (rawSecondaryStoragesStr != null)
            {
                StorageFile = new File(rawSecondaryStoragesStr);
                if (!StorageFile.exists())
                    StorageFile = null;
            }
        }
        return StorageFile;
    }
    private static File GetRemovalStorageForMarshMallowAndAbove()
    {
        File result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final File parentFile = new File("/storage");
            if (parentFile.exists())
            {
                // Returns the first child of /storage that the platform reports as removable.
                // isExternalStorageRemovable throws for paths that are not storage volumes, so
                // those entries are skipped by the empty catch.
                for (final File file : parentFile.listFiles())
                {
                    try
                    {
                        if(Environment.isExternalStorageRemovable(file)) {
                            result = file;
                            break;
                        }
                    }
                   catch (Exception ignore)
                   {
                   }
                }
            }
        }
        return result;
    }


    public static int GetRandomNumber(int LowerRange,int UpperRange){
        // Truncates a value in [LowerRange, LowerRange + UpperRange). For example, (1, 5) gives an
        // integer from 1 to 5, so UpperRange acts as a count, not an upper bound.
        return (int)(Math.random()*UpperRange+LowerRange);
    }
    public static int GetCollectionRandomIndex(Collection collection){
        // For a collection of size 5, GetRandomNumber(1, 5) yields 1 to 5, and subtracting 1 gives
        // a valid index from 0 to 4.
        return GetRandomNumber(1,collection.size())-1;
    }

    public static void ShareSong(Song songToShare, Activity activity){
        ArrayList<Uri> imageUris= new ArrayList<Uri>();
        // The song's Id is appended to the external audio content URI, so the share target
        // receives a content URI rather than a file path. The list holds this one URI, as
        // ACTION_SEND_MULTIPLE expects a list.
        imageUris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songToShare.Id));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/*");
        share.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, imageUris);

        activity.startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    public static void ShowSongList(final ArrayList<Song> songsToShow, String songListTitle,Context context){
        // The list and title are not put in Intent extras. They are stored in static fields before
        // the activity starts, so a later call overwrites whatever an earlier one stored.
        PersistanceAccess.SongListSongs=songsToShow;
        PersistanceAccess.SongListTitle=songListTitle;
        Intent i=new Intent(context,SongList.class);
        context.startActivity(i);
    }

    public static void SearchOnWeb(String searchText, Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.google.com/search?q=" + URLEncoder.encode(searchText, "UTF-8")));
            context.startActivity(browserIntent);
        }catch (Exception e) {
            // Any failure, such as no app able to handle the URL, is shown as a toast instead of
            // being thrown to the caller.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public static void CopySong(Song from, Song to){
        to.Title=from.Title;
        to.Album=from.Album;
        to.Artist=from.Artist;
        to.Rating=from.Rating;
        to.Path=from.Path;
        to.Id=from.Id;
        to.Name=from.Name;
        to.CreationTime=from.CreationTime;
        to.TotalPlayedCount=from.TotalPlayedCount;
        to.TotalSkippedCount=from.TotalSkippedCount;
        to.Rating=from.Rating;
    }



    /**
     * Each button runs its callback, if one is given, with a null object and the dialog's context,
     * then dismisses the dialog. The method returns false straight after show(), whichever button
     * is later pressed.
     */
    public static boolean ShowMessage(final Context context, String title, String message, String PositiveButtonTitle, String NegativeButtonTitle, final ActionCallback positiveCallback, final ActionCallback negativeCallback)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, PositiveButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                if(positiveCallback!=null)
                    positiveCallback.CallBack(null, context);
                dialog.dismiss();
            } });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, NegativeButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                if(negativeCallback!=null)
                    negativeCallback.CallBack(null, context);

                dialog.dismiss();
            } });
        alertDialog.show();
        return false;
    }

    public static void ShowMessageOKCancel(Context context,String title,String message,ActionCallback okCallback)
    {
        // The negative callback is null, so Cancel only dismisses the dialog.
        ShowMessage(context,title,message,context.getString(R.string.ok),context.getString(R.string.cancel),okCallback,null);
    }

    /**
     * Splits on commas, trims each part, then splits any part containing '&' and trims those
     * pieces. For example, "A, B & C" gives [A, B, C]. Empty parts are kept, so "A,,B" gives [A,
     * "", B].
     */
    public static ArrayList<String> GetAllArtistName(String artist)
    {
        String[] artis=new String[1];
        artis[0]="";
        ArrayList<String> finalArtistList=new ArrayList<>();
        String[] multipleArtiest=artist.split(",");
        for(int i=0;i<multipleArtiest.length;i++)
        {
            multipleArtiest[i]=multipleArtiest[i].trim();
            if(multipleArtiest[i].contains("&"))
            {
                String[] mulArti2=multipleArtiest[i].split("&");
                for(int j=0;j<mulArti2.length;j++)
                {
                    finalArtistList.add(mulArti2[j].trim());
                }
            }
            else
            {
                finalArtistList.add(multipleArtiest[i]);
            }

        }
        return finalArtistList;
    }

    public static void GoToArtist(Song song, final Context context)
    {
        if(song!=null) {
            if (song.Artist != null && song.Artist.length() != 0) {
                ArrayList<String> allArtist = Utility.GetAllArtistName(song.Artist);
                if (allArtist.size() > 1) {
                    // The unsplit original string is inserted at index 0, so the user can also
                    // choose the combined artist entry.
                    allArtist.add(0, song.Artist);
                    ListDialogFragment listDialogFragment = new ListDialogFragment();
                    listDialogFragment.ShowListDialog(context, context.getString(R.string.pick_artist), allArtist, new ActionCallback() {
                        @Override
                        public void CallBack(Object object, Context context1) {
                            final String artistName = (String) object;
                            ArrayList<Song> Artistesongs = AppAgent.GetInstance().GetArtistSongs(artistName);
                            Utility.ShowSongList(Artistesongs, artistName, context1);
                        }
                    });
                } else {
                    ArrayList<Song> Artistesongs = AppAgent.GetInstance().GetArtistSongs(song.Artist);
                    Utility.ShowSongList(Artistesongs, song.Artist, context);
                }
            } else {
                // A song with no artist is looked up under the unknown_artists string resource. A
                // null song does nothing.
                String artistName = context.getString(R.string.unknown_artists);
                ArrayList<Song> Artistesongs = AppAgent.GetInstance().GetArtistSongs(artistName);
                Utility.ShowSongList(Artistesongs, artistName, context);
            }
        }
    }

    public static void GoogleArtist(Song song, Context context)
    {
        // Unlike GoToArtist, a song with an empty or missing artist does not search at all.
        if(song!=null&&song.Artist!=null&&song.Artist.length()!=0) {
            ArrayList<String> allArtist = Utility.GetAllArtistName(song.Artist);
            if (allArtist.size() > 1) {
                allArtist.add(0, song.Artist);
                ListDialogFragment listDialogFragment = new ListDialogFragment();
                listDialogFragment.ShowListDialog(context, context.getString(R.string.pick_artist), allArtist, new ActionCallback() {
                    @Override
                    public void CallBack(Object object, Context context) {
                        final String artistName = (String) object;
                        Utility.SearchOnWeb(artistName, context);
                    }
                });
            } else {
                Utility.SearchOnWeb(song.Artist , context);
            }
        }
    }

    public static void ShowProgressCircle(final Context context, String message, final ActionCallback backGroundTask)
    {
        final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setCancelable(true);//you can cancel it by pressing back button
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);//initially progress is 0
        progressBar.setMax(100);//sets the maximum value 100
        progressBar.show();//displays the progress bar
        // The task runs on a new thread, so it must not touch views directly. The dialog is
        // dismissed from that same thread once the task returns, unless
        // MainActivity.destroyDuringInit is true. Because the dialog is cancelable, back can hide
        // it while the task keeps running.
        new Thread(new Runnable() {
            @Override
            public void run() {

                backGroundTask.CallBack(null,context);
                if(MainActivity.destroyDuringInit==false)
                    progressBar.dismiss();
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    public static int getColorWrapper(Context context, int id) {
        // Context.getColor exists only from API 23 (Marshmallow). Older versions fall back to the
        // deprecated Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

}
