/*
 * Each test starts TabActivityNew through StartApp over a music folder, keeps handles to the
 * activity and both tab fragments, and fails at teardown if any thread died along the way.
 */
package com.fenletia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.TabActivityNew;
import com.fenletia.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The running app over a fresh copy of the sample songs, with storage granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<TabActivityNew> controller;
    TabActivityNew activity;
    SongsFragment songs;
    AlbumFragmentNew albums;
    File music;

    /** What ended a background thread; on a device it closes the app. */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void catchCrashes() {
        // Each test installs it, so a thread that dies during that test lands in crashes.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noCrashes() {
        assertEquals(Collections.emptyList(), crashes);
    }

    void start(String prefix) throws IOException {
        start(StartApp.copyOf(new File("stubs/music"), prefix));
    }

    void start(File music) throws IOException {
        launch(music);
        // Waits until both fragments report their lists fully loaded.
        StartApp.waitFor(() -> songs.isSongListLoadedFully && albums.isSongListLoadedFully);
    }

    /** The app over the folder's songs, before they have loaded. */
    void launch(File music) throws IOException {
        this.music = music;
        controller = StartApp.launch(music, true);
        activity = controller.get();
        // Index 0 is SongsFragment and index 1 is AlbumFragmentNew, in the pager's order.
        songs = (SongsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        albums = (AlbumFragmentNew) activity.getSupportFragmentManager().getFragments().get(1);
    }

    void showAlbumsTab() {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The search view exists only once the albums tab's menu is built, and the pager builds it
        // only for the current tab.
        StartApp.waitFor(() -> albums.searchView != null);
    }

    void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        StartApp.waitFor(() -> true);
    }

    String songRows() {
        return StartApp.rows(songs.getView(), R.id.songListView);
    }

    /** The picture that the list's or grid's row shows, its art or the placeholder. */
    static Drawable art(ViewGroup list, int row) {
        // getChildAt counts laid-out rows, so row is an on-screen position, not an index into the
        // data.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgArt)).getDrawable();
    }

    String albumRows() {
        return StartApp.rows(albums.getView(), R.id.albumGrid);
    }
}
