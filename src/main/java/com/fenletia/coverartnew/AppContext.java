/*
 * One Application instance lives as long as the process, so these lists are shared by reference: a
 * screen that fetches a list and changes it changes what every other screen sees, and a setter
 * swaps in a whole new list.
 */
package com.fenletia.coverartnew;

import android.app.Application;

import com.fenletia.dataprovider.SongsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the songs that TabActivityNew loads, and the album titles and album map that
 * AlbumFragmentNew publishes, for every screen of the app.
 */
public class AppContext extends Application {

    /**
     * Empty until the first load, so a reader before then sees no songs rather than null.
     */
    private List<SongsData> songsDataList = new ArrayList<>();
    private List<String> expandableListTitle = new ArrayList<>();
    private HashMap<String, List<SongsData>> expandableListDetail = new HashMap<>();

    public List<SongsData> getSongsDataList() {
        return songsDataList;
    }

    public void setSongsDataList(List<SongsData> songsDataList) {
        this.songsDataList = songsDataList;
    }

    public HashMap<String, List<SongsData>> getExpandableListDetail() {
        return expandableListDetail;
    }

    public void setExpandableListDetail(HashMap<String, List<SongsData>> expandableListDetail) {
        this.expandableListDetail = expandableListDetail;
    }

    public void setExpandableListTitle(List<String> expandableListTitle) {
        this.expandableListTitle = expandableListTitle;
    }
}
