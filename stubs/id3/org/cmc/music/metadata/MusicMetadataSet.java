/*
 * Stand-in for the ID3 tag library that the app imports (org.cmc.music), which no registry serves.
 * Only the members the app calls; mp3agic does the reading and writing.
 */
package org.cmc.music.metadata;

/** What MyID3.read found in a file. */
public class MusicMetadataSet {

    private final MusicMetadata simplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    public MusicMetadata getSimplified() {
        return simplified;
    }
}
