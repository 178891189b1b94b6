/*
 * Shows songs as rows of title and artist, optionally narrowed by a title search. The list passed
 * in is kept as allSongs and also handed to the superclass. In searchable mode the visible values
 * list starts empty and only Filter fills it; otherwise values is that same passed-in list.
 * GetValue maps a position back to the Song currently shown there.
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

public class SongAdapter extends ArrayAdapter<Song> {
    private final Context context;
    /**
     * This list is shared with the caller and is never cleared here, because Filter only clears
     * values when values is a separate list.
     */
    public final ArrayList<Song> allSongs;
    public ArrayList<Song> values;
    private boolean searchable = false;
    public SongAdapter(Context context,ArrayList<Song> values,boolean searchable) {
        super(context, -1, values);
        this.context = context;
        this.searchable = searchable;
        allSongs = values;
        if(searchable)
            this.values = new ArrayList<>();
        else
            this.values = allSongs;
    }

    @Override
    public int getCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlayout, parent, false);
        }
        TextView title_view = (TextView) convertView.findViewById(R.id.label);
        title_view.setText(values.get(postion).GetTitle());
        TextView extra_view = (TextView) convertView.findViewById(R.id.sub_label);
        extra_view.setText(values.get(postion).Artist);
        return convertView;

    }
    /**
     * Returns null for any position outside the visible list.
     */
    public Song GetValue(int position){
        if(values != null && position >=0 && position <= values.size()-1)
            return values.get(position);
        else
            return null;
    }

    /**
     * Keeps the songs whose upper-cased title contains the upper-cased filter, in allSongs order;
     * artists are not searched. An empty filter shows nothing, and non-searchable adapters return
     * 0 unchanged.
     */
    public int Filter(String filterChars){
        if(searchable) {
            values.clear();
            if (!TextUtils.isEmpty(filterChars)) {
                String filterchar = filterChars.toUpperCase();
                for (Song t : allSongs) {
                    String text = t.GetTitle().toUpperCase();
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
