/*
 * Plain static fields with no locking: an editor sets a flag to true, and the matching tab reads
 * it later to learn that its list is stale.
 */
package com.fenletia.utility;

/**
 * Flags that the editors set after saving tags, and that the Songs and Albums tabs read and clear
 * to redraw their lists; the address of the cover search service.
 */
public class Constants {

    /** The album search that the cover-art download asks; runs and tests point it at a stand-in. */
    public static String COVER_SEARCH_URL = "https://itunes.apple.com/search";

    public static boolean NEED_TO_REFRESH_ALBUM = false;
    public static boolean NEED_TO_REFRESH_TRACKS = false;
}
