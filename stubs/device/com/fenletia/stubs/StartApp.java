/*
 * The app's start under Robolectric, Android's host here: runs TabActivityNew over the media-store
 * and cover-search stand-ins, grants storage as a user would, prints what the Songs list and the
 * Albums grid show and writes a screenshot of each tab to target/, on a common phone's screen.
 * Run by the README's start command; tests start the app through launch() too.
 */
package com.fenletia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenletia.coverart.R;
import com.fenletia.coverartnew.TabActivityNew;
import com.fenletia.utility.Constants;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("music", "stubs/music");
        TabActivityNew activity = launch(copyOf(new File(folder), "songs"), true).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        waitFor(() -> rows(pager, R.id.songListView).length() > 0 && rows(pager, R.id.albumGrid).length() > 0);

        System.out.println("Songs tab:\n" + rows(pager, R.id.songListView));
        screenshot(activity, "target/songs.png");
        pager.setCurrentItem(1);
        waitFor(() -> true);
        System.out.println("Albums tab:\n" + rows(pager, R.id.albumGrid));
        screenshot(activity, "target/albums.png");
    }

    /** A copy of the folder, named "music" inside a new temp folder named with the prefix. */
    public static File copyOf(File folder, String prefix) throws IOException {
        File copy = new File(Files.createTempDirectory(prefix).toFile(), "music");
        FileUtils.copyDirectory(folder, copy);
        return copy;
    }

    private static HttpServer coverSearch;

    /**
     * Starts the app over the folder's songs and the cover-search stand-in, granting or refusing
     * storage when it asks.
     */
    public static ActivityController<TabActivityNew> launch(File music, boolean grant) throws IOException {
        if (coverSearch == null) {
            coverSearch = CoverSearchStub.start(new File("stubs/covers.csv"));
        }
        Constants.COVER_SEARCH_URL = "http://127.0.0.1:" + coverSearch.getAddress().getPort() + "/search";
        MediaStoreStub.musicDir = music;
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        ActivityController<TabActivityNew> controller = Robolectric.buildActivity(TabActivityNew.class).setup();
        TabActivityNew activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Called directly with every requested permission answered alike, whereas on the device
        // the system calls it once the user answers its dialog, where some may be granted and
        // others denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        waitFor(() -> true);
        return controller;
    }

    /** Runs the main looper, and waits for background work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean() && i > 2) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts that the list or grid with this id shows, a line a row. */
    public static String rows(View root, int listId) {
        ViewGroup list = root.findViewById(listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.textItemTitle)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.textItemSub)).getText()).append('\n');
        }
        return rows.toString();
    }

    private static void screenshot(TabActivityNew activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
