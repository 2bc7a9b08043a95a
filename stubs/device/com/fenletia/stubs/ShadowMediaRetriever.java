/*
 * Stand-in for the device's media metadata retriever, whose embedded picture Robolectric's own
 * never gives: this one reads it from the file's tags through MyID3.
 */
package com.fenletia.stubs;

import android.media.MediaMetadataRetriever;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.myid3.MyID3;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaRetriever extends ShadowMediaMetadataRetriever {

    /** The file of each retriever not released yet; on the device each holds native memory until then. */
    public static final Map<ShadowMediaRetriever, String> unreleased = new ConcurrentHashMap<>();

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // Only records the path, so a missing or unreadable file passes here and fails later in
        // getEmbeddedPicture, whereas Android's setDataSource throws IllegalArgumentException at
        // once.
        this.path = path;
        unreleased.put(this, path);
    }

    @Implementation
    protected void release() {
        unreleased.remove(this);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            return pictureOf(new File(path));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first picture in the file's tags, or null when it has none; the media store reads it too. */
    static byte[] pictureOf(File file) throws IOException {
        List<ImageData> pictures = new MyID3().read(file).getSimplified().getPictureList();
        return pictures.isEmpty() ? null : pictures.get(0).imageData;
    }
}
