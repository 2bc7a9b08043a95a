/*
 * Stand-in for the ID3 tag library that the app imports (org.cmc.music), which no registry serves.
 * Only the members the app calls; mp3agic does the reading and writing.
 */
package org.cmc.music.common;

/** Thrown when tags cannot be written to a file. */
public class ID3WriteException extends Exception {

    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
