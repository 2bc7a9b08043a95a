/*
 * Exercises the Songs tab end to end: each test starts the app over a copy of the sample music
 * folder, or an edited or empty one, drives the menu, filter panel or search box, and compares the
 * list's rows, one "title | artist" line each, with SORTED or REVERSED. Work that finishes off the
 * main thread is awaited through StartApp.waitFor, which runs the main looper until its condition
 * holds.
 */
package com.fenletia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.AppContext;
import com.fenletia.stubs.ShadowMediaRetriever;
import com.fenletia.stubs.StartApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class SongsFragmentTest extends AppTestBase {

    /**
     * The four sample songs in ascending title order; the untagged file shows its name without the
     * extension as title and "<unknown>" as artist, the fallbacks MediaStoreStub.scan gives.
     */
    static final String SORTED = "City Lights | Neon Road\nDawn Chorus | The Larks\nSunrise | The Larks\nuntitled | <unknown>\n";
    static final String REVERSED = "untitled | <unknown>\nSunrise | The Larks\nDawn Chorus | The Larks\nCity Lights | Neon Road\n";

    @Test
    public void startLoadsTheMediaStoreSongsAndListsThemByTitle() throws Exception {
        start("songs");
        assertEquals(4, ((AppContext) activity.getApplication()).getSongsDataList().size());
        assertEquals(SORTED, songRows());
        // Row 0's art leaves the R.drawable.music placeholder once its picture loads, while row 1
        // is expected to keep it, so the first song's file must carry a picture and the second's
        // none.
        StartApp.waitFor(() -> shadowOf(art(songs.songListView, 0)).getCreatedFromResId() != R.drawable.music);
        assertEquals(R.drawable.music, shadowOf(art(songs.songListView, 1)).getCreatedFromResId());
        // ShadowMediaRetriever.unreleased is static and shared by all tests, so only retrievers on
        // this test's copied folder are checked: each must be released after its art is read.
        StartApp.waitFor(() -> ShadowMediaRetriever.unreleased.values().stream().noneMatch(path -> path.startsWith(music.getPath())));
    }

    @Test
    public void refusedPermissionLoadsNothingAndCloses() throws Exception {
        // Storage is refused through launch(..., false), so the activity finishes before any song
        // is read or any fragment added.
        activity = StartApp.launch(StartApp.copyOf(new File("stubs/music"), "songs"), false).get();
        assertTrue(activity.isFinishing());
        assertTrue(((AppContext) activity.getApplication()).getSongsDataList().isEmpty());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void sortReversesTheListAndFlipsTheIconAndRefreshSortsAgain() throws Exception {
        start("songs");
        // The starting icon is read, not assumed, so the check below holds whichever direction the
        // menu starts in: one press must show the other icon.
        int icon = shadowOf(songs.sorting.getIcon()).getCreatedFromResId();
        clickMenu(R.id.sorting);
        assertEquals(REVERSED, songRows());
        assertEquals(icon == R.drawable.sort_alphabetical_descending ? R.drawable.sort_alphabetical_ascending
                : R.drawable.sort_alphabetical_descending, shadowOf(songs.sorting.getIcon()).getCreatedFromResId());

        clickMenu(R.id.refresh);
        assertEquals(SORTED, songRows());
    }

    @Test
    public void filterPanelShowsUntaggedOrAllSongsAndBackOrTheDimLayerClosesIt() throws Exception {
        start("songs");
        clickMenu(R.id.filter);
        assertEquals(View.VISIBLE, songs.filerView.getVisibility());
        // With the panel open, Back closes only the panel; later, with the panel closed, Back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, songs.filerView.getVisibility());
        assertFalse(activity.isFinishing());

        clickMenu(R.id.filter);
        // Checking the untagged option narrows the list to the one file without tags and hides the
        // panel.
        songs.untaggedSongs.setChecked(true);
        StartApp.waitFor(() -> songRows().equals("untitled | <unknown>\n"));
        assertEquals(View.INVISIBLE, songs.filerView.getVisibility());
        songs.allSongs.setChecked(true);
        StartApp.waitFor(() -> songRows().equals(SORTED));

        clickMenu(R.id.filter);
        songs.alphaLayer.performClick();
        assertEquals(View.INVISIBLE, songs.filerView.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untaggedFilterWithNoSuchSongSaysSo() throws Exception {
        File music = StartApp.copyOf(new File("stubs/music"), "songs");
        // Without untitled.mp3 every remaining song has tags, so the untagged filter leaves no
        // rows and the label shows instead.
        new File(music, "untitled.mp3").delete();
        start(music);
        songs.untaggedSongs.setChecked(true);
        StartApp.waitFor(() -> songs.noMediaLabel.getVisibility() == View.VISIBLE);
        assertEquals("No Tagged Audio Found", songs.noMediaLabel.getText().toString());
    }

    @Test
    public void searchNarrowsByTitleAsYouTypeAndKeepsEverySong() throws Exception {
        start("songs");
        // The rows' art loads, queued again on return to the app, wait behind this while the search shrinks the list.
        CountDownLatch artWaits = new CountDownLatch(1);
        // This task blocks AsyncTask's serial executor until artWaits is counted down, so art
        // loads queued behind it cannot run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                artWaits.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Pausing and resuming queues the rows' art loads again, now behind the blocking task;
        // waitFor(() -> true) still idles the main looper at least four times, letting the resume
        // settle.
        controller.pause().resume();
        StartApp.waitFor(() -> true);
        songs.searchView.setQuery("SUN", false);
        StartApp.waitFor(() -> songRows().equals("Sunrise | The Larks\n"));
        artWaits.countDown();
        // The query changes only the rows shown: the application's song list still holds all four.
        assertEquals(4, ((AppContext) activity.getApplication()).getSongsDataList().size());
        songs.searchView.setQuery("", false);
        StartApp.waitFor(() -> songRows().equals(SORTED));
        clickMenu(R.id.sorting);
        assertEquals(REVERSED, songRows());
    }

    @Test
    public void searchBeforeTheListHasLoadedAsksToWait() throws Exception {
        // An empty temp folder leaves the fragment without songs when the query comes, so it shows
        // the waiting toast instead of filtering.
        launch(Files.createTempDirectory("songs").toFile());
        songs.onQueryTextChange("a");
        assertEquals("Please wait while we load your media.", ShadowToast.getTextOfLatestToast());
    }
}
