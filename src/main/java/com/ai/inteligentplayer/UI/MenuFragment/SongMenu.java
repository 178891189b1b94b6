/*
 * Shows all songs, albums or artists in one ListView and switches among them as the activity's tab
 * bar changes selection. onCreateView fills the bar with three tabs if it is empty, registers this
 * fragment as its listener and shows the tab already selected; onDestroyView unregisters it, since
 * the bar belongs to the activity and outlives this view. ShowTab builds a fresh adapter and click
 * handler on each call from the AppAgent singleton's data. Album and artist taps open a song list
 * through Utility.ShowSongList; a song tap plays from all songs and opens the player screen.
 */
package com.ai.inteligentplayer.UI.MenuFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Activities.MediaController;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.AlbumsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.ArtistsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.SongAdapter;
import com.ai.inteligentplayer.UI.Utility;

/**
 * The songs screen: the main screen's tab bar chooses between all songs, albums and artists.
 * */
public class SongMenu extends Fragment implements TabLayout.OnTabSelectedListener {

    ListView listView = null;
    TabLayout tabLayout = null;
    /**
     * Kept as fields because each click handler reads the adapter that is current when the tap
     * happens.
     */
    SongAdapter songAdapter = null;
    AlbumsAdapter albumsAdapter = null;
    ArtistsAdapter artistsAdapter = null;

    public SongMenu() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_dashboard, container, false);
        view.findViewById(R.id.rl_search_hint).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        // The tabs live on the activity's bar, so they are added only once.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_a);
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.songs));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.albums));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.artists));
        }
        tabLayout.addOnTabSelectedListener(this);
        // A selected position of 0, or -1 when no tab is selected, both end in the all-songs case.
        ShowTab(tabLayout.getSelectedTabPosition());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this, the activity's bar would keep calling a fragment whose list view is gone.
        tabLayout.removeOnTabSelectedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ShowTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void ShowTab(int position) {
        final AppAgent appAgent = AppAgent.GetInstance();
        // Only 1 and 2 have cases; 0 and every other value fall to the default, all songs.
        switch (position) {
            case 1:
                albumsAdapter = new AlbumsAdapter(getContext(), appAgent.allAlbums, false);
                listView.setAdapter(albumsAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Songs and name are taken from the adapter that drew the rows, so the row
                        // position is read in that adapter's order.
                        Utility.ShowSongList(albumsAdapter.GetSongsOfAlbumIndex(position), albumsAdapter.GetAlbumName(position), getContext());
                    }
                });
                break;
            case 2:
                artistsAdapter = new ArtistsAdapter(getContext(), appAgent.allArtists, false);
                listView.setAdapter(artistsAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Utility.ShowSongList(artistsAdapter.GetSongsOfIndex(position), artistsAdapter.GetName(position), getContext());
                    }
                });
                break;
            default:
                // Songs come from GetAllSong, while albums and artists read the agent's allAlbums
                // and allArtists fields directly.
                songAdapter = new SongAdapter(getContext(), appAgent.GetAllSong(), false);
                listView.setAdapter(songAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // GetValue gives the tapped row's song, which the agent plays within all
                        // songs before the player screen opens.
                        appAgent.PlayFromAllSongs(songAdapter.GetValue(position));
                        ShowMediaController();
                    }
                });
                break;
        }
    }

    private void ShowMediaController() {
        Intent intent = new Intent(getContext(), MediaController.class);
        startActivity(intent);
    }
}
