/*
 * Drives the download dialog that the Albums tab's menu opens: stepping through the albums and
 * their search candidates, failures of the search service, and writing the chosen cover into each
 * track's file, on Q and before it. Two tests point Constants.COVER_SEARCH_URL at a local socket
 * to control what the search sees.
 */
package com.fenletia.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.AppContext;
import com.fenletia.dataprovider.SongsData;
import com.fenletia.stubs.StartApp;
import com.fenletia.utility.Constants;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * Native graphics decode real images, so downloaded candidates become actual drawables.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverArtDownloadTest extends AppTestBase {

    Dialog dialog;

    /** Opens the download dialog from the Albums tab's menu and waits for the first search. */
    void download(String prefix) throws Exception {
        start(StartApp.copyOf(new File("stubs/music"), prefix));
        showAlbumsTab();
        clickMenu(R.id.download_cover_art_all);
        dialog = ShadowDialog.getLatestDialog();
        waitForSearch();
    }

    void waitForSearch() {
        // A hidden progress bar marks the current album's search as done.
        StartApp.waitFor(() -> dialog.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    void click(int id) {
        dialog.findViewById(id).performClick();
        StartApp.waitFor(() -> true);
    }

    @Test
    public void dialogWalksTheAlbumsWithTheirCandidates() throws Exception {
        download("covers");
        // The first of the three albums, Morning Light with two tracks, opens first, and its two
        // candidates' URLs are recorded on the fragment.
        assertEquals("1 of 3 Albums", text(R.id.albumCounter));
        assertEquals("Morning Light", text(R.id.albumNameLabel));
        assertEquals("2 tracks", text(R.id.trackCount));
        assertTrue(albums.fetchedCoverArt1Url.endsWith("/art/0/500x500bb.jpg"));
        assertTrue(albums.fetchedCoverArt2Url.endsWith("/art/1/500x500bb.jpg"));
        // The second candidate's image loads after its URL is known, so the test waits for it.
        StartApp.waitFor(() -> ((ImageView) dialog.findViewById(R.id.fetchedCoverArt2)).getDrawable() != null);

        click(R.id.previousIV);
        // Stepping back from the first album only shows a toast.
        assertEquals("No previous album to fetch", ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.download_cover_art_all);
        // A second menu tap while the dialog runs is refused with a toast rather than opening
        // another dialog.
        assertEquals("Please wait , already in progress.", ShadowToast.getTextOfLatestToast());

        click(R.id.next);
        waitForSearch();
        assertEquals("2 of 3 Albums", text(R.id.albumCounter));
        // The second album has one candidate, so the second slot is hidden and its URL cleared.
        assertEquals(View.GONE, dialog.findViewById(R.id.fetchedCoverArt2).getVisibility());
        assertNull(albums.fetchedCoverArt2Url);

        click(R.id.nextIV);
        waitForSearch();
        assertEquals("music", text(R.id.albumNameLabel));
        // The "music" album gets no candidates: the error view shows and the candidate container
        // is gone.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.fetcheckCoverArtContainer).getVisibility());
        click(R.id.nextIV);
        // nextIV on the last album does not wrap around.
        assertEquals("No next album to fetch", ShadowToast.getTextOfLatestToast());

        click(R.id.next);
        assertEquals("All albums fetching completed", ShadowToast.getTextOfLatestToast());
        // next on the last album closes the dialog with a completion toast.
        assertFalse(dialog.isShowing());
        clickMenu(R.id.download_cover_art_all);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reopening starts again at the first album.
        assertEquals("1 of 3 Albums", text(R.id.albumCounter));

        click(R.id.next);
        // Back from the second album also closes the dialog, and the next opening again starts at
        // album 1.
        dialog.onBackPressed();
        StartApp.waitFor(() -> !dialog.isShowing());
        clickMenu(R.id.download_cover_art_all);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1 of 3 Albums", text(R.id.albumCounter));
    }

    @Test
    public void downloadWithNoAlbumsOpensNothing() throws Exception {
        launch(Files.createTempDirectory("covers").toFile());
        showAlbumsTab();
        clickMenu(R.id.download_cover_art_all);
        // An empty folder has no albums, so the menu opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedConnectionAsksToTryAgain() throws Exception {
        start("covers");
        // Binding port 0 takes a free port, and closing it leaves nothing listening, so the
        // request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.COVER_SEARCH_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/search";
        }
        showAlbumsTab();
        clickMenu(R.id.download_cover_art_all);
        StartApp.waitFor(() -> "Please try again..".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchAnsweredAfterTheScreenHasGoneIsDropped() throws Exception {
        start("covers");
        showAlbumsTab();
        try (ServerSocket search = new ServerSocket(0)) {
            Constants.COVER_SEARCH_URL = "http://127.0.0.1:" + search.getLocalPort() + "/search";
            shadowOf(activity).clickMenuItem(R.id.download_cover_art_all);
            try (Socket request = search.accept()) {
                // The activity is destroyed while the request waits, and only then does the reply
                // with no results arrive; the test passes if nothing crashes, which noCrashes
                // checks.
                controller.pause().stop().destroy();
                request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 14\r\n\r\n{\"results\":[]}".getBytes());
                StartApp.waitFor(() -> true);
            }
        }
    }

    List<SongsData> morningLight() {
        return ((AppContext) activity.getApplication()).getExpandableListDetail().get("Morning Light");
    }

    /** Taps the first candidate, steps on at once, and waits until every track of the first album has a picture. */
    List<SongsData> chooseFirstCandidate() throws Exception {
        List<SongsData> tracks = morningLight();
        // Tapping the candidate chooses it; next moves on without waiting for the write.
        dialog.findViewById(R.id.fetchedCoverArt1).performClick();
        click(R.id.next);
        StartApp.waitFor(() -> tracks.stream().allMatch(track -> picture(track) != null));
        return tracks;
    }

    /** The track's picture tag, read as the Songs list reads it; null while the file is being replaced. */
    static byte[] picture(SongsData track) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(track.getAudioFilePath());
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            // A missing file or unreadable data throws at setDataSource, which counts as no
            // picture.
            return null;
        }
    }

    void assertEveryTrackTaggedAndOwnUri(List<SongsData> tracks) throws Exception {
        // Waits for the fragment's update progress bar to hide before reading the files.
        StartApp.waitFor(() -> albums.progressBarAutoUpdate.getVisibility() != View.VISIBLE);
        // 0xFF is the first byte of a JPEG stream, so the tag holds JPEG data.
        assertEquals((byte) 0xFF, picture(tracks.get(0))[0]);
        assertArrayEquals(picture(tracks.get(0)), picture(tracks.get(1)));
        // Both tracks carry the same picture, yet each keeps a distinct content URI.
        assertNotEquals(tracks.get(0).getSongContentUri(), tracks.get(1).getSongContentUri());
        for (SongsData track : tracks) {
            // The Songs tab finds each track by its URI and gets the very same object, so the
            // shared list was updated in place.
            assertEquals(track, songs.songsDataList.stream().filter(s -> s.getSongContentUri().equals(track.getSongContentUri())).findFirst().get());
        }
        // Four files means no temporary copies were left behind.
        assertEquals(4, music.list().length);
    }

    @Test
    public void chosenCoverGoesIntoEveryTrackOnEmulatedStorage() throws Exception {
        download("emulated");
        assertEveryTrackTaggedAndOwnUri(chooseFirstCandidate());
    }

    @Test
    public void chosenCoverGoesIntoEveryTrackThroughTheStagingFolderElsewhere() throws Exception {
        download("covers");
        assertEveryTrackTaggedAndOwnUri(chooseFirstCandidate());
        // The staging folder under external storage is left empty after the write.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "JohnDoe").list().length);
    }

    @Test
    public void chosenCoverBecomesTheAlbumArtThumbnailBeforeQ() throws Exception {
        download("covers");
        // Pretending to be P takes the pre-Q path; finally restores 35 for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            click(R.id.fetchedCoverArt1);
            long albumId = morningLight().get(0).getAlbumId();
            // The media provider's thumbnail for the album id, e.g. album 7 gives
            // albumthumbs/7.jpg.
            File thumbnail = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs/" + albumId + ".jpg");
            StartApp.waitFor(() -> albums.progressBarAutoUpdate.getVisibility() != View.VISIBLE && thumbnail.exists());
            try (InputStream art = activity.getContentResolver().openInputStream(android.net.Uri.parse(morningLight().get(0).getAlbumArt()))) {
                // Reading the album art URI yields as many bytes as the thumbnail file, which ties
                // the URI to the new cover.
                assertEquals(thumbnail.length(), art.readAllBytes().length);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
