/*
 * Intent extras fill the form in onCreate; Save then walks songsToEdit, asks titleFor for each
 * title, and writeTags rewrites each file and updates the shared SongsData. Subclasses change only
 * the three protected hooks: which songs, which title, and whether the MediaStore row is replaced.
 * The refresh flags are set after the loop, even when a write failed.
 */
package com.fenletia.coverartnew;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenletia.coverart.R;
import com.fenletia.dataprovider.SongsData;
import com.fenletia.utility.Constants;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tag editor for one song: Save writes title, artist and album into the file's tags and into the
 * song in AppContext, then asks the tabs to redraw.
 */
public class EditSongsActivity extends AppCompatActivity {

    /**
     * Set in onCreate; save runs only from the Save button, so they are ready by then.
     */
    EditText editTitle, editArtist, editAlbum;
    AppContext appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_songs);
        appState = (AppContext) getApplication();

        ImageView albumArt = (ImageView) findViewById(R.id.albumArt);
        // Caching is off in both memory and disk, so art just rewritten into the file is loaded
        // fresh; a failed load falls back to the music drawable.
        Glide.with(this).load(Uri.parse(getIntent().getStringExtra("ALBUM_ART"))).centerCrop().dontAnimate()
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.music).into(albumArt);

        editTitle = (EditText) findViewById(R.id.editTitle);
        editArtist = (EditText) findViewById(R.id.editArtist);
        editAlbum = (EditText) findViewById(R.id.editAlbum);
        editTitle.setText(getIntent().getStringExtra("SONGS_TITLE"));
        editArtist.setText(getIntent().getStringExtra("SONGS_ARTIST"));
        editAlbum.setText(getIntent().getStringExtra("SONGS_ALBUM"));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** The songs that Save writes into: here the one at SONGS_PATH. */
    protected List<SongsData> songsToEdit() {
        // Matching is on the exact path, so every song with that path is edited; if none matches
        // the list is empty, and Save writes nothing but still sets the flags and closes.
        String path = getIntent().getStringExtra("SONGS_PATH");
        List<SongsData> songs = new ArrayList<>();
        for (SongsData song : appState.getSongsDataList()) {
            if (song.getAudioFilePath().equals(path)) {
                songs.add(song);
            }
        }
        return songs;
    }

    protected String titleFor(SongsData song) {
        return editTitle.getText().toString();
    }

    /**
     * On Q and later the song's MediaStore row goes with the original file, and the scan of the
     * rewritten file gives the song its new content URI.
     */
    protected boolean replacesMediaStoreRow() {
        return false;
    }

    private void save() {
        String artist = editArtist.getText().toString();
        String album = editAlbum.getText().toString();

        // A failure on one song is logged and the loop moves on to the next.
        for (SongsData song : songsToEdit()) {
            try {
                writeTags(song, titleFor(song), artist, album);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ID3WriteException e) {
                e.printStackTrace();
            }
        }

        Constants.NEED_TO_REFRESH_TRACKS = true;
        Constants.NEED_TO_REFRESH_ALBUM = true;
        finish();
    }

    private void writeTags(final SongsData song, String title, String artist, String album) throws IOException, ID3WriteException {
        File src = new File(song.getAudioFilePath());

        MyID3 myID3 = new MyID3();
        MusicMetadataSet src_set = myID3.read(src);
        MusicMetadata metadata = src_set.getSimplified();
        metadata.setSongTitle(title);
        metadata.setArtist(artist);
        metadata.setAlbum(album);

        // The tag writer reads src and writes output, so output is a sibling with a time suffix,
        // e.g. "track_<millis>.mp3", which then takes the original's name.
        String oname = src.getName();
        // The name needs a dot: for "sunrise.mp3" the extension is ".mp3" and the base is
        // "sunrise".
        String extension = oname.substring(oname.lastIndexOf("."));
        File output = new File(src.getParent(), oname.substring(0, oname.lastIndexOf(".")) + "_" + System.currentTimeMillis() + extension);
        myID3.write(src, output, src_set, metadata);

        // The original is removed first so that the rewritten file can take its name.
        src.delete();
        if (replacesMediaStoreRow()) {
            // The old row is dropped before the new file appears under the path, and the scan
            // below then creates its replacement.
            getContentResolver().delete(song.getSongContentUri(), null, null);
        }
        output.renameTo(src);

        // The shared SongsData is changed in place, so the lists holding it show the new values
        // once they redraw.
        song.setTitle(title);
        song.setArtistName(artist);
        song.setAlbumName(album);

        // The callback runs after writeTags has returned; only when replacesMediaStoreRow is true
        // does its URI replace the song's, otherwise the content URI stays as it was.
        MediaScannerConnection.scanFile(this, new String[]{src.getAbsolutePath()}, new String[]{"audio/*"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (replacesMediaStoreRow()) {
                    song.setSongContentUri(uri);
                }
            }
        });
    }
}
