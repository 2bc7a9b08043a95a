/*
 * Only turns on the MediaStore row replacement; all editing comes from EditAlbumActivity.
 */
package com.fenletia.coverartnew;

/**
 * The album editor for Q and later, which replaces each track's MediaStore row with its file.
 */
public class EditAlbumActivityQ extends EditAlbumActivity {

    @Override
    protected boolean replacesMediaStoreRow() {
        return true;
    }
}
