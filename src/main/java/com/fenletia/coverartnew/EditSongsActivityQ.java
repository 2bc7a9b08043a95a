/*
 * Only switches on the MediaStore row replacement that EditSongsActivity performs during save.
 */
package com.fenletia.coverartnew;

/**
 * The song tag editor for Q and later, which replaces the song's MediaStore row with the file.
 */
public class EditSongsActivityQ extends EditSongsActivity {

    @Override
    protected boolean replacesMediaStoreRow() {
        return true;
    }
}
