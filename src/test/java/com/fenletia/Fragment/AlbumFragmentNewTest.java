/*
 * Runs the albums tab over the "albums" sample set and checks its grid text, placeholders, sorting
 * panel, search and back handling through the shared AppTestBase helpers.
 */
package com.fenletia.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenletia.coverart.R;
import com.fenletia.stubs.StartApp;

import org.junit.Test;

import java.util.stream.IntStream;

public class AlbumFragmentNewTest extends AppTestBase {

    /**
     * Each row reads name, track count and artist; the "music" album shows "<unknown>" as its
     * artist.
     */
    static final String BY_NAME = "Morning Light | 2 Tracks | The Larks\nNight Drive | 1 Track | Neon Road\nmusic | 1 Track | <unknown>\n";
    static final String BY_NAME_DESCENDING = "music | 1 Track | <unknown>\nNight Drive | 1 Track | Neon Road\nMorning Light | 2 Tracks | The Larks\n";

    @Test
    public void albumsAreGroupedFromTheSongsByName() throws Exception {
        start("albums");
        assertEquals(BY_NAME, albumRows());
        StartApp.waitFor(() -> IntStream.range(0, 3).allMatch(cell -> art(albums.albumGrid, cell) != null));
        // Cells 0 and 2 hold the placeholder drawable; -1 for cell 1 means its picture was not
        // made from a resource, so that album has real art.
        assertArrayEquals(new int[] {R.drawable.music, -1, R.drawable.music}, IntStream.range(0, 3).map(cell -> shadowOf(art(albums.albumGrid, cell)).getCreatedFromResId()).toArray());
    }

    @Test
    public void sortingPanelOrdersByTrackCountOrNameOnApply() throws Exception {
        start("albums");
        showAlbumsTab();
        clickMenu(R.id.sorting);
        assertEquals(View.VISIBLE, albums.filerView.getVisibility());
        albums.trackCountRB.setChecked(true);
        albums.descendingRB.setChecked(true);
        albums.applySorting.performClick();
        StartApp.waitFor(() -> true);
        assertEquals(View.INVISIBLE, albums.filerView.getVisibility());
        // Track count descending gives the same order as by name: the two-track album leads and
        // the one-track albums keep their name order.
        assertEquals(BY_NAME, albumRows());

        clickMenu(R.id.sorting);
        albums.trackCountRB.setChecked(false);
        albums.albumNameRB.setChecked(true);
        albums.applySorting.performClick();
        StartApp.waitFor(() -> true);
        // Descending stays checked, so switching to name reverses the name order.
        assertEquals(BY_NAME_DESCENDING, albumRows());
    }

    @Test
    public void searchNarrowsAlbumsByNameAsYouType() throws Exception {
        start("albums");
        showAlbumsTab();
        // An upper-case query still matches "Night Drive", so the filter ignores case.
        albums.searchView.setQuery("NIGHT", false);
        StartApp.waitFor(() -> albumRows().equals("Night Drive | 1 Track | Neon Road\n"));
        albums.searchView.setQuery("", false);
        StartApp.waitFor(() -> albumRows().equals(BY_NAME));
        clickMenu(R.id.sorting);
        albums.descendingRB.setChecked(true);
        albums.applySorting.performClick();
        // Sorting after the search is cleared still sorts the whole list.
        StartApp.waitFor(() -> albumRows().equals(BY_NAME_DESCENDING));
    }

    @Test
    public void backClosesTheSortingPanelFirst() throws Exception {
        start("albums");
        showAlbumsTab();
        clickMenu(R.id.sorting);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, albums.alphaLayer.getVisibility());
        assertEquals(View.INVISIBLE, albums.filerView.getVisibility());
    }
}
