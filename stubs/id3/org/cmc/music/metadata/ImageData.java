/*
 * Stand-in for the ID3 tag library that the app imports (org.cmc.music), which no registry serves.
 * Only the members the app calls; mp3agic does the reading and writing.
 */
package org.cmc.music.metadata;

/** One picture of a tag: its bytes, MIME type, description and ID3 picture type (3 is the front cover). */
public class ImageData {

    public final byte[] imageData;
    public final String mimeType;
    public final String description;
    public final int type;

    public ImageData(byte[] imageData, String mimeType, String description, int type) {
        this.imageData = imageData;
        this.mimeType = mimeType;
        this.description = description;
        this.type = type;
    }
}
