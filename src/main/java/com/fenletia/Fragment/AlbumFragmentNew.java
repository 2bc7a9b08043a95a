/*
 * Shows the device's songs grouped by album in a two-column grid. The grid can be searched and
 * sorted, and a dialog steps through the albums one at a time, fetches candidate covers over HTTP
 * and writes a chosen picture back as album art. onActivityCreated takes the song list from the
 * AppContext application object. ParseAlbumDataAsync then builds, off the main thread, a sorted
 * list of unique album names and a map from each name to its songs, publishes both to the
 * application object and hands the name list to AlbumGridAdapter. That name list is shared: the
 * adapter displays it, the sort panel reorders it in place, and the cover dialog indexes it with
 * fetchedAutoUpdateCounter. Before Android Q a chosen cover becomes a media provider album-art
 * row; from Q on it is written into each track's ID3 tags, and a media rescan then refreshes the
 * songs' content URIs.
 */
package com.fenletia.Fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.card.MaterialCardView;
import com.fenletia.coverart.R;
import com.fenletia.coverartnew.AppContext;
import com.fenletia.coverartnew.EditAlbumActivity;
import com.fenletia.coverartnew.EditAlbumActivityQ;
import com.fenletia.coverartnew.TabActivityNew;
import com.fenletia.dataprovider.SongsData;
import com.fenletia.utility.Constants;
import com.fenletia.utility.SquareImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.io.FileUtils;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnQueryTextListener lets the menu's SearchView send each change of its text
 * straight to the adapter's filter through onQueryTextChange.
 */
public class AlbumFragmentNew extends Fragment implements SearchView.OnQueryTextListener{

    RecyclerView albumGrid;
    AlbumGridAdapter albumAdapter;
    /**
     * The application-wide song list read in parseIntentData. Parsing only reads it, while the Q
     * cover update writes new content URIs onto its entries after each rescan.
     */
    List<SongsData> songsDataList;
    /**
     * Unique, trimmed album names. The same list object is handed to AlbumGridAdapter, so sorting
     * it in place and calling notifyDataSetChanged reorders the grid, and the cover dialog uses it
     * as its ordered sequence of albums.
     */
    private List<String> expandableListTitle;
    /**
     * Maps each name in expandableListTitle to the songs whose trimmed album name equals it. The
     * first song of each list supplies the album art URI, the artist and the album id wherever one
     * value per album is needed.
     */
    private HashMap<String, List<SongsData>> expandableListDetail;

    AppContext appState;
    ProgressBar progressBarNormal,progressBarAutoUpdate;
    TextView no_album_view;

    //For Menu Related Stuff
    MenuItem sorting, searchItem;
    SearchView searchView;

    RelativeLayout alphaLayer;
    LinearLayout filerView;

    RadioGroup radioGroupCriteria;
    RadioButton albumNameRB,trackCountRB;
    RadioGroup radioGroupOrder;
    RadioButton ascendingRB,descendingRB;
    Button applySorting;

    String selectedAlbumName=null;

    /**
     * Guards the cover dialog so that only one is open. It is set just before the dialog is shown
     * and cleared when the dialog is cancelled or the last album is passed.
     */
    boolean isDownloadingInProgress = false;

    /**
     * Stays false until the first ParseAlbumDataAsync finishes. onCreateOptionsMenu reads it to
     * decide whether the search item is visible.
     */
    boolean isSongListLoadedFully =false;
    boolean isAscending = true;


    //for auto update album cover art
    TextView next;
    /**
     * Index into expandableListTitle of the album shown in the cover dialog. The arrows and the
     * next button keep it between 0 and size-1 while the dialog is open, every way of closing the
     * dialog puts it back to 0, and search responses for any other index are dropped.
     */
    int fetchedAutoUpdateCounter = 0;
    /**
     * Candidate cover URLs for the dialog's current album, filled by the search response. They are
     * set to null before each new search, so tapping a thumbnail while a search is pending does
     * nothing.
     */
    String fetchedCoverArt1Url = null,fetchedCoverArt2Url = null;


    /**
     * Rebinding on return, for example from an edit screen, reloads every cover. The adapter's
     * Glide requests skip both caches, so a picture replaced at the same URI is fetched again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(albumAdapter!=null){
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu, so the search item's visibility follows
     * isSongListLoadedFully once parsing has finished.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.album_menu, menu);

        searchItem = menu.findItem(R.id.searchBar);
        // The search item stays hidden until the album list exists, because onQueryTextChange has
        // no adapter to filter before then.
        if(isSongListLoadedFully){
            searchItem.setVisible(true);
        }else{
            searchItem.setVisible(false);
        }

        sorting = menu.findItem(R.id.sorting);

        searchView = (SearchView) searchItem.getActionView();
        String albumSearchHint = this.getResources().getString(R.string.search_album_hint);
        searchView.setQueryHint(albumSearchHint);
        searchView.setOnQueryTextListener(this);
        // Not iconified means the search field is already expanded when the item is shown, instead
        // of showing only the search icon.
        searchView.setIconified(false);


        // The shared flag is cleared before the grid is refreshed, so one request from elsewhere
        // causes exactly one refresh however many times the menu is rebuilt.
        if (Constants.NEED_TO_REFRESH_ALBUM) {
            Constants.NEED_TO_REFRESH_ALBUM = false;
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Handles the three menu items (sort panel, refresh, fetch all covers). The download item is
     * acted on only when at least one album name exists, so the cover dialog never opens on an
     * empty list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The host activity is told about the overlay and panel views, and the two views are also
        // shown here directly.
        if (itemId == R.id.sorting) {
            ((TabActivityNew) getActivity()).setAlbumFilterViewVisibility(true,alphaLayer,filerView);

            alphaLayer.setVisibility(View.VISIBLE);
            filerView.setVisibility(View.VISIBLE);

        } else if (itemId == R.id.refresh) {

            //load all data into expandableListDetail and expandableListTitle
            if (songsDataList != null) {

                // A refresh re-parses the songsDataList already held by this fragment. It does not
                // read the list from the application object again.
                if (songsDataList.size() > 0) {
                    // THREAD_POOL_EXECUTOR lets the parse run alongside other AsyncTasks instead
                    // of queueing behind them on the default serial executor.
                    new ParseAlbumDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    // With no songs only the empty-state text is shown, and any adapter already
                    // attached stays as it is.
                    no_album_view.setVisibility(View.VISIBLE);
                }

            } else {
                no_album_view.setVisibility(View.VISIBLE);
            }

        } else if (itemId == R.id.download_cover_art_all && !expandableListTitle.isEmpty()) {
            // Nothing opens until albums have loaded. Keeps the cover dialog from opening twice.
            // The flag is cleared only by cancelling the dialog or by finishing the last album.
            if(!isDownloadingInProgress){
                // The flag is raised before the dialog is built, so a second tap arriving while it
                // opens is turned away with the toast below.
                isDownloadingInProgress = true;
                showUpdateAlbumDialog();
            }else{
                Toast toast = Toast.makeText(getActivity(), "Please wait , already in progress.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

        }

        // Every item is also passed on to the default handling after this fragment has acted on
        // it.
        return super.onOptionsItemSelected(item);
    }


    /**
     * These flags mirror the two radio groups and start as album name, ascending. Only
     * isAlbumNameRBSelected and isAscendingSelected are read, and only when Apply is tapped.
     */
    boolean isAlbumNameRBSelected = true , isTrackCountRBSelected = false, isAscendingSelected = true, isDescendingSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_album_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Binds every view of the fragment layout, hides the sort overlay, wires the sort panel and
     * sets up the two-column grid. It must run before onActivityCreated, which shows no_album_view
     * on the empty paths.
     */
    private void initViews(View view) {

        albumGrid = (RecyclerView) view.findViewById(R.id.albumGrid);
        progressBarNormal = (ProgressBar) view.findViewById(R.id.progressBar);

        no_album_view = (TextView) view.findViewById(R.id.no_album_view);
        // The empty-state text starts hidden. Only the parse paths that find no songs or no albums
        // show it.
        no_album_view.setVisibility(View.INVISIBLE);

        alphaLayer = (RelativeLayout) view.findViewById(R.id.alphaLayer);
        alphaLayer.setVisibility(View.INVISIBLE);

        filerView = (LinearLayout) view.findViewById(R.id.filerView);
        filerView.setVisibility(View.INVISIBLE);

        // Tapping the dimmed layer closes the sort panel without applying the current choice.
        alphaLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alphaLayer.setVisibility(View.INVISIBLE);
                filerView.setVisibility(View.INVISIBLE);

            }
        });


        //Filter view related views
        radioGroupCriteria = (RadioGroup) view.findViewById(R.id.radioGroupCriteria);
        albumNameRB = (RadioButton) view.findViewById(R.id.albumNameRB);
        trackCountRB = (RadioButton) view.findViewById(R.id.trackCountRB);

        radioGroupOrder = (RadioGroup) view.findViewById(R.id.radioGroupOrder);
        ascendingRB = (RadioButton) view.findViewById(R.id.ascendingRB);
        descendingRB = (RadioButton) view.findViewById(R.id.descendingRB);

        // A checked change only records the choice. Nothing is sorted until Apply is tapped.
        radioGroupCriteria.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (i == R.id.albumNameRB) {
                    isAlbumNameRBSelected = true;
                    isTrackCountRBSelected = false;
                } else if (i == R.id.trackCountRB) {
                    isAlbumNameRBSelected = false;
                    isTrackCountRBSelected = true;
                }

            }
        });


        radioGroupOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (i == R.id.ascendingRB) {
                    isAscendingSelected = true;
                    isDescendingSelected = false;
                } else if (i == R.id.descendingRB) {
                    isAscendingSelected  = false;
                    isDescendingSelected = true;
                }

            }
        });


        applySorting = (Button) view.findViewById(R.id.applySorting);
        // Hides the panel, then sorts expandableListTitle in place by the chosen criterion and
        // order. While a search filter is active the adapter shows its own filtered list, so the
        // new order appears only once the query is cleared.
        applySorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alphaLayer.setVisibility(View.INVISIBLE);
                filerView.setVisibility(View.INVISIBLE);

                //sort albumNames(expandableListTitle) according to selected option
                if(isAlbumNameRBSelected){

                    if(isAscendingSelected){
                        // Natural String order is case-sensitive, so for example "Zebra" sorts
                        // before "apple".
                        Collections.sort(expandableListTitle);
                        if (albumAdapter != null) {
                            albumAdapter.notifyDataSetChanged();
                        }

                    }else{
                        Collections.sort(expandableListTitle, Collections.reverseOrder());

                        if (albumAdapter != null) {
                            albumAdapter.notifyDataSetChanged();
                        }

                    }

                }else{
                    if(isAscendingSelected){
                        System.out.println("ascending selected...");
                        // Orders albums by song count, fewest first. Collections.sort is stable,
                        // so albums with equal counts keep their previous relative order: counts
                        // A=3, B=1, C=3 give B, A, C.
                        Collections.sort(expandableListTitle, new Comparator<String>() {
                            @Override
                            public int compare(String s, String s1) {

                                // Every title has a map entry, since parseAlbumData puts exactly
                                // one entry per title it adds.
                                int tracksCount1 = expandableListDetail.get(s).size();
                                int tracksCount2 = expandableListDetail.get(s1).size();

                                if(tracksCount1 > tracksCount2) {
                                    return 1;
                                }

                                if(tracksCount1 < tracksCount2) {
                                    return -1;
                                }
                                return 0;
                            }
                        });



                        if (albumAdapter != null) {
                            albumAdapter.notifyDataSetChanged();
                        }

                    }else{
                        System.out.println("desending selected...");

                        // Orders albums by song count, most first. Equal counts keep their
                        // previous order, so A=3, B=1, C=3 give A, C, B.
                        Collections.sort(expandableListTitle, new Comparator<String>() {
                            @Override
                            public int compare(String s, String s1) {

                                int tracksCount1 = expandableListDetail.get(s).size();
                                int tracksCount2 = expandableListDetail.get(s1).size();

                                if(tracksCount1 > tracksCount2) {
                                    return -1;
                                }

                                if(tracksCount1 < tracksCount2) {
                                    return 1;
                                }
                                return 0;
                            }

                        });



                        if (albumAdapter != null) {
                            albumAdapter.notifyDataSetChanged();
                        }

                    }
                }

            }
        });
        //filter view related views


        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        // This span of 2 must equal the spanCount passed to the decoration below, otherwise the
        // column arithmetic would not match the real columns.
        albumGrid.setLayoutManager(mLayoutManager);

        //add space between grid items
        int spanCount = 2; // 2 columns
        int spacing = 20; // 20px
        boolean includeEdge = true;
        // With 2 columns and 20 px the outer edges and the gap between columns all come out at 20
        // px. The worked numbers are in getItemOffsets.
        albumGrid.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

    }

    /**
     * Turns on the options menu, reads the shared song list and starts the background parse. The
     * views must already be bound by onViewCreated, because the empty paths touch no_album_view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Must run before the parse is started, because it creates the two collections that the
        // parse fills.
        parseIntentData();

        //load all data into expandableListDetail and expandableListTitle
        if (songsDataList != null) {

            if (songsDataList.size() > 0) {
                // Parsing runs off the main thread, and the grid and menu are set up in
                // onPostExecute.
                new ParseAlbumDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                // An empty song list shows the empty-state text and starts no parse, so
                // isSongListLoadedFully stays false and search stays hidden.
                no_album_view.setVisibility(View.VISIBLE);
            }

        } else {
            no_album_view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Despite its name, reads nothing from an intent. It takes the song list from the application
     * object and creates fresh, empty album collections, replacing any earlier ones.
     */
    private void parseIntentData() {

        appState = ((AppContext) getActivity().getApplication());
        if(appState!=null){
            songsDataList = appState.getSongsDataList();
        }else{
            System.out.println("appState was null ...");
        }

        // New list objects on each call. The adapter built in showAlbumGrid later shares this
        // title list by reference.
        expandableListTitle = new ArrayList<>();
        expandableListDetail = new HashMap<>();
    }


    /**
     * Runs on a pool thread from ParseAlbumDataAsync and touches no views. Names are trimmed,
     * deduplicated in first-seen order and sorted, and then each name collects its songs by
     * scanning the whole song list again. Example: albums " Blue", "Red", "Blue " give titles
     * [Blue, Red], and Blue maps to songs 1 and 3.
     */
    private void parseAlbumData() {

        List<String> allAlbumName = new ArrayList<>();

        System.out.println("songsDataList size : " + songsDataList.size());

        //get every albumName and put into the list
        for(int i=0; i<songsDataList.size(); i++){
            // Each song must have a non-null album name, since trim is called on it.
            String albumName = songsDataList.get(i).getAlbumName().trim();

            allAlbumName.add(albumName);
        }

        //to remove duplicates
        Set<String> albumNameSet = new LinkedHashSet<String>();
        // LinkedHashSet drops repeated names and keeps first-seen order. The sort below sets the
        // final order anyway.
        albumNameSet.addAll(allAlbumName);

        for (String albumName : albumNameSet) {
            String uniqueAlbumName = albumName.trim();
            System.out.println("uniqueAlbumName : " + uniqueAlbumName);
            expandableListTitle.add(uniqueAlbumName);
        }


        //sort expandableListTitle array to show in sorted order
        Collections.sort(expandableListTitle);

        //make expandableListDetail
        for(int i = 0; i < expandableListTitle.size(); i++){

            // Titles are sorted before the map is built, but the map is keyed by name, so its own
            // order does not matter.
            String albumName = expandableListTitle.get(i).trim();

            List<SongsData> albumSongs = new ArrayList<>();

            for(int j=0; j<songsDataList.size();j++){

                String songsAlbumName = songsDataList.get(j).getAlbumName().trim();
                albumName = albumName.trim();
                // The match is exact and case-sensitive after trimming both sides, so "Blue" and
                // "blue" end up as two separate albums.
                if (albumName.equals(songsAlbumName)) {
                    albumSongs.add(songsDataList.get(j));
                }
            }

            // Each title gets exactly one entry, which the track-count comparators and the adapter
            // rely on.
            expandableListDetail.put(albumName, albumSongs);
        }

    }

    /**
     * Builds a new adapter on every call. The adapter snapshots the current titles for its search
     * filter when it is constructed, so a new parse needs a new adapter.
     */
    private void showAlbumGrid() {

        if(expandableListTitle.size()>0){
            no_album_view.setVisibility(View.INVISIBLE);

            // The adapter gets the fragment's own title list and not a copy, which is what lets
            // the sort panel's in-place sorts reach the grid.
            albumAdapter = new AlbumGridAdapter(getActivity(), expandableListTitle);
            albumGrid.setAdapter(albumAdapter);

        }else{
            // No album names means the grid keeps the null adapter set in onPreExecute and only
            // the empty-state text shows.
            no_album_view.setVisibility(View.VISIBLE);
        }
    }


   /**
    * onPreExecute empties both lists on the main thread, and takes them from the grid, before the
    * background refill.
    * onPostExecute publishes the lists to appState, builds a new adapter, marks loading done and
    * rebuilds the menu.
    */
   private class ParseAlbumDataAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before doInBackground, so the clearing and detaching here finish
         * before the background refill starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The lists are cleared in place rather than replaced, so showAlbumGrid later hands
            // the new adapter these same objects.
            if(expandableListTitle!=null)
                expandableListTitle.clear();

            if(expandableListDetail!=null)
                expandableListDetail.clear();

            // The grid lets go of the lists while they are refilled off the main thread.
            // onPostExecute shows them again.
            albumGrid.setAdapter(null);

            // The spinner stays visible until onPostExecute hides it.
            progressBarNormal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Fills the two collections that onPreExecute just emptied.
            parseAlbumData();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after parseAlbumData has returned, so the lists are complete
            // when they are published and displayed.
            progressBarNormal.setVisibility(View.INVISIBLE);

            //update it in appState as well
            appState = ((AppContext) getActivity().getApplication());
            if(appState!=null) {
                // Publishes the album map and names through the application object for other
                // screens.
                appState.setExpandableListDetail(expandableListDetail);
                appState.setExpandableListTitle(expandableListTitle);
            }

            //now show listview for all songs
            showAlbumGrid();

            // Marking the load done and then invalidating the menu makes onCreateOptionsMenu run
            // again and show the search item.
            isSongListLoadedFully = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Displays album names with cover, track count and artist, and opens the album editor on tap.
     * albumName is the list currently shown: the fragment's title list, or a filtered list while a
     * search is active. albumNameCopy is a fixed snapshot that every search runs over.
     */
    public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.GridItemViewHolder> implements Filterable {
        private Context context;
        private List<String> albumName, albumNameCopy;

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call. Android's Filter runs performFiltering on a
            // worker thread and publishResults on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    String charString = charSequence.toString();

                    // An empty query goes back to the fragment's title list, so that sorting it in
                    // place shows again. The menu rebuild restores an empty search text, too.
                    if (charString.isEmpty()) {
                        albumName = expandableListTitle;
                    } else {
                        List<String> filteredList = new ArrayList<>();
                        // Case-insensitive substring match using the default locale: the query
                        // "blu" keeps "Blue Train" and "True Blue".
                        for (String row : albumNameCopy) {

                            // name match condition
                            if (row.toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row);
                            }
                        }

                        // The filtered list keeps the snapshot's order, that is, the title order
                        // when this adapter was built.
                        albumName = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = albumName;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The cast holds because both possible values are ArrayLists created in this
                    // class: the filtered list, or the title list from parseIntentData.
                    albumName = (ArrayList<String>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Keeps a reference to the given list for display and copies it element by element into
         * albumNameCopy. Later in-place sorts of the fragment's list therefore do not reorder
         * search results.
         */
        public AlbumGridAdapter(Context context, List<String> albumName) {
            this.context = context;
            this.albumName = albumName;

            albumNameCopy = new ArrayList<>();

            for (int i = 0; i < albumName.size(); i++) {
                albumNameCopy.add(albumName.get(i));
            }
        }

        // Define the viewholder
        public class GridItemViewHolder extends RecyclerView.ViewHolder {
            SquareImageView imgArt;
            TextView textItemTitle;
            TextView textItemSub;

            private MaterialCardView albumContainer;

            /**
             * Looks the row's views up once per holder, so binding does not search the view tree
             * again.
             */
            GridItemViewHolder(View itemView) {
                super(itemView);

                // Store reference to view objects
                this.imgArt = (SquareImageView) itemView.findViewById(R.id.imgArt);
                this.textItemTitle = (TextView) itemView.findViewById(R.id.textItemTitle);
                this.textItemSub = (TextView) itemView.findViewById(R.id.textItemSub);
                this.albumContainer = (MaterialCardView) itemView.findViewById(R.id.albumContainer);

            }
        }

        /**
         * The parent is passed only for layout parameters. The RecyclerView attaches the row
         * itself.
         */
        @Override
        public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_item, parent, false);
            return new GridItemViewHolder(itemView);
        }

        /**
         * Looks the name up in expandableListDetail. Cover and artist come from the first song,
         * and the count comes from the list size.
         */
        @Override
        public void onBindViewHolder(GridItemViewHolder holder, final int position) {
            // Display the text
            String albumName = this.albumName.get(position);
            holder.textItemTitle.setText(albumName);

            // A name with no songs falls to the placeholder cover and the "0 Track | <unknown>"
            // line.
            List<SongsData> songsData = expandableListDetail.get(albumName);
            if (songsData!=null && songsData.size() > 0) {

                Uri artUri = Uri.parse(songsData.get(0).getAlbumArt());

                // Both caches are skipped so that a cover replaced at the same URI is fetched
                // again whenever rows are rebound, which the grid refreshes after cover updates
                // rely on.
                Glide.with(getActivity()).load(artUri).centerCrop().dontAnimate()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.music).into(holder.imgArt);

                String artistName = songsData.get(0).getArtistName();
                int numberOfSongs = songsData.size();

                String tracks_text = "Track";
                // Singular for one song, plural above one: 3 songs by X show "3 Tracks | X".
                if(numberOfSongs > 1){
                    tracks_text = "Tracks";
                }
                holder.textItemSub.setText(String.valueOf(numberOfSongs) + " " +tracks_text+ " | "+artistName);

            } else {
                Glide.with(getActivity()).load("").centerCrop().dontAnimate()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.music).into(holder.imgArt);

                holder.textItemSub.setText("0 Track | <unknown>");
            }


            // The listener captures the bind position and reads the list displayed at the time of
            // the tap, which may be a filtered one.
            holder.albumContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    String albumName= AlbumGridAdapter.this.albumName.get(position);

                    selectedAlbumName = albumName;

                    List<SongsData> songsData = expandableListDetail.get(albumName);


                    // Only the first song's details go to the editor, which receives the album
                    // through that one track.
                    if(songsData!=null){
                        String Title = songsData.get(0).getTitle();
                        String Path = songsData.get(0).getAudioFilePath();
                        String Album = songsData.get(0).getAlbumName();
                        String Artist = songsData.get(0).getArtistName();
                        long album_id = songsData.get(0).getAlbumId();
                        String album_art = songsData.get(0).getAlbumArt();

                        // From Android Q the editor is EditAlbumActivityQ; earlier versions use
                        // EditAlbumActivity. Both get the same six extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The path needs at least two segments or get(1) throws.
                            // "/storage/emulated/0/Music/a.mp3" gives "emulated".
                            String checkString = Uri.parse(Path).getPathSegments().get(1);
                            System.out.println("checkString : " +checkString);
                            Intent intent = new Intent(getActivity(), EditAlbumActivityQ.class);
                            intent.putExtra("SONGS_TITLE", Title);
                            intent.putExtra("SONGS_PATH", Path);
                            intent.putExtra("SONGS_ALBUM", Album);
                            intent.putExtra("SONGS_ARTIST", Artist);
                            intent.putExtra("ALBUM_ID", album_id);
                            intent.putExtra("ALBUM_ART", album_art);

                            startActivity(intent);
                        } else {
                            //opening activity of edit album with all the data
                            Intent intent = new Intent(getActivity(), EditAlbumActivity.class);
                            intent.putExtra("SONGS_TITLE", Title);
                            intent.putExtra("SONGS_PATH", Path);
                            intent.putExtra("SONGS_ALBUM", Album);
                            intent.putExtra("SONGS_ARTIST", Artist);
                            intent.putExtra("ALBUM_ID", album_id);
                            intent.putExtra("ALBUM_ART", album_art);

                            startActivity(intent);
                        }

                    }

                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the list currently shown, so during a search only the matching albums count.
            return albumName.size();
        }
    }

    /**
     * Gives grid items even outer margins and gaps. With includeEdge the outer edges also get the
     * full spacing; without it only the inner gaps do. Spacing is shared between neighbouring
     * columns using integer division.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // The column is the adapter position modulo the span count, which assumes every item
            // spans exactly one column.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With 2 columns and 20 px: column 0 gets left 20 and right 10, and column 1 gets
                // left 10 and right 20. The outer edges are therefore 20 and the middle gap is
                // 10+10=20.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing. Every row gets bottom spacing, so each gap
                // between rows is exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges: column 0 gets left 0 and right 10, and column 1 gets left 10 and
                // right 0. That leaves a 20 px gap between the columns and none at the outer
                // edges.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges only rows after the first get top spacing, so no space appears
                // above the first row.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * A single-button alert built from string resources. The button only cancels it.
     */
    private void showSDCardNotSupportedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sd_not_supported_title);
        builder.setMessage(R.string.sd_not_supported_msg);

        builder.setNegativeButton(getString(R.string.sd_not_supported_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Walks expandableListTitle one album at a time, starting at fetchedAutoUpdateCounter. The
     * cancel button, back and finishing the last album all reset the counter to 0 and clear
     * isDownloadingInProgress.
     */
    private void showUpdateAlbumDialog() {

        // A plain Dialog with no title and a transparent window background, so only the custom
        // layout's own drawing shows.
        final Dialog updateAllAlbumDialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        updateAllAlbumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateAllAlbumDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateAllAlbumDialog.setContentView(R.layout.dialog_fetch_all_album_cover);
        // Touching outside does not close the dialog. The cancel button and back both cancel it,
        // which resets the state.
        updateAllAlbumDialog.setCanceledOnTouchOutside(false);
        // Dialog.cancel also triggers this listener, so the state reset runs on the cancel button
        // and on completion as well as on back.
        updateAllAlbumDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                fetchedAutoUpdateCounter = 0;
                isDownloadingInProgress = false;
            }
        });


        // These views are local to this dialog and are passed into every searchAlbumCoverArt call
        // so that the response can update them.
        final TextView albumCounter = (TextView) updateAllAlbumDialog.findViewById(R.id.albumCounter);
        final ImageView currentCoverArt = (ImageView) updateAllAlbumDialog.findViewById(R.id.currentCoverArt);
        final TextView albumNameLabel = (TextView) updateAllAlbumDialog.findViewById(R.id.albumNameLabel);
        final TextView trackCount = (TextView) updateAllAlbumDialog.findViewById(R.id.trackCount);
        final ImageView fetchedCoverArt1 = (ImageView) updateAllAlbumDialog.findViewById(R.id.fetchedCoverArt1);
        final ImageView fetchedCoverArt2 = (ImageView) updateAllAlbumDialog.findViewById(R.id.fetchedCoverArt2);
        final LinearLayout fetcheckCoverArtContainer = (LinearLayout) updateAllAlbumDialog.findViewById(R.id.fetcheckCoverArtContainer);
        final TextView hintLabel = (TextView) updateAllAlbumDialog.findViewById(R.id.hintLabel);
        final TextView errorView = (TextView) updateAllAlbumDialog.findViewById(R.id.errorView);

        // Stored in a field so that the cover-writing tasks and scan callbacks, which sit outside
        // this method, can hide it. Each new dialog replaces it.
        progressBarAutoUpdate = (ProgressBar) updateAllAlbumDialog.findViewById(R.id.progressBar);

        TextView cancelView = (TextView) updateAllAlbumDialog.findViewById(R.id.cancel);
        // Stored in a field for the same reason. The update tasks mark it activated again when a
        // write finishes.
        next = (TextView) updateAllAlbumDialog.findViewById(R.id.next);

        ImageView previousIV = (ImageView) updateAllAlbumDialog.findViewById(R.id.previousIV);
        ImageView nextIV = (ImageView) updateAllAlbumDialog.findViewById(R.id.nextIV);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //reset fetchedAutoUpdateCounter back to Zero
                fetchedAutoUpdateCounter = 0;
                isDownloadingInProgress = false;

                if (updateAllAlbumDialog != null) {
                    updateAllAlbumDialog.cancel();
                }
            }
        });

        // Steps back one album. Below 0 it shows a toast and stays at 0; otherwise the old
        // candidates are cleared before the new search.
        previousIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fetchedAutoUpdateCounter--;

                if(fetchedAutoUpdateCounter < 0){
                    Toast toast = Toast.makeText(getActivity(), "No previous album to fetch", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    fetchedAutoUpdateCounter = 0;

                }else{

                    fetchedCoverArt1Url = null;
                    fetchedCoverArt2Url = null;

                    searchAlbumCoverArt(fetchedAutoUpdateCounter,albumCounter,currentCoverArt,albumNameLabel,trackCount,fetchedCoverArt1,
                            fetchedCoverArt2,fetcheckCoverArtContainer,hintLabel,errorView,progressBarAutoUpdate);
                }

            }
        });

        // Steps forward without closing the dialog. With 5 albums, index 4 would become 5, so a
        // toast shows and the index stays at 4.
        nextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fetchedAutoUpdateCounter++;

                if(fetchedAutoUpdateCounter >= expandableListTitle.size()){
                    Toast toast = Toast.makeText(getActivity(), "No next album to fetch", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    fetchedAutoUpdateCounter = expandableListTitle.size()-1;

                }else{

                    fetchedCoverArt1Url = null;
                    fetchedCoverArt2Url = null;

                    searchAlbumCoverArt(fetchedAutoUpdateCounter,albumCounter,currentCoverArt,albumNameLabel,trackCount,fetchedCoverArt1,
                            fetchedCoverArt2,fetcheckCoverArtContainer,hintLabel,errorView,progressBarAutoUpdate);
                }

            }
        });

        // Advances to the next album and closes the dialog after the last. With 5 albums, index 4
        // becomes 5, which shows the completion toast, cancels the dialog and resets the state.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fetchedAutoUpdateCounter++;

                if(fetchedAutoUpdateCounter >= expandableListTitle.size()){
                    Toast toast = Toast.makeText(getActivity(), "All albums fetching completed", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    if (updateAllAlbumDialog != null) {
                        // cancel also runs the cancel listener, which applies the same reset as
                        // the two lines below.
                        updateAllAlbumDialog.cancel();
                    }

                    //reset fetchedAutoUpdateCounter back to Zero
                    fetchedAutoUpdateCounter = 0;
                    isDownloadingInProgress = false;
                }else{

                    fetchedCoverArt1Url = null;
                    fetchedCoverArt2Url = null;

                    searchAlbumCoverArt(fetchedAutoUpdateCounter,albumCounter,currentCoverArt,albumNameLabel,trackCount,fetchedCoverArt1,
                            fetchedCoverArt2,fetcheckCoverArtContainer,hintLabel,errorView,progressBarAutoUpdate);
                }

            }
        });

        // Acts only once a candidate URL exists. The full-size picture is downloaded as a Bitmap,
        // and the writing task is chosen by Android version once it arrives.
        fetchedCoverArt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fetchedCoverArt1Url!=null){
                    // The album is taken at the tap, so stepping on while the picture loads or is
                    // written does not move the write to another album.
                    final int albumPosition = fetchedAutoUpdateCounter;
                    progressBarAutoUpdate.setVisibility(View.VISIBLE);
                    // Only the activated state changes here, which the layout can style. Clicks on
                    // next are still delivered.
                    next.setActivated(false);

                    // Glide loads the bitmap asynchronously and calls onResourceReady on the main
                    // thread, where the writing task is started.
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(fetchedCoverArt1Url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        new UpdateAlbumCoverArtQAsync(resource, albumPosition).execute();
                                    } else {
                                        new UpdateAlbumCoverArtAsync(resource, albumPosition).execute();
                                    }
                                }
                            });
                }
            }
        });

        // Same flow as the first thumbnail, using the second candidate URL.
        fetchedCoverArt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fetchedCoverArt2Url!=null){
                    final int albumPosition = fetchedAutoUpdateCounter;

                    progressBarAutoUpdate.setVisibility(View.VISIBLE);
                    next.setActivated(false);

                    Glide.with(getActivity())
                            .asBitmap()
                            .load(fetchedCoverArt2Url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        new UpdateAlbumCoverArtQAsync(resource, albumPosition).execute();
                                    } else {
                                        new UpdateAlbumCoverArtAsync(resource, albumPosition).execute();
                                    }
                                }
                            });
                }
            }
        });

        // The keyboard stays hidden and the dialog fills the screen width, with its height
        // following the content.
        updateAllAlbumDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        updateAllAlbumDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        updateAllAlbumDialog.show();

        // The first search runs at the current counter, which is 0 unless an earlier dialog was
        // closed some other way.
        searchAlbumCoverArt(fetchedAutoUpdateCounter,albumCounter,currentCoverArt,albumNameLabel,trackCount,fetchedCoverArt1,
                fetchedCoverArt2,fetcheckCoverArtContainer,hintLabel,errorView,progressBarAutoUpdate);

    }

    /**
     * Writes a chosen cover for versions before Q by running updateAlbumCoverArt off the main
     * thread.
     */
    private class UpdateAlbumCoverArtAsync extends AsyncTask<Void, Void, Void> {

        Bitmap resource;
        int albumPosition;

        public UpdateAlbumCoverArtAsync(Bitmap resource, int albumPosition){
            this.resource = resource;
            this.albumPosition = albumPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown again in case the dialog's own spinner had already been hidden
            // by a search response.
            progressBarAutoUpdate.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on a background thread, because it compresses a bitmap, writes a file and makes
            // content provider calls.
            updateAlbumCoverArt(resource, albumPosition);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread. Hiding the spinner, marking next activated and refreshing
            // the grid make the new cover visible because the grid's Glide requests skip caches.
            progressBarAutoUpdate.setVisibility(View.INVISIBLE);

            if(next!=null){
                next.setActivated(true);
            }

            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before Q, saves the picture as a JPEG at quality 75 named after the album id in the media
     * provider's thumbnail folder, e.g. id 42 gives "42.jpg". The existing albumart row for that
     * id is then deleted, and a row pointing at the new file is inserted. The album is the one at
     * albumPosition, the dialog's album when its candidate was tapped.
     */
    private void updateAlbumCoverArt(Bitmap resource, int albumPosition) {

        // The folder is under the external storage root and is created if missing.
        final String albumArtDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.android.providers.media/albumthumbs";

        File destDir = new File(albumArtDir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // Uses the position captured at the tap, not the live counter.
        String albumName = expandableListTitle.get(albumPosition);

        //get album id first
        long album_id = expandableListDetail.get(albumName).get(0).getAlbumId();

        // Named by album id, e.g. id 42 gives "42.jpg".
        File destFile = new File(albumArtDir, String.valueOf(album_id)+".jpg");

        //Write scaled cover art to storage
        try {
            FileOutputStream out = new FileOutputStream(destFile);
            resource.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Example: id 42 gives the album-art content URI ending in "/albumart/42", which addresses
        // the existing row for that album.
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(artworkUri, album_id);

        // The returned row count is only logged. The insert below runs whether or not a row was
        // removed.
        int deleted = getActivity().getContentResolver().delete(uri, null, null);

        System.out.println("deleted : "+ deleted);

        //update path change in database
        ContentValues values = new ContentValues();
        values.put("album_id", album_id);
        values.put("_data", destFile.getAbsolutePath());
        // If the first insert returns null, one more insert with the same values is tried, and its
        // URI is logged when it succeeds.
        if (getActivity().getContentResolver().insert(artworkUri, values) == null) {

            Uri newUri = getActivity().getContentResolver().insert(artworkUri, values);

            if(newUri != null){
                System.out.println("newUri : "+ newUri.toString());

            }
        }

    }


    /**
     * Writes a chosen cover from Android Q on by running updateAlbumCoverArtQ off the main thread.
     */
    private class UpdateAlbumCoverArtQAsync extends AsyncTask<Void, Void, Void> {

        Bitmap resource;
        int albumPosition;

        public UpdateAlbumCoverArtQAsync(Bitmap resource, int albumPosition){
            this.resource = resource;
            this.albumPosition = albumPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown here and hidden again from each track's scan callback, because this task has
            // no onPostExecute.
            progressBarAutoUpdate.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on a background thread, because it reads, tags and rewrites whole audio files.
            updateAlbumCoverArtQ(resource, albumPosition);

            return null;
        }

    }

    /**
     * Writes the chosen picture into the tags of every track of the album at albumPosition, the
     * dialog's album when its candidate was tapped.
     * A track whose second path segment is not "emulated" is copied to a staging folder at the
     * root of external storage, tagged there and written back through MediaStore. Any other track
     * is tagged into a sibling file that is then renamed over the original. This task has no
     * onPostExecute, so the progress bar and the next button are restored from each track's scan
     * callback.
     */
    private void updateAlbumCoverArtQ(Bitmap resource, int albumPosition) {

        String albumName = expandableListTitle.get(albumPosition);

        //get all audio file from selected album name

        //create byte[] array from bitmap
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encoded once at full JPEG quality, and the same bytes are embedded in every track of the
        // album.
        resource.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bitmapData = stream.toByteArray();

        // This is the list held in expandableListDetail itself, so the scan callbacks update the
        // shared album data in place.
        List<SongsData> songsDataListEdit = expandableListDetail.get(albumName);

        //edit each file seperately
        for(int j=0;j<songsDataListEdit.size();j++){

            SongsData songsData = songsDataListEdit.get(j);

            String audioFilePath = songsData.getAudioFilePath(); //absolute file path
            Uri songContentUri = songsData.getSongContentUri();

            // Decides the branch from the second path segment: "/storage/emulated/0/Music/a.mp3"
            // gives "emulated" and is tagged in place, while "/storage/XXXX-XXXX/Music/a.mp3" goes
            // through the staging folder.
            String checkString = Uri.parse(audioFilePath).getPathSegments().get(1);

            if (!checkString.contains("emulated")) {

                String savedAlbumName = songsData.getAlbumName();
                String savedArtistName = songsData.getArtistName();
                String savedTitle = songsData.getTitle();

                System.out.println("savedAlbumName : " + savedAlbumName);
                System.out.println("savedTitle : " + savedTitle);

                File sourceFile = new File(audioFilePath);
                try {
                    // The whole audio file is read into memory before it is written to the staging
                    // folder.
                    byte[] data = FileUtils.readFileToByteArray(sourceFile);

                    String destinationFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "JohnDoe";

                    File destinationFile = new File(destinationFilePath);
                    if(!destinationFile.exists()){
                        destinationFile.mkdirs();
                    }

                    // The staged copy keeps the original file name inside the staging folder.
                    destinationFilePath = destinationFilePath + File.separator + sourceFile.getName();

                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    fos.write(data);
                    fos.close();

                    File sourceFileNew = new File(destinationFilePath);

                    MyID3 myID3 = new MyID3();
                    // Reads the existing tags from the staged copy, not the original.
                    MusicMetadataSet src_set = myID3.read (sourceFileNew);

                    Vector<ImageData> images = new Vector<ImageData>();
                    String mimeType = "";
                    String description = "";
                    int imageType = 3;
                    ImageData imageData = new ImageData(bitmapData, mimeType, description,imageType);

                    images.add(imageData);

                    MusicMetadata metadata = src_set.getSimplified();
                    // The new picture list holds only the chosen cover.
                    metadata.setPictureList(images);

                    String oname = sourceFileNew.getName();
                    // The name must contain a dot: "song.mp3" becomes "song_temp.mp3" in the
                    // staging folder.
                    String fileName = oname.substring(0, oname.lastIndexOf("."));
                    fileName += "_temp" + oname.substring(oname.lastIndexOf("."), oname.length());

                    File output = new File(sourceFileNew.getParent(), fileName);

                    MyID3 myID3Second = new MyID3();
                    // Writes the staged file's audio with the updated tags into the _temp file.
                    // The staged file itself is left unchanged.
                    myID3Second.write(sourceFileNew, output, src_set, metadata);

                    // Removes the original's media row and file, so that the copy below can create
                    // a new entry at the same path.
                    delete(getActivity(), sourceFile);

                    // Puts the tagged bytes back at the original path through a new MediaStore
                    // entry. Both staged files are deleted once this has succeeded; if it throws,
                    // they stay in the staging folder.
                    copy(getActivity(), output, audioFilePath);

                    sourceFileNew.delete();
                    output.delete();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                }

                // Copied into a final local because the anonymous callback needs an effectively
                // final index.
                int finalJ = j;
                // Rescanning the original path gives the content URI of the rewritten file. The
                // callback stores that URI on the song, in the album's list, in the album map, on
                // the songsDataList entry with the scanned path and in appState.
                MediaScannerConnection.scanFile(getActivity(), new String[]{audioFilePath}, new String[]{"audio/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                    // Runs when the scan completes; view work is posted with runOnUiThread because
                    // the callback is not guaranteed to run on the main thread.
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        System.out.println("New Songs Content Uri : " + uri);
                        // No URI means the scan found no file at the path. The song keeps its URI.
                        if (uri != null) {
                            songsData.setSongContentUri(uri);
                        }

                        // The same object goes back at the same index, so the album list keeps its
                        // order.
                        songsDataListEdit.set(finalJ, songsData);


                        //updating data in expandableListDetail
                        if (expandableListDetail.containsKey(albumName)) {
                            // Removing and then putting under the same key leaves the album mapped
                            // to this same list.
                            expandableListDetail.remove(albumName);
                        }
                        expandableListDetail.put(albumName, songsDataListEdit);


                        if (songsDataList != null && songsDataList.size() > 0) {
                            for(int k=0; k<songsDataList.size(); k++){
                                // The song is found by comparing its file path with the scanned
                                // path, which is the original audioFilePath.
                                if(uri != null && songsDataList.get(k).getAudioFilePath().equals(path)){
                                    songsDataList.get(k).setSongContentUri(uri);
                                }
                            }

                        }



                        //update it in appState as well
                        if (appState != null) {
                            appState.setExpandableListDetail(expandableListDetail);
                            appState.setSongsDataList(songsDataList);
                        }

                        // With no activity, that is once the fragment has detached, the view
                        // updates are skipped, while the data updates above have already been
                        // applied.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs once per track, so with several tracks the first
                                    // finished scan already hides the spinner and re-activates
                                    // next.
                                    progressBarAutoUpdate.setVisibility(View.INVISIBLE);

                                    if (next != null) {
                                        next.setActivated(true);
                                    }

                                    if (albumAdapter != null) {
                                        albumAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    }
                });

            }else{

                // Tags the file beside the original and then moves it over the original name.
                File src = new File(audioFilePath);

                try{

                    MyID3 myID3 = new MyID3();
                    MusicMetadataSet src_set = myID3.read (src);

                    Vector<ImageData> images = new Vector<ImageData>();
                    String mimeType = "";
                    String description = "";
                    int imageType = 3;
                    ImageData imageData = new ImageData(bitmapData, mimeType, description,imageType);



                    images.add (imageData);

                    MusicMetadata metadata = src_set.getSimplified();
                    metadata.setPictureList (images);

                    // The directory is everything before the last "/", so the tagged file is
                    // written next to the original.
                    String dest_path_without_filename = audioFilePath.substring(0, audioFilePath.lastIndexOf("/"));

                    String oname = src.getName();
                    String fileName_without_extension = oname.substring(0, oname.lastIndexOf("."));
                    String fileName_extension = oname.substring(oname.lastIndexOf(".") + 1, oname.length());

                    // A millisecond timestamp makes the name unique: "song.mp3" becomes
                    // "song_<millis>.mp3" in the same folder.
                    String first_fileName = fileName_without_extension + "_" + String.valueOf(System.currentTimeMillis()) + "." + fileName_extension;

                    File output = new File(dest_path_without_filename, first_fileName);

                    MyID3 myID3Second= new MyID3();
                    myID3Second.write (src, output, src_set, metadata);

                    // The original file and its media row, addressed by the song's stored content
                    // URI, are removed before the rename, so the tagged file can take the name.
                    if(src.exists()){
                        src.delete();

                        int deleted = getActivity().getContentResolver().delete(songContentUri, null, null);

                        System.out.println("deleted : "+ deleted);
                    }

                    // Renaming back to the original name keeps audioFilePath valid for the scan
                    // below.
                    output.renameTo(new File(dest_path_without_filename, oname));

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                }


                int finalJ = j;
                // Same update as in the staging branch: the rescan yields the file's new content
                // URI, which is stored in the song, the album map, the song list and the
                // application object.
                MediaScannerConnection.scanFile(getActivity(), new String[]{audioFilePath}, new String[]{"audio/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        System.out.println("New Songs Content Uri : " + uri);

                        if (uri != null) {
                            songsData.setSongContentUri(uri);
                        }

                        songsDataListEdit.set(finalJ, songsData);


                        //updating data in expandableListDetail
                        if (expandableListDetail.containsKey(albumName)) {
                            expandableListDetail.remove(albumName);
                        }
                        expandableListDetail.put(albumName, songsDataListEdit);


                        if (songsDataList != null && songsDataList.size() > 0) {
                            for(int k=0; k<songsDataList.size(); k++){
                                if(uri != null && songsDataList.get(k).getAudioFilePath().equals(path)){
                                    songsDataList.get(k).setSongContentUri(uri);
                                }
                            }

                        }



                        //update it in appState as well
                        if (appState != null) {
                            appState.setExpandableListDetail(expandableListDetail);
                            appState.setSongsDataList(songsDataList);
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBarAutoUpdate.setVisibility(View.INVISIBLE);

                                    if (next != null) {
                                        next.setActivated(true);
                                    }

                                    if (albumAdapter != null) {
                                        albumAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    }
                });
            }

        }


    }


    /**
     * Resets the dialog to the album at position, shows its current cover and counts, and sends an
     * asynchronous album search. The response fills the candidate URLs and thumbnails only while
     * the dialog is still on the same position.
     */
    private void searchAlbumCoverArt(int position, TextView albumCounter, ImageView currentCoverArt, TextView albumNameLabel, TextView trackCount, ImageView fetchedCoverArt1, ImageView fetchedCoverArt2, LinearLayout fetcheckCoverArtContainer, TextView hintLabel, TextView errorView, ProgressBar progressBar) {

        fetchedCoverArt1.setVisibility(View.VISIBLE);
        // Resource 0 clears the previous album's thumbnails before the new search.
        fetchedCoverArt1.setImageResource(0);

        fetchedCoverArt2.setVisibility(View.VISIBLE);
        fetchedCoverArt2.setImageResource(0);

        fetcheckCoverArtContainer.setVisibility(View.VISIBLE);
        hintLabel.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // position must be a valid index into expandableListTitle. The dialog handlers keep it in
        // range.
        String albumName = expandableListTitle.get(position);
        albumNameLabel.setText(albumName);

        int sizeOfAlbumList = expandableListTitle.size();

        System.out.println("albumName : " +albumName);
        //set album counter number
        albumCounter.setText(String.valueOf(position+1)+" of "+String.valueOf(sizeOfAlbumList)+" Albums");

        List<SongsData> songsData = expandableListDetail.get(albumName);

        // An album without a song list shows the error view and "0 tracks", and no search is sent.
        if(songsData == null){

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        fetcheckCoverArtContainer.setVisibility(View.GONE);
                        hintLabel.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);

                        progressBar.setVisibility(View.INVISIBLE);

                        String tracks = "0 tracks";
                        trackCount.setText(tracks);
                        Glide.with(getActivity()).load("").centerCrop().dontAnimate()
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .error(R.drawable.music).into(currentCoverArt);
                    }
                });
            }

            return;
        }


        // Shows the album's song count, always with the plural word.
        String tracks = String.valueOf(songsData.size()) + " tracks";
        trackCount.setText(tracks);

        Uri artUri = Uri.parse(songsData.get(0).getAlbumArt());
        Glide.with(getActivity()).load(artUri).centerCrop().dontAnimate()
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.music).into(currentCoverArt);

        // A new client is built for every search. Its interceptor logs full request and response
        // bodies.
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();


        // The album name goes into the "term" query parameter with entity "album", and HttpUrl
        // handles the encoding.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.COVER_SEARCH_URL).newBuilder();
        urlBuilder.addQueryParameter("term", albumName);
        urlBuilder.addQueryParameter("entity", "album");
        String url = urlBuilder.build().toString();

        System.out.println("url : " +url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The spinner stays visible until a response or failure callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        // enqueue runs the call off the main thread. Both callbacks run on OkHttp's threads, so
        // view changes are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Nothing is posted once the fragment has no activity.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.INVISIBLE);

                        Toast toast = Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                        toast.show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read before the stale check, which also consumes and closes it even
                // when the result is dropped.
                String result = response.body().string();
                System.out.println("result : " +result);

                // Dropped once the fragment has no activity, or when the dialog has stepped to
                // another album since this search was sent.
                if (getActivity() == null || position != fetchedAutoUpdateCounter) {
                    return;
                }

                if (response.isSuccessful()) {
                    JSONArray jsonArray;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing "results" array throws JSONException, which is turned into the
                        // failure path below.
                        jsonArray = jsonObject.getJSONArray("results");

                        // Two or more results fill both thumbnails. Exactly one result hides the
                        // second thumbnail and leaves fetchedCoverArt2Url null, so tapping it does
                        // nothing. No results show the error view.
                        if (jsonArray.length() > 0){

                            if(jsonArray.length() >= 2){

                                String artworkUrl1 =  jsonArray.getJSONObject(0).getString("artworkUrl100");
                                // Replaces everything after the last "/" with "500x500bb.jpg":
                                // "a/b/100x100bb.jpg" becomes "a/b/500x500bb.jpg".
                                String finalCoverUrl0 = artworkUrl1.substring(0, artworkUrl1.lastIndexOf("/") + 1) + "500x500bb" + ".jpg";

                                String artworkUrl2 =  jsonArray.getJSONObject(1).getString("artworkUrl100");
                                String finalCoverUrl1 = artworkUrl2.substring(0, artworkUrl2.lastIndexOf("/") + 1) + "500x500bb" + ".jpg";

                                // Set on the OkHttp thread before the thumbnails are posted, so a
                                // tap can act on a candidate whose thumbnail is still loading.
                                fetchedCoverArt1Url = finalCoverUrl0;
                                fetchedCoverArt2Url = finalCoverUrl1;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Glide.with(getActivity()).load(finalCoverUrl0).centerCrop().dontAnimate()
                                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .error(R.drawable.music).into(fetchedCoverArt1);

                                        Glide.with(getActivity()).load(finalCoverUrl1).centerCrop().dontAnimate()
                                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .error(R.drawable.music).into(fetchedCoverArt2);

                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });

                            }else{

                                String artworkUrl1 =  jsonArray.getJSONObject(0).getString("artworkUrl100");
                                String finalCoverUrl0 = artworkUrl1.substring(0, artworkUrl1.lastIndexOf("/") + 1) + "500x500bb" + ".jpg";

                                fetchedCoverArt1Url = finalCoverUrl0;
                                fetchedCoverArt2Url = null;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Glide.with(getActivity()).load(finalCoverUrl0).centerCrop().dontAnimate()
                                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .error(R.drawable.music).into(fetchedCoverArt1);

                                        fetchedCoverArt2.setVisibility(View.GONE);

                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });

                            }

                        }else{

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    fetcheckCoverArtContainer.setVisibility(View.GONE);
                                    hintLabel.setVisibility(View.GONE);
                                    errorView.setVisibility(View.VISIBLE);

                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed body goes through onFailure, which shows the "Please try
                        // again.." toast and hides the spinner.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    // A non-success HTTP status also goes through onFailure, with the body as the
                    // message.
                    onFailure(call, new IOException(result));
                }

            }

        });

    }

    /**
     * Submitting does nothing more, because filtering already happens on every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }

    /**
     * Filters on every change. Before the first parse there is no adapter, and the text is
     * ignored.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        if (albumAdapter != null) {
            albumAdapter.getFilter().filter(s);
        }

        return true;
    }

    /**
     * Deletes the media Files entries whose DATA column equals the file's absolute path. When the
     * file still exists, the same delete is tried once more, and the result is true when the file
     * is gone.
     */
    public static boolean delete(Context context, File file) {
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] { file.getAbsolutePath() };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        // Delete the entry from the media database. This will actually delete media files.
        contentResolver.delete(filesUri, where, selectionArgs);
        // Make sure the file is deleted
        if (file.exists()) {
            // Delete the old entry if it exists
            contentResolver.delete(filesUri, where, selectionArgs);
        }
        return !file.exists();
    }

    /**
     * Inserts a MediaStore Files entry with DATA set to pathToRestoreTheFile and writes all of
     * sourceFile's bytes through that entry's output stream. A failed insert or write is thrown
     * as an IOException.
     */
    public void copy(Context context, File sourceFile, String pathToRestoreTheFile) throws IOException {
        final ContentResolver contentResolver = context.getContentResolver();
        // From Android Q, the loop takes the last volume name in iteration order that does not
        // contain "external". For example, {"external_primary", "abcd-1234"} gives "abcd-1234".
        String volume = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Set<String> volumes = MediaStore.getExternalVolumeNames(getActivity());

            for (String vn : volumes) {
                System.out.println("volumeName : " + vn);

                if (!vn.contains("external")) {
                    volume = vn;
                }

            }
        }

        Uri fileContentUri = MediaStore.Files.getContentUri(volume);
        ContentValues values = new ContentValues();
        // The display name comes from the file being copied, e.g. "song_temp.mp3", while DATA
        // points at the original path.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.MediaColumns.DATA, pathToRestoreTheFile);
        Uri uri = contentResolver.insert(fileContentUri, values);
        try {
            OutputStream output = contentResolver.openOutputStream(uri);
            // The whole source file is read into memory and written in one call.
            output.write(FileUtils.readFileToByteArray(sourceFile));
            output.close();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }




}
