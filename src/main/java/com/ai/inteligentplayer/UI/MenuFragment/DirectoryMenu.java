package com.ai.inteligentplayer.UI.MenuFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.inteligentplayer.Agent.AppAgent;
import com.ai.inteligentplayer.R;
import com.ai.inteligentplayer.UI.Activities.MediaController;
import com.ai.inteligentplayer.UI.PersistanceAccess;
import com.ai.inteligentplayer.UI.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * To handle user interface related to navigating directory on file system
 * */
public class DirectoryMenu extends Fragment {

    File ExternalRoot = null; // point to external storage root
    File InternalRoot = null; // point to internal storage root
    ListView listView = null; // A list to shows user the list of directory and files
    MyAdapter adapter = null; // An adapter to manage list view
    ArrayList<File> fileArrayList = new ArrayList<File>(); // To store the files and directories in current directory
    RelativeLayout rlSearchHint = null; // This layout containes a message repdresent no search result

    public DirectoryMenu() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExternalRoot = Utility.GetRemovalStorage();
        InternalRoot = GetInternalStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_directory_menu, container, false);
        listView = (ListView) view.findViewById(R.id.listViewDirectory);
        rlSearchHint = (RelativeLayout)view.findViewById(R.id.rl_search_hint);
        rlSearchHint.setVisibility(RelativeLayout.GONE);
        // Read the saved directory before SetInitViewAdapter runs, because that call resets
        // PersistanceAccess.ParentFile to null.
        File pFile = PersistanceAccess.ParentFile;

        // Always build a fresh adapter here because the ListView was just inflated. The root list
        // is also what stays shown when no directory was saved.
        SetInitViewAdapter(true);

        // Restore the previously opened directory
        if(pFile != null && pFile.isDirectory()){
            SetNewFileAdapter(pFile);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions match fileArrayList because every adapter wraps that same list. A
                    // directory opens in place, and anything else starts playback.
                    SetNewFileAdapter(fileArrayList.get(position));
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "onClick Positing :- " + position + " *" + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    public boolean onBackPressedProcessed(){
        boolean handled = false;
        try {
            if (PersistanceAccess.ParentFile != null) {
                File f = PersistanceAccess.ParentFile;
                // Reaching a root shows the root list again instead of climbing above the
                // storage root.
                if ((InternalRoot != null && f.equals(InternalRoot)) || (ExternalRoot != null && f.equals(ExternalRoot))){
                    SetInitViewAdapter(false);
                } else {
                    f = f.getParentFile();
                    SetNewFileAdapter(f);
                }
                handled = true;
            }
        }catch (Exception ex){
            Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
        // Returns false when the root list is already shown (ParentFile is null), so the caller
        // can handle back itself.
        return handled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*
     * Set list view to initial mode
     * This mode is for showing the file system root directories
     * */
    private void SetInitViewAdapter(boolean onCreate) {
        // Null here marks the root list as shown, and onBackPressedProcessed relies on it.
        PersistanceAccess.ParentFile = null;
        rlSearchHint.setVisibility(RelativeLayout.GONE);
        fileArrayList.clear();
        if (InternalRoot != null)
            fileArrayList.add(InternalRoot);
        if (ExternalRoot != null)
            fileArrayList.add(ExternalRoot);
        // Reusing the adapter works because it wraps fileArrayList, which was just refilled in
        // place.
        if (!onCreate && adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MyAdapter(getContext(), fileArrayList);
            listView.setAdapter(adapter);
        }
    }

    /*
    * Show the contents of the current directory
    * */
    private void SetNewFileAdapter(File file) {
        if (file.isDirectory()) {
            PersistanceAccess.ParentFile = file;
            fileArrayList.clear();
            ArrayList<File> folderList = new ArrayList<>();
            ArrayList<File> fileAList = new ArrayList<>();
            // listFiles returns null when the directory can't be read. The list then stays empty
            // and the hint is shown.
            File[] filelist = file.listFiles();
            if (filelist != null) {
                for (File fi : filelist) {
                    int addIndex = 0;
                    if (fi.isDirectory()) {
                        int size = folderList.size();
                        // sort files indirectory alphabetacaly base file name
                        for (; addIndex < size && fi.getName().compareToIgnoreCase(folderList.get(addIndex).getName()) >= 0; addIndex++) ;
                        folderList.add(addIndex, fi);
                    } else if (fi.getName().endsWith(".mp3")) {
                        int size = fileAList.size();
                        // sort files indirectory base file name
                        for (; addIndex < size && fi.getName().compareToIgnoreCase(fileAList.get(addIndex).getName()) >= 0; addIndex++) ;
                        fileAList.add(addIndex, fi);
                    }
                }
                fileArrayList.addAll(folderList); // put the directories in top of prefer
                fileArrayList.addAll(fileAList);
            }
            adapter = new MyAdapter(getContext(), fileArrayList);
            listView.setAdapter(adapter);
            if (fileArrayList.size() == 0) {
                rlSearchHint.setVisibility(RelativeLayout.VISIBLE);
            } else {
                rlSearchHint.setVisibility(RelativeLayout.GONE);
            }
        } else {
            // Anything that is not a directory is handed to the agent as a song.
            AppAgent.GetInstance().PlayFromSongDirectory(file);
            ShowMediaController();
        }
    }

    private void ShowMediaController() {
        Intent intent = new Intent(getContext(), MediaController.class);
        startActivity(intent);
    }

    // Check the folder contecnt and if there is .mp3 file add to ArrayList in alphabetical order
    private ArrayList<File> GetAllMp3File(File folder) {
        ArrayList<File> result = new ArrayList<>();
        if (folder != null && folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    // Check the file extention is mp3
                    if (f.getName().endsWith(".mp3")) {
                        int addIndex = 0;
                        int size = result.size();
                        // sort files indirectory base file name
                        for (; addIndex < size && f.getName().compareToIgnoreCase(result.get(addIndex).getName()) >= 0; addIndex++) ;
                        result.add(addIndex, f);

                    }
                }
            }
        }
        return result;
    }

    /**
     * An Adapter used to manage the list view which show the directorys and files content
     *
     * */
    private class MyAdapter extends ArrayAdapter<File> {
        private final Context context;
        private final ArrayList<File> values;

        public MyAdapter(Context context, ArrayList<File> values) {
            // ArrayAdapter never inflates resource -1 here because getView supplies its own row
            // layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse the recycled row when one is given. Only the two labels change per position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowlayout, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.label);
            textView.setText(values.get(position).getName());
            TextView textView1 = (TextView) convertView.findViewById(R.id.sub_label);
            if (values.get(position).isDirectory()) {
                textView1.setText(getString(R.string.nav_directory));
            } else {
                textView1.setText(getString(R.string.song_f));
            }
            return convertView;
        }
    }

    /**
     *
     * @return File root of the primary shared storage on android file system
     * */
    protected File GetInternalStorage() {
        return Environment.getExternalStorageDirectory();
    }
}
