package com.fenletia.utility;

/**
 * Flags that the editors set after saving tags, and that the Songs and Albums tabs read and clear
 * to redraw their lists.
 */
public class Constants {

    public static boolean NEED_TO_REFRESH_ALBUM = false;
    public static boolean NEED_TO_REFRESH_TRACKS = false;
}
