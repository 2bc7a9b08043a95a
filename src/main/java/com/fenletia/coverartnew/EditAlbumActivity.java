/*
 * Reuses the song editor's screen and save path, swapping in the album's track list and each
 * track's own title.
 */
package com.fenletia.coverartnew;

import android.os.Bundle;
import android.view.View;

import com.fenletia.dataprovider.SongsData;

import java.util.List;

/**
 * Album editor: Save writes album and artist into every track of the album; each track keeps its
 * title.
 */
public class EditAlbumActivity extends EditSongsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title input is hidden because titleFor ignores it.
        editTitle.setVisibility(View.GONE);
    }

    /** The album's tracks, from the map that AlbumFragmentNew publishes, keyed by trimmed name. */
    @Override
    protected List<SongsData> songsToEdit() {
        // The extra is trimmed before the lookup, so " Dawn " finds the key "Dawn".
        return appState.getExpandableListDetail().get(getIntent().getStringExtra("SONGS_ALBUM").trim());
    }

    @Override
    protected String titleFor(SongsData song) {
        return song.getTitle();
    }
}
