/*
 * Shows a list of songs handed over through PersistanceAccess and lets the user play it or pick
 * songs for bulk actions. A normal tap plays from that song and closes the screen, while a long
 * press enters selection mode. In selection mode, taps toggle songs in selectedSong, and the
 * action bar offers play, append, share, delete and select or unselect all. The row adapter reads
 * isSelectedMode to draw check boxes, and SetSelectionMode and RemoveSelectionMode switch the menu
 * items and refresh the rows together. The menu items are looked up in onCreateOptionsMenu and
 * later shown or hidden by the click and selection handlers.
 */
package com.ai.inteligentplayer.UI.Activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;
import com.ai.inteligentplayer.View.ActionCallback;

import java.util.ArrayList;

public class SongList extends AppCompatActivity {

    ListView listView = null;
    /**
     * The list the screen was opened with; row positions index it directly, because the adapter is
     * built unfiltered over this same list.
     */
    ArrayList<Song> songlist = null;
    /**
     * Songs picked in selection mode; contains checks keep each song in it only once, and it is
     * cleared whenever selection mode ends.
     */
    ArrayList<Song> selectedSong = new ArrayList<>();
    MyAdapter adapter = null;
    Toolbar toolbar = null;
    MenuItem mi_share = null;
    MenuItem mi_delete = null;
    MenuItem mi_play = null;
    MenuItem mi_append = null;
    MenuItem mi_select_all = null;
    MenuItem mi_un_select_all = null;
    boolean isSelectedMode = false;

    private void ShowMediaController() {
        Intent i = new Intent(this, MediaController.class);
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        listView = (ListView) findViewById(R.id.listview);

        // Title and songs come from PersistanceAccess static fields, which the opening screen sets
        // before startActivity.
        getSupportActionBar().setTitle(PersistanceAccess.SongListTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With searchable set to false, the adapter shows this very list object rather than a
        // filtered copy.
        adapter = new MyAdapter(this, PersistanceAccess.SongListSongs, false);
        listView.setAdapter(adapter);

        songlist = PersistanceAccess.SongListSongs;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     if (SongList.this.isSelectedMode) {
                         if (!selectedSong.contains(songlist.get(position))) {
                             selectedSong.add(songlist.get(position));
                             adapter.ReloadData();
                             // Select all is hidden once every song is picked (for example 5 of 5)
                             // and shown again while any song is unpicked.
                             if (selectedSong.size() == songlist.size())
                                 mi_select_all.setVisible(false);
                             else
                                 mi_select_all.setVisible(true);
                         }
                         else {
                             selectedSong.remove(songlist.get(position));
                             // Unticking the last song leaves selection mode entirely, which also
                             // hides the bulk actions.
                             if (selectedSong.size() == 0)
                                 RemoveSelectionMode();
                             else {
                                 mi_select_all.setVisible(true);
                                 adapter.ReloadData();
                             }
                         }
                     }
                     else {
                         // Plays the whole list starting at the tapped row, then closes the list.
                         AppAgent.GetInstance().PlayFromSongList(songlist, position);
                         finish();
                     }
                 }
             }
        );

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press on a song that is already picked changes nothing, but returning
                // true still consumes the press.
                if (!selectedSong.contains(songlist.get(position))) {
                    selectedSong.add(songlist.get(position));
                    SongList.this.SetSelectionMode();
                }
                return true;
            }
        });
    }

    /**
     * Draws rows from values, which is either allSongs itself or, when searchable, a separate list
     * that Filter fills; getCount and getView read values rather than the list given to
     * ArrayAdapter.
     */
    public class MyAdapter extends ArrayAdapter<Song> {
        private final Context context;
        public final ArrayList<Song> allSongs;
        private boolean searchable = false;
        public ArrayList<Song> values;
        public MyAdapter(Context context, ArrayList<Song> values, boolean searchable) {
            super(context, -1, values);
            this.context = context;
            this.searchable = searchable;
            allSongs = values;
            if (searchable)
                this.values = new ArrayList<>();
            else
                this.values = allSongs;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView draws no rows.
            return values == null ? 0 : values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.selectable_row, parent, false);
            }
            TextView tv_song_title = (TextView) convertView.findViewById(R.id.tv_songTitle);
            TextView tv_singer = (TextView) convertView.findViewById(R.id.tv_singer);
            ImageView iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            Song song = values.get(position);
            tv_song_title.setText(song.GetTitle());
            tv_singer.setText(song.Artist);
            // Check boxes appear only in selection mode and are ticked for songs in selectedSong;
            // a reused row gets its icon and visibility set on every call, so no stale tick
            // carries over.
            if (isSelectedMode) {
                iv_selected.setVisibility(View.VISIBLE);
                if (selectedSong.contains(values.get(position)))
                    iv_selected.setImageResource(R.drawable.ic_check_box_pink);
                else
                    iv_selected.setImageResource(R.drawable.ic_box_pink);
            }
            else
                iv_selected.setVisibility(View.GONE);

            return convertView;
        }

        public Song GetValue(int index){
            // Returns null for a null list or an index outside 0 to size-1, for example index 3 of
            // a 3-song list.
            return  (values != null && index >= 0 && index <= values.size() - 1)? values.get(index) : null;
        }

        public void Filter(String filterKey){
            if (searchable) {
                // Clearing first means an empty key leaves no rows at all; matching is a
                // case-insensitive substring test on the title, so "abc" matches "xABCy".
                values.clear();
                if (!TextUtils.isEmpty(filterKey)) {
                    String s = filterKey.toUpperCase();
                    for (Song song : allSongs) {
                        if (song.GetTitle().toUpperCase().contains(s))
                            values.add(song);
                    }
                }
                notifyDataSetChanged();
            }
        }

        public void ReloadData(){
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first leaves selection mode, and only a second press closes the screen.
        if (isSelectedMode)
            RemoveSelectionMode();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.song_menu, menu);

        mi_delete = menu.findItem(R.id.mi_del);
        mi_share = menu.findItem(R.id.mi_share);
        mi_play = menu.findItem(R.id.mi_play);
        mi_append = menu.findItem(R.id.mi_append);
        mi_select_all = menu.findItem(R.id.mi_select_all);
        mi_un_select_all = menu.findItem(R.id.mi_un_select_all);

        // Bulk actions start hidden until SetSelectionMode shows them.
        mi_delete.setVisible(false);
        mi_share.setVisible(false);
        mi_play.setVisible(false);
        mi_append.setVisible(false);
        mi_un_select_all.setVisible(false);
        mi_select_all.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.mi_share:
                ShareSong(selectedSong);
                break;
            case R.id.mi_del:
                DeleteSongs(selectedSong);
                break;
            case R.id.mi_play:
                // Plays only the selected songs, in the order they were picked, starting from the
                // first.
                AppAgent.GetInstance().PlayFromSongList(selectedSong, 0);
                finish();
                break;
            case R.id.mi_append:
                ArrayList<Song> que = AppAgent.GetInstance().GetPlayingQue();
                // With a non-empty queue, the picks are appended to the list GetPlayingQue
                // returns; otherwise they start as a new queue.
                if (que != null && que.size() > 0)
                    que.addAll(selectedSong);
                else
                    AppAgent.GetInstance().PlayFromSongList(selectedSong, 0);
                finish();
                break;
            case R.id.mi_select_all:
                // Avoid duplicates of songs that were already selected
                selectedSong.clear();
                selectedSong.addAll(songlist);
                SetSelectionMode();
                // SetSelectionMode makes select all visible, so hiding it has to come after that
                // call.
                mi_select_all.setVisible(false);
                break;
            case R.id.mi_un_select_all:
                RemoveSelectionMode();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    private void SetVisibilityHomeButton(boolean visible) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }


    private void RemoveSelectionMode(){
        mi_delete.setVisible(false);
        mi_share.setVisible(false);
        mi_play.setVisible(false);
        mi_append.setVisible(false);
        mi_un_select_all.setVisible(false);
        mi_select_all.setVisible(true);
        selectedSong.clear();
        isSelectedMode = false;
        adapter.ReloadData();
    }

    private void SetSelectionMode(){
        mi_delete.setVisible(true);
        mi_share.setVisible(true);
        mi_play.setVisible(true);
        mi_append.setVisible(true);
        mi_un_select_all.setVisible(true);
        mi_select_all.setVisible(true);
        isSelectedMode = true;
        adapter.ReloadData();
    }

    private void ShareSong(Song song){
        // Builds the song's media-store content Uri from its Id and offers it to a chooser as a
        // single stream.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.Id);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/mp3");
        share.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    /**
     * Each song goes as its media database Uri, and all go as one multi-stream share.
     */
    private void ShareSong(final ArrayList<Song> songs){
        ArrayList<Uri> uris = new ArrayList<>();
        for(Song song : songs)
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.Id));

        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    private void DeleteSongs(final ArrayList<Song> songs){
        Utility.ShowMessage(this, getString(R.string.msg_del_song_que), getString(R.string.msg_del_song_detail), getString(R.string.delete), getString(R.string.cancel), new ActionCallback() {
            // Holds the same list object as selectedSong, not a copy.
            final ArrayList<Song> seletedSongs = songs;
            @Override
            public void CallBack(Object object, Context context) {
                for (Song song : seletedSongs) {
                    // Only songs that DeleteSong reports as deleted leave the shared list;
                    // failures stay and get their own toast.
                    if (AppAgent.GetInstance().DeleteSong(song.Path)){
                        // Removes the song from PersistanceAccess.SongListSongs, the list that
                        // onCreate also took as songlist and as the adapter's list, so the refresh
                        // in RemoveSelectionMode redraws the rows without it.
                        PersistanceAccess.SongListSongs.remove(song);
                        Toast.makeText(context, getString(R.string.deleted_successfully) + ": " + song.GetTitle(), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(context, getString(R.string.deletion_fail) + ": " + song.GetTitle(), Toast.LENGTH_SHORT).show();
                }

                // Must run after the loop: clearing selectedSong also empties seletedSongs, since
                // they are the same list.
                RemoveSelectionMode();
            }
        }, null);
    }
}
