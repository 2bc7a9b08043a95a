/*
 * A plain mutable holder: the loader fills every field once, and the editors later change title,
 * artist, album and content URI in place, while the file path stays fixed and is what the song
 * editor matches on.
 */
package com.fenletia.dataprovider;

import android.net.Uri;

/**
 * One song of the media store: its tags, album, album-art URI, file path and content URI.
 */
public class SongsData {

    private String title;
    private String artistName;
    private String albumName;
    /**
     * Album key from the media store; the art URI is built from it.
     */
    private long albumId;
    private String albumArt;
    private String audioFilePath;
    /**
     * Replaced after a Q edit, when the scan gives the rewritten file a new row.
     */
    private Uri songContentUri;

    /**
     * Argument order matters, since the first three are Strings side by side: title, artist,
     * album.
     */
    public SongsData(String title, String artistName, String albumName, long albumId, String albumArt, String audioFilePath, Uri songContentUri) {
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.albumId = albumId;
        this.albumArt = albumArt;
        this.audioFilePath = audioFilePath;
        this.songContentUri = songContentUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public Uri getSongContentUri() {
        return songContentUri;
    }

    public void setSongContentUri(Uri songContentUri) {
        this.songContentUri = songContentUri;
    }
}
