package com.melvarex.utils;

/**
 * Receives the text read from a file, on the main thread; an empty string when there was nothing
 * to read.
 */
public interface ReadFileCallback {

    void onReturnData(String data);
}
