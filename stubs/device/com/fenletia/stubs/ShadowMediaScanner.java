/*
 * Stand-in for the device's media scanner: Robolectric's own MediaScannerConnection only records
 * the paths. This one scans each path into MediaStoreStub and calls the listener with its URI.
 */
package com.fenletia.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Scans and calls back before returning, unlike Android's asynchronous scan; mimeTypes
            // are ignored.
            android.net.Uri uri = MediaStoreStub.instance.scan(path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
