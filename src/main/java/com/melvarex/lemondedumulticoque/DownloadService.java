package com.melvarex.lemondedumulticoque;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A service used to handle download requests.
 *
 */
public class DownloadService extends Service {
    /** The results relevant informations intent extra names. */
    /** The identification number of the request corresponding to the download. */
    public static final String REQUEST_ID = "request_id";
    /** The download request result code. */
    public static final String RESULT = "result";
    /** The intent action broadcasted for each download event. */
    public static final String DOWNLOAD_SERVICE_EVENT = "download_service_event";
    /** The extra holding the size of the data downloaded so far. */
    public static final String DOWNLOADED_SIZE = "downloaded_size";

    /** Download specific parameters extra names. */
    /** A command used to download a file, its associated values are extra parameters. */
    public static final String DOWNLOAD_ACTION = "download_action";
    /** The downloaded file local destination path. */
    public static final String DOWNLOAD_PATH = "download_path";
    /** The file remote url. */
    public static final String FILE_URL = "file_url";
    /** The file spare url. */
    public static final String SPARE_URL = "spare_url";

    /** Download status extra values. */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_CANCELLED = 5;

    /** An executor service to manage the download requests threads. */
    private ExecutorService executorService;
    /** A FutureTask associated with the current download task which can be stopped. */
    private FutureTask<Void> downloadFileTask;
    /** A bi-directional binder for service and clients communication. */
    private IBinder binder;
    /** The file remote url. */
    private String fileUrl;
    /** The file spare url. */
    private String spareUrl;
    /** The local downloaded file local destination path. */
    private String downloadPath;
    /** The resulting downloaded file. */
    private File outputFile;
    /** The current HTTP url connection in use. */
    private HttpURLConnection urlConnection;
    /** The current bufferedInputStream in use for download. */
    private BufferedInputStream bufferedInputStream;
    /** The request identification number corresponding to the download. */
    private int requestId;
    /** Boolean indicating if the download has been cancelled. */
    private volatile boolean isDownloadCancelled;

    @Override
    public void onCreate() {
        super.onCreate();

        //initialize the binder for the service and clients communication
        binder = new LocalBinder();

        executorService = newThreadPoolExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Creates the ThreadPoolExecutor used for the download tasks.
     * @return A new ThreadPoolExecutor object corresponding to the required configuration.
     */
    private ThreadPoolExecutor newThreadPoolExecutor() {
        // One thread runs the tasks in turn, as they share this service's fields: a task started
        // after a stop waits until the stopped one has left its read loop.
        return new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * Executes a command received from one of the service clients.
     * @param apiParameters The command parameters.
     */
    public void executeCommand(Bundle apiParameters) {

        // A switch on a null String throws NullPointerException, so the bundle must always carry
        // DOWNLOAD_ACTION.
        switch (apiParameters.getString(DOWNLOAD_ACTION)) {
            case "com.melvarex.lemondedumulticoque.action.STOP_DOWNLOAD":
                // The status is broadcast with the current requestId before the task is
                // interrupted.
                publishDownloadEvent(STATUS_STOPPED, null);
                stopDownload();
                break;
            case "com.melvarex.lemondedumulticoque.action.CANCEL_DOWNLOAD":
                publishDownloadEvent(STATUS_CANCELLED, null);
                stopDownload();
                break;
            case "com.melvarex.lemondedumulticoque.action.START_DOWNLOAD":
                startDownload(apiParameters);
                break;
            default:
                break;
        }
    }

    /** Starts the download described by the given parameters. */
    private void startDownload(Bundle apiParameters) {
        //Create the FutureTask to manage the downloading task
        downloadFileTask = new FutureTask<>(() -> {
            // Download state lives in fields, set when the task runs, so an earlier task keeps its
            // own URLs, requestId and cancel flag to its end. stopDownload reaches only the latest task.
            isDownloadCancelled = false;
            //The download file remote url
            fileUrl = apiParameters.getString(FILE_URL);
            //The download file spare url
            spareUrl = apiParameters.getString(SPARE_URL);
            //The download file destination folder
            downloadPath = apiParameters.getString(DOWNLOAD_PATH);
            //The download request identification
            requestId = apiParameters.getInt(REQUEST_ID, 0);
            boolean result = false;
            if(!Utils.isEmptyString(fileUrl)) {
                if(downloadData(fileUrl)){
                    result = true;
                }
            }
            // A cancelled download publishes neither FINISHED nor ERROR. executeCommand has
            // already broadcast STOPPED or CANCELLED.
            if(result) {
                publishDownloadEvent(STATUS_FINISHED, null);
            } else if(!isDownloadCancelled) {
                publishDownloadEvent(STATUS_ERROR, null);
            }

            return null;
        });

        //Execute the download task on the service thread, after any earlier one
        executorService.execute(downloadFileTask);
    }

    /** Stops the download process. */
    private void stopDownload() {
        isDownloadCancelled = true;
        if(downloadFileTask != null) {
            // cancel(true) interrupts the worker thread. The read loop also checks
            // isDownloadCancelled after each chunk.
            downloadFileTask.cancel(true);
        }
    }

    /** Broadcast an intent related to the download. */
    private void publishDownloadEvent(int status, Bundle extraParameters) {
        Intent intent = new Intent(DOWNLOAD_SERVICE_EVENT);
        intent.putExtra(REQUEST_ID, requestId);
        intent.putExtra(RESULT, status);
        if(extraParameters != null) {
            // Only DOWNLOADED_SIZE is copied from extraParameters; other keys are dropped.
            intent.putExtra(DOWNLOADED_SIZE, extraParameters.getLong(DOWNLOADED_SIZE));
        }
        // This is a local broadcast, so only receivers in this process registered for
        // DOWNLOAD_SERVICE_EVENT get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Downloads the data of a file from a specific url.
     * @param currentFileUrl The file url.
     * @return Boolean set to true if the download succeeded.
     */
    private boolean downloadData(final String currentFileUrl){
        BufferedOutputStream bufferedOutputStream = null;
        RandomAccessFile randomAccessFile = null;
        FileOutputStream fileOutputStream = null;
        try {
            configureURLConnection(currentFileUrl);

            int responseCode = urlConnection.getResponseCode();

            switch (responseCode) {

                case HttpURLConnection.HTTP_OK:
                    // if the request succeeds, go on.
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // if there's a redirect, open a new request for the redirect location
                    String newUrl = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    configureURLConnection(newUrl);
                    break;
                default:
                    if (responseCode >= 400) {
                        MonitoringManager.sendMonitoringMessage(getApplicationContext(),
                                MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR,
                                currentFileUrl);

                        // Spare codes are strings parsed with Integer.parseInt, so each entry must
                        // be numeric.
                        for (String fileErrorCodeString : AppParameters.SPARE_APPLIANCE_CODES) {

                            if (responseCode == Integer.parseInt(fileErrorCodeString)) {
                                //The spare appliance has been requested, make a request to notify that the file was not found on appliance
                                notifyDownloadSwitchedToSpare(currentFileUrl, fileErrorCodeString);
                                urlConnection.disconnect();
                                configureURLConnection(spareUrl);
                                // This break leaves only the for loop. The switch's own break
                                // follows.
                                break;
                            }
                        }
                    }
                    break;
            }

            // The code is read again because the redirect or spare branches may have replaced
            // urlConnection.
            responseCode = urlConnection.getResponseCode();

            // Takes the first digit of the status, e.g. 206 gives "2" and then 2. Only 2xx
            // responses write the file; any other status returns false.
            int responseCodeClass = Integer.parseInt(Integer.toString(responseCode).substring(0, 1));

            // for 2xx continue to write the file
            if(responseCodeClass==2)
            {
                long downloadedDataSize = 0;

                final String contentRange = urlConnection.getHeaderField("content-range");

                if (contentRange != null) {

                    // The start offset comes from a header such as "bytes 1000-1999/5000".
                    // substring(6) gives "1000-1999/5000", the part before '-' is "1000", and
                    // non-digits are stripped. Progress therefore counts from 1000, the total
                    // written so far.
                    String rangeSpec = contentRange.substring(6);
                    String[] rangeBounds = rangeSpec.split("-");
                    String rangeStartDigits = rangeBounds[0].replaceAll("[^0-9]", "");
                    downloadedDataSize = Long.parseLong(rangeStartDigits);
                }

                // Without Content-Range the body is the whole file, so an old partial file is
                // deleted before rewriting.
                if (contentRange == null
                        && outputFile.exists()) {
                    outputFile.delete();
                }

                // Appending happens only on a 206 with a positive offset: the RandomAccessFile
                // seeks there and continues. Otherwise FileOutputStream truncates the file and
                // writes from the start.
                if (downloadedDataSize > 0
                        && responseCode == 206) {
                    randomAccessFile = new RandomAccessFile(outputFile, "rw");

                    randomAccessFile.seek(downloadedDataSize);
                } else {
                    fileOutputStream = new FileOutputStream(outputFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                }

                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());

                byte data[] = new byte[8192];

                int read;


                // Reads in 8 KiB chunks and broadcasts the running total after each one.
                while((read = bufferedInputStream.read(data, 0, data.length)) != -1)
                {
                    // The chunk read when cancellation is seen is never written.
                    if (isDownloadCancelled) {
                        break;
                    }

                    downloadedDataSize += read;

                    if (randomAccessFile != null) {
                        randomAccessFile.write(data, 0, read);
                    }
                    else {
                        bufferedOutputStream.write(data, 0, read);
                    }

                    //publish the downloadedSize
                    Bundle downloadEventBundle= new Bundle();
                    downloadEventBundle.putLong(DOWNLOADED_SIZE ,downloadedDataSize);
                    publishDownloadEvent(STATUS_IN_PROGRESS, downloadEventBundle);
                }

                return !isDownloadCancelled;
            }
        } catch (final IOException e) {
            // An IOException leaves the flag as it was, so only a task that was not cancelled
            // goes on to publish STATUS_ERROR.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        } finally {
            // Cleanup runs on every exit, including the return inside the try.
            performCleanup(fileOutputStream, bufferedOutputStream, randomAccessFile);
        }

        return false;
    }

    /**
     * Closes and disconnects all the streams and connections used during the file download.
     * @param fileOutputStream The file output stream to close.
     * @param bufferedOutputStream The buffered output stream to close.
     * @param randomAccessFile The file to close.
     */
    private void performCleanup(FileOutputStream fileOutputStream, BufferedOutputStream bufferedOutputStream, RandomAccessFile randomAccessFile) {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            } else {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.getFD().sync();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        try {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        // Disconnects the connection that was configured last, which may be a redirect or spare
        // connection.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Performs the necessary configurations on the HTTP url connection.
     * @param currentURL the url of the resource to be downloaded.
     * @throws IOException when a IO error occurs while configuring the connection
     */
    private void configureURLConnection(String currentURL) throws IOException{

        URL tempURL = null;

        // The temp name is guessed from the URL passed in, so a redirect or spare URL can map to a
        // different "<name>_tmp" file in downloadPath.
        String outputFileName = URLUtil.guessFileName(currentURL, null, null);

        try {
            tempURL = new URL(currentURL);
            urlConnection = (HttpURLConnection) tempURL.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            // Allows 20 seconds to connect and 15 minutes between reads.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(900000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("connection", "close");

            outputFile = new File(downloadPath, String.format("%s_tmp", outputFileName));

            // An existing temp file holds a partial download. The server is asked for the bytes
            // from its length onward, e.g. a 1000-byte file gives "bytes=1000-".
            if (outputFile.exists()) {
                urlConnection.setAllowUserInteraction(true);
                urlConnection.setRequestProperty("Range",
                        "bytes=" + outputFile.length() + "-");
            }

            urlConnection.connect();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);

            boolean spareUrlCall = tempURL != null &&
                    !Utils.isEmptyString(spareUrl) &&
                    !spareUrl.contains(tempURL.getHost());

            // The spare URL is tried only when "999" is among the spare codes and the check above
            // holds. Otherwise the original exception goes to the caller.
            if(AppParameters.SPARE_APPLIANCE_CODES.contains("999") && spareUrlCall){
                //The spare appliance has been requested, make a request to notify that the file was not found on appliance
                notifyDownloadSwitchedToSpare(fileUrl, "999");
                configureURLConnection(spareUrl);
            } else {
                throw e;
            }
        }
    }

    /**
     * This method is called when the download switches to use the spare resources, to notify the back office.
     * @param fileUrl The url of the file that is being downloaded.
     * @param errorCode The code identifying the error.
     */
    private void notifyDownloadSwitchedToSpare(String fileUrl, String errorCode) {
        Map<String, String> params = new HashMap<>();
        params.put("fileUrl", fileUrl);
        params.put("errorCode", errorCode);
        WebserviceProxy spareActivationSignalizationProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL)
                                                                                .withParameters(params)
                                                                                .build();
        spareActivationSignalizationProxy.callWebservice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running download threads when the service is destroyed.
        executorService.shutdownNow();
    }

    /**
     * A class to use for the client binding interface.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns an instance of the current service.
         */
        public DownloadService getService() {

            // Clients in the same process get the service itself and call executeCommand on it
            // directly.
            return DownloadService.this;
        }
    }
}
