package cn.talsarel.neorecord.bitmap.util;

/**
 * The task base of the image loader and of the record list's row tasks: the contract of
 * android.os.AsyncTask, which it is.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
		android.os.AsyncTask<Params, Progress, Result> {
}
