/*
 * Stand-in for the ID3 tag library that the app imports (org.cmc.music), which no registry serves.
 * Only the members the app calls; mp3agic does the reading and writing.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/** Reads and writes the ID3 tags of MP3 files. */
public class MyID3 {

    /** The file's tags, ID3v2 before ID3v1; empty values when it has none. */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3 = open(file);
        MusicMetadata metadata = new MusicMetadata();
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        if (tag != null) {
            metadata.setSongTitle(tag.getTitle());
            metadata.setArtist(tag.getArtist());
            metadata.setAlbum(tag.getAlbum());
        }
        if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getAlbumImage() != null) {
            ID3v2 v2 = mp3.getId3v2Tag();
            metadata.getPictureList().add(new ImageData(v2.getAlbumImage(), v2.getAlbumImageMimeType(), "", 3));
        }
        return new MusicMetadataSet(metadata);
    }

    /**
     * Writes src's audio to dst with src's ID3v2 tag changed to the values: each non-null text,
     * and the first picture, if any, as the album image.
     */
    public void write(File src, File dst, MusicMetadataSet set, MusicMetadata values) throws IOException, ID3WriteException {
        Mp3File mp3 = open(src);
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        if (values.getSongTitle() != null) {
            tag.setTitle(values.getSongTitle());
        }
        if (values.getArtist() != null) {
            tag.setArtist(values.getArtist());
        }
        if (values.getAlbum() != null) {
            tag.setAlbum(values.getAlbum());
        }
        if (!values.getPictureList().isEmpty()) {
            ImageData image = values.getPictureList().get(0);
            // mp3agic writes no picture without a MIME type, so an unnamed one is told by its bytes.
            String mimeType = image.mimeType.isEmpty()
                    ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image.imageData)) : image.mimeType;
            tag.setAlbumImage(image.imageData, mimeType, (byte) image.type, image.description);
        }
        mp3.setId3v2Tag(tag);
        try {
            mp3.save(dst.getPath());
        } catch (NotSupportedException e) {
            throw new ID3WriteException("Cannot write the tags of " + src, e);
        }
    }

    private Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException e) {
            throw new IOException("Cannot read the tags of " + file, e);
        }
    }
}
