/*
 * Storage permission decides the path: if it is already granted, onCreate goes straight to
 * showTabs, otherwise the request result either calls showTabs or closes the app. showTabs stores
 * the loaded songs in AppContext before building the pager. The fragments later hand their sorting
 * panels to the two setters so that back can close them.
 */
package com.fenletia.coverartnew;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenletia.Fragment.AlbumFragmentNew;
import com.fenletia.Fragment.SongsFragment;
import com.fenletia.coverart.R;
import com.fenletia.dataprovider.SongsData;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: asks for storage permission, loads every song of the media store into AppContext,
 * then shows the Songs and Albums tabs.
 */
public class TabActivityNew extends AppCompatActivity {

    private static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * Null until a fragment reports a visible panel; hidePanel treats null as nothing to close.
     */
    RelativeLayout songAlphaLayer, albumAlphaLayer;
    LinearLayout songFilterView, albumFilterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_new);

        // Only read access is checked; the request asks for write access as well.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showTabs();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without storage there are no songs to show, so a refusal closes the app.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showTabs();
        } else {
            finish();
        }
    }

    /**
     * Loads the songs before the fragments attach, since both read them from AppContext when
     * their activity is created.
     */
    private void showTabs() {
        ((AppContext) getApplication()).setSongsDataList(loadSongs());

        ViewPager pager = findViewById(R.id.pager);
        // Index 0 is Songs and index 1 is Albums, matching getItem.
        final String[] titles = {getString(R.string.tab_songs), getString(R.string.tab_albums)};
        // The adapter shows only the current tab's menu.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the albums tab.
                return position == 0 ? new SongsFragment() : new AlbumFragmentNew();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    private List<SongsData> loadSongs() {
        List<SongsData> songs = new ArrayList<>();
        // IS_MUSIC != 0 leaves out audio not flagged as music; a null projection returns all
        // columns.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
        // A null cursor gives an empty song list.
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            songs.add(new SongsData(
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                    albumId,
                    ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString(),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)));
        }
        cursor.close();
        return songs;
    }

    /**
     * Only a visible panel is recorded; a false call keeps the last one, and hidePanel then finds
     * it not visible.
     */
    public void setSongFilterViewVisibility(boolean visible, RelativeLayout alphaLayer, LinearLayout filterView) {
        if (visible) {
            songAlphaLayer = alphaLayer;
            songFilterView = filterView;
        }
    }

    /**
     * Same as the songs setter, for the albums tab's panel.
     */
    public void setAlbumFilterViewVisibility(boolean visible, RelativeLayout alphaLayer, LinearLayout filterView) {
        if (visible) {
            albumAlphaLayer = alphaLayer;
            albumFilterView = filterView;
        }
    }

    @Override
    public void onBackPressed() {
        // The songs panel is tried first, and && stops once a panel has closed, so one press
        // closes one panel; back leaves the screen only when both are closed.
        if (!hidePanel(songAlphaLayer, songFilterView) && !hidePanel(albumAlphaLayer, albumFilterView)) {
            super.onBackPressed();
        }
    }

    /**
     * Hides a filter panel that is open; the dim layer may have closed it already.
     */
    private boolean hidePanel(RelativeLayout alphaLayer, LinearLayout filterView) {
        // alphaLayer is not checked for null, since the setters store it together with filterView.
        if (filterView == null || filterView.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Returning true tells onBackPressed that the press was used.
        alphaLayer.setVisibility(View.INVISIBLE);
        filterView.setVisibility(View.INVISIBLE);
        return true;
    }
}
