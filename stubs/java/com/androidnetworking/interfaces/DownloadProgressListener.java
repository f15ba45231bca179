// Stand-in for Fast Android Networking (com.androidnetworking), written for this project; only the members the app calls.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
