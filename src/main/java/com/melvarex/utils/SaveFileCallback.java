package com.melvarex.utils;

/**
 * Told on the main thread once a file has been written.
 */
public interface SaveFileCallback {

    void onDataSaved();
}
