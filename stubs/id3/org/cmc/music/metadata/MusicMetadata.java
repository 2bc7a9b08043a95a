/*
 * Stand-in for the ID3 tag library that the app imports (org.cmc.music), which no registry serves.
 * Only the members the app calls; mp3agic does the reading and writing.
 */
package org.cmc.music.metadata;

import java.util.Vector;

/** The values of a tag: title, artist, album and pictures. A null text value is left as it is on writing. */
public class MusicMetadata {

    private String songTitle;
    private String artist;
    private String album;
    private Vector<ImageData> pictureList = new Vector<>();

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public Vector<ImageData> getPictureList() {
        return pictureList;
    }

    public void setPictureList(Vector<ImageData> pictureList) {
        this.pictureList = pictureList;
    }
}
