/*
 * Shows artist names with their song counts, sorted alphabetically. In searchable mode the visible
 * list starts empty and Filter narrows it from the full sorted list. When nothing is visible,
 * getView returns one cached hint row that prompts for an artist search instead of a normal row.
 * Rows, counts and name lookups all read the visible list, which in non-searchable mode is the
 * full sorted list itself.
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

public class ArtistsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private ArrayList<String> values;
    private HashMap<String,ArrayList<Song>> allArtist;
    private boolean searchable = false;
    /**
     * This hint row is inflated on the first empty display and returned again for every later
     * empty display.
     */
    private View empty_row_view = null;
    private final ArrayList<String> allSortedValue;

    public ArtistsAdapter(Context context,HashMap<String,ArrayList<Song>> allArtistList,boolean searchable) {
        // The superclass list stays empty; getCount and getView supply the rows from values
        // instead.
        super(context, -1, new ArrayList<>());
        this.searchable = searchable;
        this.context = context;
        allSortedValue = new ArrayList<>(allArtistList.keySet());
        allArtist = allArtistList;
        Collections.sort(allSortedValue);
        if(searchable)
            values = new ArrayList<>();
        else
            values = allSortedValue;
    }

    @Override
    public int getCount() {
        return values == null || values.size() == 0 ? 0 : values.size();
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        if(values == null || values.size() == 0){
            // No entries: show a single search hint row
            if(empty_row_view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                empty_row_view = inflater.inflate(R.layout.row_empty_search, parent, false);
            }
            TextView tv_search_hint = (TextView) empty_row_view.findViewById(R.id.tv_search_hint);
            tv_search_hint.setText(context.getString(R.string.search_artist));
            return empty_row_view;
        }
        else {
            // The cached hint row is built from a different layout, so it is never reused as a
            // normal row; a fresh row layout is inflated in its place.
            if (convertView == null || (empty_row_view != null && convertView == empty_row_view)) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowlayout, parent, false);
            }
            TextView title_view = (TextView) convertView.findViewById(R.id.label);
            title_view.setText(values.get(postion));
            TextView extra_view = (TextView) convertView.findViewById(R.id.sub_label);
            extra_view.setText(GetSongsOfIndex(postion).size() + " " + context.getString(R.string.songs));
            return convertView;
        }
    }
    /**
     * Returns the artist's song list from the map. It gives a new empty list when the index is out
     * of range or the name is not in the map.
     */
    public ArrayList<Song> GetSongsOfIndex(int index){
        if(values != null && index >=0 && index <= values.size()-1 && allArtist.containsKey(values.get(index)))
            return allArtist.get(values.get(index));
        else
            return new ArrayList<>();
    }
    public String GetName(int position){
        if(values != null && position >=0 && position <= values.size()-1)
            return values.get(position);
        else
            return "";
    }


    /**
     * Clears values and refills it with the names that contain the upper-cased filter, in sorted
     * order. An empty filter leaves the list empty, which makes getView return the hint row.
     * Non-searchable adapters are left alone and return 0, so the shared sorted list is never
     * cleared.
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
