/*
 * Each test taps a row in a tab, opens the editor activity that the tap started with its own
 * Intent, saves new values, then checks the file tags, the intent extras and the redrawn list.
 */
package com.fenletia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.EditAlbumActivityQ;
import com.fenletia.coverartnew.EditSongsActivity;
import com.fenletia.coverartnew.EditSongsActivityQ;
import com.fenletia.dataprovider.SongsData;
import com.fenletia.stubs.StartApp;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class EditorsTest extends AppTestBase {

    /** Opens the editor that the tap started, types the values into its shown fields and saves. */
    Intent editAndSave(Class<? extends AppCompatActivity> expected, String... values) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tap must have started exactly the expected editor class, which is how the choice of
        // the Q editor is checked.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        AppCompatActivity editor = (AppCompatActivity) Robolectric.buildActivity(expected, intent).setup().get();
        // Three values fill title, artist and album; two fill artist and album, since the album
        // editor hides the title.
        int[] fields = values.length == 3 ? new int[]{R.id.editTitle, R.id.editArtist, R.id.editAlbum} : new int[]{R.id.editArtist, R.id.editAlbum};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) editor.findViewById(fields[i])).setText(values[i]);
        }
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        // Pausing and resuming the tab screen lets the tabs act on the refresh flags that save
        // set.
        controller.pause().resume();
        StartApp.waitFor(() -> true);
        return intent;
    }

    MusicMetadata tags(String file) throws Exception {
        return new MyID3().read(new File(music, file)).getSimplified();
    }

    SongsData song(String path) {
        return songs.songsDataList.stream().filter(s -> s.getAudioFilePath().equals(path)).findFirst().get();
    }

    @Test
    public void tappedSongIsSavedIntoItsTagsAndTheListOnQ() throws Exception {
        start("songs");
        Uri before = song(new File(music, "sunrise.mp3").getAbsolutePath()).getSongContentUri();
        // Row 2 of the song list is sunrise.mp3, titled "Sunrise".
        songs.songListView.getChildAt(2).performClick();
        Intent intent = editAndSave(EditSongsActivityQ.class, "Sunset", "The Owls", "Evening");

        assertEquals("Sunrise", intent.getStringExtra("SONGS_TITLE"));
        assertEquals("Morning Light", intent.getStringExtra("SONGS_ALBUM"));
        // The tap passes the song's current content URI along.
        assertEquals(before.toString(), intent.getStringExtra("SONG_CONTENT_URI"));
        MusicMetadata tags = tags("sunrise.mp3");
        assertEquals("Sunset", tags.getSongTitle());
        assertEquals("The Owls", tags.getArtist());
        assertEquals("Evening", tags.getAlbum());
        assertEquals("Sunset | The Owls", songRows().split("\n")[2]);
        // The scan after the rewrite gave the song a new URI.
        assertNotEquals(before, song(intent.getStringExtra("SONGS_PATH")).getSongContentUri());
        // Only the four sample files remain, so the timestamped copy took the original's name.
        assertEquals(4, new File(music.getPath()).list().length);
    }

    @Test
    public void tappedSongIsSavedBeforeQ() throws Exception {
        start("songs");
        // SDK_INT set to P makes the tap start the plain EditSongsActivity, which keeps the URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Row 0 is city_lights.mp3.
            songs.songListView.getChildAt(0).performClick();
            Intent intent = editAndSave(EditSongsActivity.class, "City Nights", "Neon Road", "Night Drive");
            assertEquals("City Nights", tags("city_lights.mp3").getSongTitle());
            assertEquals(intent.getStringExtra("SONG_CONTENT_URI"), song(intent.getStringExtra("SONGS_PATH")).getSongContentUri().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void tappedAlbumIsSavedIntoEveryTrackAndRefreshRegroups() throws Exception {
        start("albums");
        // Cell 0 is Morning Light, the album of dawn_chorus.mp3 and sunrise.mp3.
        albums.albumGrid.getChildAt(0).performClick();
        editAndSave(EditAlbumActivityQ.class, "Larks Trio", "Dawn");

        for (String file : new String[]{"dawn_chorus.mp3", "sunrise.mp3"}) {
            assertEquals("Dawn", tags(file).getAlbum());
            assertEquals("Larks Trio", tags(file).getArtist());
        }
        // The album editor kept each track's own title.
        assertEquals("Dawn Chorus", tags("dawn_chorus.mp3").getSongTitle());
        // The two tracks' rows, cut from the list between "Dawn" and the untitled row, show the
        // new artist.
        assertEquals("Dawn Chorus | Larks Trio\nSunrise | Larks Trio", songRows().substring(songRows().indexOf("Dawn"), songRows().indexOf("\nuntitled")));

        showAlbumsTab();
        clickMenu(R.id.refresh);
        // Only a refresh regroups the grid, after which "Dawn" heads it.
        StartApp.waitFor(() -> albumRows().startsWith("Dawn | 2 Tracks | Larks Trio\n"));
    }
}
