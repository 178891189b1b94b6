/*
 * Lists genre names as single-line rows, with no song count and no filtering. The names come
 * straight from the map's key set, so their order is whatever the HashMap yields, not
 * alphabetical. Positions map to names through values, and names map to song lists through the
 * map.
 */
package com.ai.inteligentplayer.UI.MenuFragment.SongAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GenresAdapter extends ArrayAdapter<String> {
    private final Context context;
    private HashMap<String,ArrayList<Song>> allGenres;
    private final ArrayList<String> values;
    public GenresAdapter(Context context,HashMap<String,ArrayList<Song>>allGenresList) {
        // Row count and row contents come from values, which is a separate copy of the same keys.
        super(context, -1, new ArrayList<>(allGenresList.keySet()));
        this.context = context;
        values = new ArrayList<>(allGenresList.keySet());
        allGenres = allGenresList;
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
        return convertView;
    }

    /**
     * Unlike the other adapters, this returns null rather than an empty list for an out-of-range
     * index or an unknown genre, so callers must check for null.
     */
    public ArrayList<Song> GetSongsOfIndex(int index){
        if(values != null && index >=0 && index <= values.size()-1 && allGenres.containsKey(values.get(index)))
            return allGenres.get(values.get(index));
        else
            return null;
    }
    /**
     * Returns an empty string for any position outside the list.
     */
    public String GetName(int position){
        if(values != null && position >=0 && position <= values.size()-1)
            return values.get(position);
        else
            return "";
    }
}
