package com.torlemex.torlemex;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Asks the media scanner to index one file at a time. Starting a new scan drops any connection
 * that is still open.
 */
public class AppSetup implements MediaScannerConnection.MediaScannerConnectionClient {
    private final static String LOGTAG = "torlemex";

    private MediaScannerConnection conn = null;
    private View myview = null;
    private String filename_ = null;
    private String mime_ = null;
    public synchronized void startScan(Context current, String file, String mime) {
        if(conn != null) {
            conn.disconnect();
            conn = null;
        }
        File fileCheck = new File(file);
        // Paths that are not regular files are ignored and leave no connection.
        if(fileCheck.isFile()) {
            filename_ = file;
            mime_ = mime;
            conn = new MediaScannerConnection(current, this);
            conn.connect();
        }
    }
    public void onMediaScannerConnected() {
        conn.scanFile(filename_, mime_);
    }
    /**
     * The connection is closed once its single file has been scanned. A dropped scan that ends
     * late names another file and leaves the current connection open.
     */
    public synchronized void onScanCompleted(String path, Uri uri) {
        if (conn != null && path.equals(filename_)) {
            conn.disconnect();
            conn = null;
        }
    }
}
