/*
 * Feeds a list view with album names, each row showing the name and how many songs that album
 * holds. The names are the keys of the album-to-songs map, sorted once in the constructor. In
 * searchable mode the visible list starts empty and only Filter fills it; otherwise the visible
 * list is the full sorted list itself. Position lookups read the visible list, so an index refers
 * to what is currently shown.
 */
package com.ai.inteligentplayer.UI.MenuFragment.SongAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlbumsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private HashMap<String,ArrayList<Song>> allAlbums;
    private ArrayList<String> values;
    private final ArrayList<String> allSortedValue;
    private boolean searchable = false;
    /**
     * The superclass gets its own unsorted copy of the keys, but getCount and getView read values
     * instead.
     */
    public AlbumsAdapter(Context context,HashMap<String,ArrayList<Song>>allAlbums,boolean searchable) {
        super(context, -1, new ArrayList<>(allAlbums.keySet()));
        this.context = context;
        this.searchable = searchable;
        this.allAlbums = allAlbums;
        allSortedValue = new ArrayList<>(allAlbums.keySet());
        Collections.sort(allSortedValue);
        if(searchable)
            values = new ArrayList<>();
        else
            values = allSortedValue;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlayout, parent, false);
        }
        TextView title_view = (TextView) convertView.findViewById(R.id.label);
        title_view.setText(values.get(postion));
        TextView extra_view = (TextView) convertView.findViewById(R.id.sub_label);
        extra_view.setText(GetSongsOfAlbumIndex(postion).size()+" "+context.getString(R.string.songs));
        return convertView;

    }

    /**
     * An out-of-range index or a name missing from the map gives a new empty list, so the row then
     * reads "0 songs" instead of failing.
     */
    public ArrayList<Song> GetSongsOfAlbumIndex(int index){
        if(values != null && index >=0 && index <= values.size()-1 && allAlbums.containsKey(values.get(index)))
            return allAlbums.get(values.get(index));
        else
            return new ArrayList<>();
    }
    public String GetAlbumName(int position){
        if(values != null && position >=0 && position <= values.size()-1)
            return values.get(position);
        else
            return "";
    }
    /**
     * This is a case-insensitive substring match that keeps the sorted order. For example, "bl"
     * becomes "BL", which keeps "Blue" but not "Abbey Road". An empty filter leaves nothing
     * visible. Non-searchable adapters are left unchanged and return 0.
     */
    public int Filter(String filterChars){
        if(searchable) {
        values.clear();
        if(!TextUtils.isEmpty(filterChars)) {
            String filterchar = filterChars.toUpperCase();
            for (String t : allSortedValue) {
                String text = t.toUpperCase();
                if (text.contains(filterchar))
                    values.add(t);
            }
        }
        notifyDataSetChanged();
        return values.size();
    }
    else
        return 0;
    }
}
