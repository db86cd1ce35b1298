package com.melvarex.viewer.core;

/**
 * The viewer's tasks use the platform AsyncTask API (THREAD_POOL_EXECUTOR, Status,
 * executeOnExecutor, publishProgress) under this name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
