/*
 * Downloads one file through the shared Volley queue and writes the received bytes into a
 * directory under a name guessed from the URL. The instance is both the success and error listener
 * of its request, and reports the saved path or a failure to a weakly held callback. The URL and
 * directory are kept in fields between the request and the reply, so one instance handles one load
 * at a time.
 */
package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FileLoader implements Response.Listener<byte[]>, Response.ErrorListener {
    private WeakReference<FileLoaderCallback> fileLoaderCallbackWeakReference;
    /**
     * Overwritten by each loadFileAtUrl call, so a second load before the first reply would make
     * the first reply use the new values.
     */
    private String fileURL, filePath;

    public FileLoader() {
        fileLoaderCallbackWeakReference = new WeakReference<>(null);
    }

    public void setFileLoaderCallback(FileLoaderCallback callback) {
        this.fileLoaderCallbackWeakReference = new WeakReference<>(callback);
    }

    public void loadFileAtUrl(String fileURL, String filePath) {
        this.fileURL = fileURL;
        this.filePath = filePath;
        InputStreamRequest inputStreamRequest = new InputStreamRequest(fileURL,
                this, this);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(inputStreamRequest);
    }

    @Override
    public void onResponse(byte[] response) {
        // A null body ends here with no callback of either kind.
        if (response != null) {
            // The name is derived from the URL alone, since no content disposition or MIME type is
            // given.
            String fileName = URLUtil.guessFileName(fileURL, null, null);

            // Creates the directory and any missing parents; an existing file with the same name
            // is overwritten by the stream below.
            File file = new File(filePath);
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
            }

            file = new File(filePath, fileName);

            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file), 1024);
                 InputStream inputStream = new ByteArrayInputStream(response)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                if (fileLoaderCallbackWeakReference.get() != null) {
                    fileLoaderCallbackWeakReference.get().onFileLoadFailed();
                }
                // Return keeps a failed write from also reporting success.
                return;
            }
            // Runs only when the write above completed without an IOException.
            if (fileLoaderCallbackWeakReference.get() != null) {
                fileLoaderCallbackWeakReference.get().onFileLoaded(file.getPath());
            }
        }
    }

    /**
     * Network or HTTP errors are logged and reported as a failure, with no partial file written.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());
        if (fileLoaderCallbackWeakReference.get() != null) {
            fileLoaderCallbackWeakReference.get().onFileLoadFailed();
        }
    }

    public interface FileLoaderCallback {
        void onFileLoaded(String filePath);

        void onFileLoadFailed();
    }
}
