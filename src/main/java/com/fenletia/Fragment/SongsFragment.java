/*
 * Shows the app's song list in a list view, with search, title sorting, a reload, and a filter
 * overlay for all, tagged or untagged songs. The song list comes from the application object once
 * the activity exists; a background task sorts it by title, and its completion marks the list as
 * loaded, which reveals the search box on the next menu build. Each filter choice builds or sorts
 * a list off the main thread and then swaps in a fresh adapter. The adapter keeps a full snapshot
 * for searching, loads each row's embedded cover in the background, and opens a tag editor chosen
 * by platform version when a row is tapped.
 */
package com.fenletia.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.AppContext;
import com.fenletia.coverartnew.EditSongsActivity;
import com.fenletia.coverartnew.EditSongsActivityQ;
import com.fenletia.coverartnew.TabActivityNew;
import com.fenletia.dataprovider.SongsData;
import com.fenletia.utility.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Search text changes arrive here through onQueryTextChange and are passed to the current adapter.
 */
public class SongsFragment extends Fragment implements SearchView.OnQueryTextListener {

    ListView songListView;
    /**
     * The same list object the application holds, so sorting or reversing it here reorders the
     * application's copy as well.
     */
    List<SongsData> songsDataList;
    SongsListAdapter songsListAdapter;
    /**
     * Flipped on every menu build, not on every sort, so the icon it picks alternates with each
     * rebuild.
     */
    boolean isAscending = true;
    MenuItem sorting;
    /**
     * Stays false until the first title sort finishes; it gates both the search box's visibility
     * and whether typed text filters or shows a wait message.
     */
    boolean isSongListLoadedFully = false;
    SearchView searchView;
    /**
     * Starts at -1 and becomes the tapped row's position in the adapter's current list.
     */
    int selectedSongPos = -1;
    ProgressBar progressBar;
    AppContext appState;
    boolean isFilterViewVisible = false;
    /**
     * Dimming layer behind the filter panel; tapping it hides both views.
     */
    RelativeLayout alphaLayer;
    LinearLayout filerView;
    MenuItem searchItem;
    RadioGroup radioGroup;
    RadioButton untaggedSongs,taggedSongs,allSongs;
    TextView noMediaLabel;
    boolean isSongsTrackLoaded = false;

    @Override
    public void onResume() {
        super.onResume();
        // Redraws existing rows when the fragment comes back, so changes to the song objects show;
        // before the first list is shown there is no adapter and nothing happens.
        if(songsListAdapter!=null){
            songsListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.song_menu, menu);
        searchItem = menu.findItem(R.id.searchBar);

        // Search only appears once the first title sort has finished and called
        // invalidateOptionsMenu.
        if(isSongListLoadedFully){
            searchItem.setVisible(true);
        }
        else {
            searchItem.setVisible(false);
        }
        sorting = menu.findItem(R.id.sorting);
        // The flag is flipped here rather than in the sort handler. Example: it starts true, so
        // the first build sets it false and shows the descending icon; a sort tap reverses the
        // list and rebuilds the menu, which sets it true and shows the ascending icon.
        if(isAscending){
            isAscending = false;
            sorting.setIcon(ContextCompat.getDrawable(getActivity(),R.drawable.sort_alphabetical_descending));
        }
        else {
            isAscending = true;
            sorting.setIcon(ContextCompat.getDrawable(getActivity(),R.drawable.sort_alphabetical_ascending));
        }

        searchView = (SearchView) searchItem.getActionView();
        String songSearchHint = getResources().getString(R.string.search_song_hint);
        searchView.setQueryHint(songSearchHint);
        searchView.setOnQueryTextListener(this);
        // Expands the search view at once instead of leaving it as an icon.
        searchView.setIconified(false);

        // A static flag set elsewhere; it is cleared before use so the extra redraw happens once
        // per setting.
        if (Constants.NEED_TO_REFRESH_TRACKS) {
            Constants.NEED_TO_REFRESH_TRACKS = false;
            if(songsListAdapter!=null){
                songsListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sorting:
                // Reverses the shared list in place; since the last sort was by title, this flips
                // between A to Z and Z to A.
                Collections.reverse(songsDataList);
                getActivity().invalidateOptionsMenu();

                if(songsListAdapter!=null){
                    // The menu rebuild restores the search text, which refills the list from the
                    // adapter's copy, so the copy is reversed too.
                    Collections.reverse(songsListAdapter.copyList);
                    songsListAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.refresh:
                // Re-sorts the shared list by title and builds a new adapter from it, which also
                // drops any search filter.
                new ShowSongFragment().execute();
                break;
            case R.id.filter:
                ((TabActivityNew)getActivity()).setSongFilterViewVisibility(true,alphaLayer,filerView);
                alphaLayer.setVisibility(View.VISIBLE);
                filerView.setVisibility(View.VISIBLE);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        songListView = (ListView) view.findViewById(R.id.songListView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // filter overlay, hidden until the filter menu item is chosen
        alphaLayer = (RelativeLayout)view.findViewById(R.id.alphaLayer);
        // The overlay panel is not shown until the filter menu item is chosen.
        alphaLayer.setVisibility(View.INVISIBLE);
        filerView = (LinearLayout)view.findViewById(R.id.filerView);
        filerView.setVisibility(View.INVISIBLE);

        alphaLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alphaLayer.setVisibility(View.INVISIBLE);
                filerView.setVisibility(View.INVISIBLE);
            }
        });

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        untaggedSongs = (RadioButton) view.findViewById(R.id.untaggedSongs);
        taggedSongs = (RadioButton) view.findViewById(R.id.taggedSongs);
        allSongs = (RadioButton) view.findViewById(R.id.allSongs);
        noMediaLabel = (TextView)view.findViewById(R.id.noMediaLabel);

        // Each choice hides the overlay first, then runs its task on the thread pool executor, so
        // these tasks can run alongside row image loads, which use the serial executor.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.untaggedSongs:
                        alphaLayer.setVisibility(View.INVISIBLE);
                        filerView.setVisibility(View.INVISIBLE);

                        new UntaggedSongsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case R.id.allSongs:
                        alphaLayer.setVisibility(View.INVISIBLE);
                        filerView.setVisibility(View.INVISIBLE);

                        new AllSongsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case R.id.taggedSongs:
                        alphaLayer.setVisibility(View.INVISIBLE);
                        filerView.setVisibility(View.INVISIBLE);

                        new TaggedSongsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment's menu callbacks are never called.
        setHasOptionsMenu(true);
        parseIntentData();

        // With no songs no task runs, so the list stays loaded-false, no adapter exists and the
        // search box stays hidden.
        if(songsDataList !=null && songsDataList.size()>0){
            new ShowSongFragment().execute();
        }
    }

    private void parseIntentData() {
        appState = (AppContext) getActivity().getApplication();
        songsDataList = appState.getSongsDataList();
    }

    /**
     * First load and the refresh action: sorts the shared list by title in the background, then
     * shows it and marks loading as finished.
     */
    private class ShowSongFragment extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Titles are lowered with the default locale and then compared ignoring case, so
            // "beta" and "Beta" compare equal and keep their relative order.
            Collections.sort(songsDataList, new Comparator<SongsData>() {
                public int compare(SongsData o1, SongsData o2) {
                    String title1 = o1.getTitle().toLowerCase(Locale.getDefault());
                    String title2 = o2.getTitle().toLowerCase(Locale.getDefault());

                    return title1.compareToIgnoreCase(title2);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.INVISIBLE);
            // The adapter wraps the shared list itself, so a later reverse of that list shows
            // through notifyDataSetChanged.
            showSongsList(songsDataList);

            isSongListLoadedFully = true;
            if(getActivity()!=null){
                // The fragment may have been detached while sorting; the check skips the menu
                // rebuild in that case.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Same title sort as the first load, but it returns the list so the result goes to
     * showSongsList; it does not set the loaded flag.
     */
    private class AllSongsAsync extends AsyncTask<Void,Void,List<SongsData>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SongsData> doInBackground(Void... voids) {
            Collections.sort(songsDataList, new Comparator<SongsData>() {
                public int compare(SongsData o1, SongsData o2) {
                    String title1 = o1.getTitle().toLowerCase(Locale.getDefault());
                    String title2 = o2.getTitle().toLowerCase(Locale.getDefault());

                    return title1.compareToIgnoreCase(title2);
                }
            });

            return songsDataList;
        }

        @Override
        protected void onPostExecute(List<SongsData> songsDataList) {
            super.onPostExecute(songsDataList);
            progressBar.setVisibility(View.INVISIBLE);
            showSongsList(songsDataList);
        }
    }

    /**
     * Keeps only songs with a non-empty album, artist and title and a non-null art value, then
     * sorts those by title.
     */
    private class TaggedSongsAsync extends AsyncTask<Void,Void,List<SongsData>>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SongsData> doInBackground(Void... voids) {
            List<SongsData> taggedSongsList = new ArrayList<SongsData>();

            for(int i=0;i<songsDataList.size();i++){
                SongsData data = songsDataList.get(i);

                String albumName = data.getAlbumName();
                String artistName = data.getArtistName();
                String title = data.getTitle();
                String albumArt = data.getAlbumArt();

                // Example: title "Song", artist "X", album "" is left out because the album is
                // empty. Text containing "<unknown>" is not tested here, so a fully filled song
                // with such text and art passes this check and also the untagged one.
                if (albumName != null && albumName.length() > 0 && artistName != null && artistName.length() > 0 && title != null && title.length() > 0 && albumArt!=null) {
                    taggedSongsList.add(data);
                }
            }

            Collections.sort(taggedSongsList, new Comparator<SongsData>() {
                public int compare(SongsData o1, SongsData o2) {
                    String title1 = o1.getTitle().toLowerCase(Locale.getDefault());
                    String title2 = o2.getTitle().toLowerCase(Locale.getDefault());

                    return title1.compareToIgnoreCase(title2);
                }
            });

            return taggedSongsList;
        }

        @Override
        protected void onPostExecute(List<SongsData> songsDataList) {
            super.onPostExecute(songsDataList);
            progressBar.setVisibility(View.INVISIBLE);
            showSongsList(songsDataList);
        }
    }

    /**
     * Keeps songs missing any tag or art, then sorts them by title.
     */
    private class UntaggedSongsAsync extends AsyncTask<Void,Void,List<SongsData>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SongsData> doInBackground(Void... voids) {
            List<SongsData> untaggedSongsList = new ArrayList<SongsData>();

            for(int i=0;i<songsDataList.size();i++){
                SongsData data = songsDataList.get(i);

                String albumName = data.getAlbumName();
                String artistName = data.getArtistName();
                String title = data.getTitle();
                String albumArt = data.getAlbumArt();

                // A song is untagged if any of album, artist or title is null, empty or contains
                // "<unknown>", or its art value is null. Example: artist "<unknown>" with album,
                // title and art all set still lands here.
                if ((albumName == null || albumName.length() <= 0 || albumName.contains("<unknown>") || artistName == null || artistName.length() <= 0 || artistName.contains("<unknown>") || title == null || title.length() <= 0 || title.contains("<unknown>"))||albumArt==null) {
                    untaggedSongsList.add(data);
                }
            }

            Collections.sort(untaggedSongsList, new Comparator<SongsData>() {
                public int compare(SongsData o1, SongsData o2) {
                    String title1 = o1.getTitle().toLowerCase(Locale.getDefault());
                    String title2 = o2.getTitle().toLowerCase(Locale.getDefault());

                    return title1.compareToIgnoreCase(title2);
                }
            });

            return untaggedSongsList;
        }

        @Override
        protected void onPostExecute(List<SongsData> songsDataList) {
            super.onPostExecute(songsDataList);
            progressBar.setVisibility(View.INVISIBLE);
            showSongsList(songsDataList);
        }
    }

    /**
     * Every call builds a new adapter, so the search snapshot is taken from the list just shown
     * and earlier search text no longer applies.
     */
    private void showSongsList(List<SongsData> list) {
        songsListAdapter = new SongsListAdapter(list);
        songListView.setAdapter(songsListAdapter);

        if(list.size()>0){
            noMediaLabel.setVisibility(View.INVISIBLE);
        }
        else {
            // The same message is used for every empty result, whichever filter produced it.
            noMediaLabel.setText("No Tagged Audio Found");
            noMediaLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true consumes the submit; filtering already happens as the text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Before the first sort ends, typing only shows a centred wait message.
        if (isSongListLoadedFully) {
            if(songsListAdapter!=null){
                songsListAdapter.filter(newText);
            }
        } else {
            String message = "Please wait while we load your media.";
            Toast toast = Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.show();
        }
        return true;
    }

    /**
     * Returns the picture embedded in the audio file, or null if the file has none, its bytes
     * cannot be decoded, or the path cannot be opened.
     */
    private Bitmap getAlbumImage(String filePath){
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        Bitmap image = null;

        try {
            mediaMetadataRetriever.setDataSource(filePath);
            byte[] pic = mediaMetadataRetriever.getEmbeddedPicture();

            if (pic != null) {
                image = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            }
            return image;
        }catch (RuntimeException r){
            r.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, including both returns; a failure to
            // release is only logged.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class SongsListAdapter extends BaseAdapter{

        /**
         * The rows currently shown: the constructor's list until the first search, then a new
         * filtered list.
         */
        List<SongsData> songsDataList;
        /**
         * Snapshot of all songs taken at construction; search always filters from this, never from
         * the current rows.
         */
        List<SongsData> copyList;
        /**
         * Reassigned on every getView call; each image task gets its own reference as a parameter
         * instead of reading this field.
         */
        ViewHolder holder;

        public SongsListAdapter(List<SongsData> songsDataList) {
            this.songsDataList = songsDataList;
            copyList = new ArrayList<>();
            copyList.addAll(songsDataList);
        }

        /**
         * Filtering fills a new list, so the list passed to the constructor, for the all-songs
         * view the fragment's and the app's own, keeps every song. copyList keeps the full set.
         * Example: copyList titles Alpha, Beta, Alphabet with text "al" leaves Alpha and Alphabet.
         * An empty text restores all three.
         */
        public void filter(String text) {
            songsDataList = new ArrayList<>();
            if (text.isEmpty()) {
                songsDataList.addAll(copyList);
                notifyDataSetChanged();
            } else {
                for (int i = 0; i < copyList.size(); i++) {
                    String title = copyList.get(i).getTitle();
                    if (title.toLowerCase().contains(text.toLowerCase())) {
                        songsDataList.add(copyList.get(i));
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Counts the current, possibly filtered, rows.
            return songsDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return songsDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow the current filtered order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates its layout and stores its child views in a holder; a recycled row
            // reuses the holder saved in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.song_item, parent, false);
                holder.imgArt = (ImageView) convertView.findViewById(R.id.imgArt);
                holder.textItemTitle = (TextView) convertView.findViewById(R.id.textItemTitle);
                holder.textItemSub = (TextView) convertView.findViewById(R.id.textItemSub);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Records which position this row now shows, so image loads started for an earlier
            // position can tell they are stale.
            holder.position = position;
            // The placeholder is set first so a recycled row never keeps the previous song's cover
            // while the new one loads.
            holder.imgArt.setImageResource(R.drawable.music);
            // Runs on AsyncTask's serial executor, so covers load one at a time in the order rows
            // are bound.
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                private ViewHolder v;
                // Read at binding, since a search may have shrunk the list by the time this runs.
                private final String audioFilePath = songsDataList.get(position).getAudioFilePath();

                protected Bitmap doInBackground(ViewHolder... params) {
                    v = params[0];

                    return getAlbumImage(audioFilePath);
                }

                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // Applies the image only if the row still shows the same position. Example: a
                    // row bound to 3 is scrolled and rebound to 15 before loading ends; the task
                    // for 3 sees 15 and drops its bitmap.
                    if (v.position == position) {
                        if (result != null) {
                            v.imgArt.setImageBitmap(result);
                        } else {
                            v.imgArt.setImageResource(R.drawable.music);
                        }
                    }
                }
            }.execute(holder);

            String songTitle = songsDataList.get(position).getTitle();
            String songArtist = songsDataList.get(position).getArtistName();
            holder.textItemTitle.setText(songTitle);
            holder.textItemSub.setText(songArtist);

            //call tag editor
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at binding indexes the adapter's current list, which
                    // search may have replaced since.
                    selectedSongPos = position;

                    String selectedSongTitle = songsDataList.get(position).getTitle();
                    String selectedSongPath = songsDataList.get(position).getAudioFilePath();
                    String selectedSongAlbum = songsDataList.get(position).getAlbumName();
                    String selectedSongArtist = songsDataList.get(position).getArtistName();
                    long selectedSongAlbumId = songsDataList.get(position).getAlbumId();
                    String songAlbumArt = songsDataList.get(position).getAlbumArt();
                    // The content URI is sent as a string; both editors get the same extra keys.
                    String songContentUri = songsDataList.get(position).getSongContentUri().toString();

                    // Android 10 and later open the Q editor, earlier versions the older one; the
                    // extras are identical.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                        Intent intent = new Intent(getActivity(), EditSongsActivityQ.class);
                        intent.putExtra("SONGS_TITLE", selectedSongTitle);
                        intent.putExtra("SONGS_PATH", selectedSongPath);
                        intent.putExtra("SONGS_ALBUM", selectedSongAlbum);
                        intent.putExtra("SONGS_ARTIST", selectedSongArtist);
                        intent.putExtra("ALBUM_ID", selectedSongAlbumId);
                        intent.putExtra("ALBUM_ART", songAlbumArt);
                        intent.putExtra("SONG_CONTENT_URI", songContentUri);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), EditSongsActivity.class);
                        intent.putExtra("SONGS_TITLE", selectedSongTitle);
                        intent.putExtra("SONGS_PATH", selectedSongPath);
                        intent.putExtra("SONGS_ALBUM", selectedSongAlbum);
                        intent.putExtra("SONGS_ARTIST", selectedSongArtist);
                        intent.putExtra("ALBUM_ID", selectedSongAlbumId);
                        intent.putExtra("ALBUM_ART", songAlbumArt);
                        intent.putExtra("SONG_CONTENT_URI", songContentUri);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds a row's child views so they are found once per inflated row, plus the position the
         * row currently shows.
         */
        private class ViewHolder {
            int position;
            ImageView imgArt;
            TextView textItemTitle, textItemSub;
        }
    }

}
