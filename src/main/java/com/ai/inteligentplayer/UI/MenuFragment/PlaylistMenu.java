/*
 * Lists the agent's playlists, each row showing a name and a song count, and on a tap asks the
 * agent to play that playlist by name, then opens the MediaController screen. It reuses the song
 * dashboard layout with its search hint hidden. The list is fetched from the AppAgent singleton on
 * each onCreateView, and the adapter and click handler share that same ArrayList, so a row
 * position indexes both.
 */
package com.ai.inteligentplayer.UI.MenuFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.PlayList;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Activities.MediaController;

import java.util.ArrayList;

/**
 * The playlists shown to the user, with their song counts; a tap plays one.
 * */
public class PlaylistMenu extends Fragment {

    ListView listView = null;
    ArrayList<PlayList> playLists = new ArrayList<>();

    public PlaylistMenu() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_dashboard, container, false);
        view.findViewById(R.id.rl_search_hint).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        // Read once per view creation; playlists the agent adds later appear only when the view is
        // made again.
        playLists = AppAgent.GetInstance().GetAllPlayList();
        listView.setAdapter(new MyAdapter(getContext(), playLists));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Playback is chosen by the playlist's name, not its position, so the agent must
                // find it under that name.
                AppAgent.GetInstance().PlayFromPlayList(playLists.get(position).Name);
                ShowMediaController();
            }
        });
        return view;
    }

    private void ShowMediaController() {
        Intent intent = new Intent(getContext(), MediaController.class);
        startActivity(intent);
    }

    private class MyAdapter extends ArrayAdapter<PlayList> {
        private final Context context;
        private final ArrayList<PlayList> values;

        public MyAdapter(Context context, ArrayList<PlayList> values) {
            // The resource id is -1 because getView is overridden and inflates rowlayout itself,
            // so ArrayAdapter never inflates a row on its own.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only its two labels are overwritten below, so
            // they are all that may differ between rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowlayout, parent, false);
            }
            PlayList playList = values.get(position);
            ((TextView) convertView.findViewById(R.id.label)).setText(playList.Name);
            ((TextView) convertView.findViewById(R.id.sub_label)).setText(playList.Songs.size() + " " + getString(R.string.songs));
            return convertView;
        }
    }
}
