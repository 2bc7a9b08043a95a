/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks. Its audio
 * rows come from scanning a folder of audio files and reading their tags through MyID3. It
 * answers only the calls the app makes.
 */
package com.fenletia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {

    private static final String[] AUDIO_COLUMNS = {"_id", "_data", "title", "artist", "album", "album_id", "is_music"};

    /** The folder whose audio files the store holds when it is created. */
    public static File musicDir;
    /** The store the app's resolver reaches, for the media scanner's shadow. */
    public static MediaStoreStub instance;

    /** The files table: every row, audio or not, by its _id. */
    private final Map<Long, ContentValues> files = new HashMap<>();
    /** album_id to album-art row (album_id, _data). */
    private final Map<Long, ContentValues> albumArt = new HashMap<>();
    private final Map<String, Long> albumIds = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        instance = this;
        File[] songs = musicDir.listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(songs);
        for (File song : songs) {
            scan(song.getAbsolutePath());
        }
        return true;
    }

    /**
     * Reads the file's tags into the row that holds its path, or into a new row, as the device's
     * scanner does: a missing title is the file name, a missing artist "<unknown>", a missing album
     * the folder's name. Returns the row's audio URI.
     */
    public synchronized Uri scan(String path) {
        File file = new File(path);
        MusicMetadata tags = new MusicMetadata();
        try {
            tags = new MyID3().read(file).getSimplified();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ContentValues row = rowOf(path);
        if (row == null) {
            row = newRow();
            row.put("_data", path);
        }
        String name = file.getName();
        String album = orElse(tags.getAlbum(), file.getParentFile().getName());
        row.put("title", orElse(tags.getSongTitle(), name.substring(0, name.lastIndexOf('.'))));
        row.put("artist", orElse(tags.getArtist(), MediaStore.UNKNOWN_STRING));
        row.put("album", album);
        row.put("album_id", albumIds.computeIfAbsent(album, a -> (long) albumIds.size() + 1));
        row.put("is_music", 1);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getAsLong("_id"));
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private ContentValues newRow() {
        ContentValues row = new ContentValues();
        row.put("_id", nextId);
        files.put(nextId++, row);
        return row;
    }

    private ContentValues rowOf(String path) {
        for (ContentValues row : files.values()) {
            if (path.equals(row.getAsString("_data"))) {
                return row;
            }
        }
        return null;
    }

    private static boolean isAlbumArt(Uri uri) {
        return uri.getPath().startsWith("/external/audio/albumart");
    }

    /** The audio media rows. The app asks only for music, and every scanned row is music. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, its arguments and sort order are all ignored: every music row
        // comes back with these seven columns in _id order, unlike the device's store, which
        // applies them.
        MatrixCursor cursor = new MatrixCursor(AUDIO_COLUMNS);
        List<Long> ids = new ArrayList<>(files.keySet());
        ids.sort(null);
        for (long id : ids) {
            ContentValues row = files.get(id);
            if (row.containsKey("is_music")) {
                Object[] values = new Object[AUDIO_COLUMNS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(AUDIO_COLUMNS[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /**
     * An audio item or an album-art row by id, or the files rows whose _data is the one argument,
     * which takes their files with them, as on the device.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isAlbumArt(uri)) {
            return albumArt.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        if (selection == null) {
            return files.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        // The selection text itself is never read: the first argument is taken as a _data path,
        // unlike the device's store, which evaluates the clause against its rows.
        ContentValues row = rowOf(selectionArgs[0]);
        if (row == null) {
            return 0;
        }
        files.remove(row.getAsLong("_id"));
        new File(selectionArgs[0]).delete();
        return 1;
    }

    /** An album-art row, or a row of a volume's files table, whose openFile "w" writes its _data. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (isAlbumArt(uri)) {
            albumArt.put(values.getAsLong("album_id"), values);
            return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
        }
        ContentValues row = newRow();
        row.put("_data", values.getAsString("_data"));
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    /**
     * An audio item's file, or an album's art: the row that the app inserted for it, or else, as on
     * the device, the picture embedded in a track of that album.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = isAlbumArt(uri) ? albumArt.get(ContentUris.parseId(uri)) : files.get(ContentUris.parseId(uri));
        if (row == null && isAlbumArt(uri)) {
            return embeddedArt(ContentUris.parseId(uri));
        }
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
    }

    /** The first picture embedded in a track of the album, read through a temp file. */
    private ParcelFileDescriptor embeddedArt(long albumId) throws FileNotFoundException {
        for (ContentValues row : files.values()) {
            if (!Long.valueOf(albumId).equals(row.getAsLong("album_id"))) {
                continue;
            }
            try {
                byte[] picture = ShadowMediaRetriever.pictureOf(new File(row.getAsString("_data")));
                if (picture == null) {
                    continue;
                }
                File art = File.createTempFile("albumart", null, getContext().getCacheDir());
                Files.write(art.toPath(), picture);
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                art.delete();
                return descriptor;
            } catch (IOException e) {
                // A track that is being replaced, or that has no readable tags, gives no picture.
            }
        }
        throw new FileNotFoundException("no art for album " + albumId);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports no rows, unlike the device's store, which updates the rows
        // that match.
        return 0;
    }
}
