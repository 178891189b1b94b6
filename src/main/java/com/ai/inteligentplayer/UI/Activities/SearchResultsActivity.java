/*
 * Shows a three-tab search screen over the library's artists, albums and songs, and narrows the
 * selected tab's list as the query changes. The query comes from a search intent, either at start
 * or through onNewIntent, or from each keystroke in the action bar's SearchView, and selecting a
 * tab reapplies it. The pager adapter records each page fragment it instantiates in the static
 * fragments list, keyed by its 0-based tab position, and Filter uses that list to find the
 * selected tab's fragment. Each fragment filters its own adapter, chosen by its 1-based section
 * argument, and shows a prompt or a not-found message based on the match count. Tapping an artist
 * or album hands its songs to SongList through PersistanceAccess, while tapping a song starts
 * playback and closes the screen.
 */
package com.ai.inteligentplayer.UI.Activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.Agent.Memory.PersistanceMemory.Song;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.AlbumsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.ArtistsAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.GenresAdapter;
import com.ai.inteligentplayer.UI.MenuFragment.SongAdapter.SongAdapter;
import com.ai.inteligentplayer.UI.PersistanceAccess;

import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Shared by the adapter's instantiateItem and Filter, and holds at most one fragment per tab
     * position. Because it is static, onCreate resets it, which drops any fragments left by an
     * earlier instance of this activity.
     */
    static ArrayList<PlaceholderFragment> fragments;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Current search text, reapplied on every tab switch; it stays empty until a search intent or
     * a SearchView change sets it.
     */
    private String query = "";
    TabLayout tabLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        fragments = new ArrayList<>();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // handleIntent posts to mViewPager, so it must run after the pager is set up above.
        handleIntent(getIntent());

        // Only the selected page is filtered on each query change, so a page the user switches to
        // may still hold results for an older query; selecting or reselecting a tab refilters it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showResults();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showResults();
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Links the SearchView to this activity's searchable configuration, so a submitted query
        // comes to this activity as an ACTION_SEARCH intent that handleIntent reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setActivated(true);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling, which is the
                // search intent set up above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filtering is live: each change, including clearing the text, refilters the
                // selected tab, and an empty key brings back the prompt.
                query = newText;
                showResults();
                return false;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents set the query; any other intent leaves the query and the results
     * unchanged.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // The pages are made at the pager's first layout, so the query is applied after it.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    showResults();
                }
            });
        }
    }

    private void showResults() {
        if (mSectionsPagerAdapter != null) {
            // getSelectedTabPosition returns -1 when no tab is selected, which matches no
            // fragment, so nothing is filtered.
            mSectionsPagerAdapter.Filter(query, tabLayout.getSelectedTabPosition());
        }
    }

    public static class PlaceholderFragment extends Fragment {

        /**
         * Argument key for the 1-based section (1 artists, 2 albums, 3 songs) that onCreateView
         * and Filter switch on; SectionNumber holds the separate 0-based pager position.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        public Context parentContext = null;
        public int SectionNumber = -1;

        private SongAdapter songAdapter = null;
        private AlbumsAdapter albumsAdapter = null;
        private ArtistsAdapter artistsAdapter = null;
        private GenresAdapter genresAdapter = null;
        TextView tvSearchHint = null;
        RelativeLayout rlSearchHint = null;

        private void ShowMediaController() {
            Intent i = new Intent(this.getContext(), MediaController.class);
            startActivity(i);
        }

        /**
         * The list and title travel through PersistanceAccess static fields, which SongList reads
         * in its onCreate, so they must be set before startActivity.
         */
        private void ShowSongList(ArrayList<Song> songs, String title) {
            PersistanceAccess.SongListSongs = songs;
            PersistanceAccess.SongListTitle = title;
            Intent i = new Intent(this.getContext(), SongList.class);
            startActivity(i);
        }
        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber, Context context) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.parentContext = context;
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Does nothing until onCreateView has built this section's adapter; the adapter's Filter
         * returns the match count that decides the hint.
         */
        public void Filter(String filterKey){
            int i = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (i) {
                case 1:
                    if (artistsAdapter != null) {
                        int p = artistsAdapter.Filter(filterKey);
                        SetSearchHintVisibility(filterKey, p, artistsAdapter.getContext().getString(R.string.search_artist), artistsAdapter.getContext()) ;
                    }
                    break;
                case 2:
                    if (albumsAdapter != null) {
                        int p =  albumsAdapter.Filter(filterKey);
                        SetSearchHintVisibility(filterKey, p, albumsAdapter.getContext().getString(R.string.search_album), albumsAdapter.getContext()) ;
                    }
                    break;
                case 3:
                    if (songAdapter != null) {
                        int p =  songAdapter.Filter(filterKey);
                        SetSearchHintVisibility(filterKey, p, songAdapter.getContext().getString(R.string.search_song), songAdapter.getContext()) ;
                    }
                    break;
                default:

            }
        }

        /**
         * Chooses among three states: an empty key shows the section's prompt, a non-empty key
         * with 0 results shows the not-found text, and any match hides the hint. Example: a key
         * matching 4 songs gives a count of 4 and hides it; a longer key matching none gives 0 and
         * shows not found.
         */
        private void SetSearchHintVisibility(String filterKey, int searchResultCount, String hint, Context context){
            if (TextUtils.isEmpty(filterKey)){
                rlSearchHint.setVisibility(View.VISIBLE);
                tvSearchHint.setText(hint);
            }
            else{
                if (searchResultCount == 0){
                    rlSearchHint.setVisibility(View.VISIBLE);
                    tvSearchHint.setText(context.getString(R.string.not_found));
                }
                else{
                    rlSearchHint.setVisibility(View.GONE);
                }
            }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int i = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView = inflater.inflate(R.layout.fragment_song_dashboard, container, false);
            ListView listView = (ListView)rootView.findViewById(R.id.listview);
            tvSearchHint = (TextView)rootView.findViewById(R.id.tv_search_hint);
            rlSearchHint = (RelativeLayout)rootView.findViewById(R.id.rl_search_hint);

            // Each page starts with its prompt visible, which is the empty-key state before any
            // query is applied.
            rlSearchHint.setVisibility(View.VISIBLE);

            switch (i) {
                case 1:
                    tvSearchHint.setText(getContext().getString(R.string.search_artist));
                    artistsAdapter = new ArtistsAdapter(getActivity(), AppAgent.GetInstance().allArtists, true);
                    listView.setAdapter(artistsAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            PlaceholderFragment.this.ShowSongList(artistsAdapter.GetSongsOfIndex(position), artistsAdapter.GetName(position));
                        }
                    });
                    break;
                case 2:
                    tvSearchHint.setText(getContext().getString(R.string.search_album));
                    albumsAdapter = new AlbumsAdapter(getActivity(),  AppAgent.GetInstance().allAlbums, true);
                    listView.setAdapter(albumsAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                             PlaceholderFragment.this.ShowSongList(albumsAdapter.GetSongsOfAlbumIndex(position), albumsAdapter.GetAlbumName(position));
                        }
                    });
                    break;
                case 3:
                    tvSearchHint.setText(getContext().getString(R.string.search_song));
                    songAdapter = new SongAdapter(getActivity(),  AppAgent.GetInstance().GetAllSong(), true);
                    listView.setAdapter(songAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Plays songAdapter.values from the tapped position, then closes the
                            // search screen; getActivity() returns null when the fragment is not
                            // attached, hence the check.
                            AppAgent.GetInstance().PlayFromSongList(songAdapter.values, position);
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    });
                    break;
                default:
                    break;
            }
            return rootView;
        }
    }


    /**
     * Builds the three pages and tracks the live fragment at each position, so the activity's
     * query can be routed to the selected tab.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        Context parentContext = null;
        PlaceholderFragment currentFragment = null;
        public SectionsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            parentContext = context;
        }

        @Override
        public Fragment getItem(int position) {

            // Section arguments count from 1, so position 0 becomes section 1 (artists) and
            // position 2 becomes section 3 (songs).
            return PlaceholderFragment.newInstance(position + 1, parentContext);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this position, or
            // one made by getItem, so this is the instance the page actually shows.
            Object ret = super.instantiateItem(container, position);
            currentFragment = (PlaceholderFragment) ret;
            // SectionNumber uses the same 0-based numbering as getSelectedTabPosition, so Filter
            // can compare the two directly. Example: the albums page at position 1 gets
            // SectionNumber 1 and section argument 2.
            currentFragment.SectionNumber = position;

            PlaceholderFragment delFragment = null;
            for (PlaceholderFragment cf : fragments){
                if (cf.SectionNumber == position){
                    delFragment = cf;
                    break;
                }
            }

            // Replacing rather than only appending keeps one entry per position; otherwise Filter
            // could reach a stale fragment for the same tab first.
            if (delFragment != null){
                fragments.remove(delFragment);
            }
            fragments.add(currentFragment);
            return ret;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String ret = getString(R.string.genres);
            switch (position) {
                case 0:
                    ret = getString(R.string.artists);
                    break;
                case 1:
                    ret = getString(R.string.albums);
                    break;
                case 2:
                    ret = getString(R.string.songs);
                    break;
            }
            return ret;
        }

        /**
         * Applies the key to the first fragment whose position matches the tab; the other tabs
         * keep their earlier results until the tab listener refilters them on selection.
         */
        public void Filter(String filterKey, int currenttab) {
            for (PlaceholderFragment cf: fragments){
                if (cf.SectionNumber == currenttab){
                    cf.Filter(filterKey);
                    break;
                }
            }
        }
    }
}
