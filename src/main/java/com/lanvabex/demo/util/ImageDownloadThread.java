/*
 * A worker thread that walks the URL array in order. It skips nulls and URLs whose file is already
 * in the image loader's disk cache, and streams each remaining URL into that cache through
 * BaseImageDownloader. Progress and the end signal go to the handler from setHandler. run sends to
 * that handler with no null check, so setHandler has to be called before start.
 */
package com.lanvabex.demo.util;

import android.content.Context;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads the pictures into the image loader's disk cache. Sends 10001 for progress (arg1 done,
 * arg2 total, obj the Double fraction of the current file) and 120012 once at the end.
 */
public class ImageDownloadThread extends Thread {
	private final String[] mUrls;
	private final Context mContext;
	private final int mPause;
	private Handler mHandler;

	public ImageDownloadThread(String[] urls, Context context) {
		this(urls, context, 0);
	}

	// pause: milliseconds to wait between two downloads
	public ImageDownloadThread(String[] urls, Context context, int pause) {
		mUrls = urls;
		mContext = context;
		mPause = pause;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void run() {
		DiskCache cache = ImageLoader.getInstance().getDiskCache();
		BaseImageDownloader downloader = new BaseImageDownloader(mContext);
		for (int i = 0; i < mUrls.length; i++) {
			// The index is captured for the progress message, so arg1 counts every earlier entry,
			// skipped ones included.
			final int done = i;
			String url = mUrls[i];
			if (url == null)
				continue;
			File file = cache.get(url);
			if (file != null && file.exists())
				continue;
			try {
				// The pause precedes only downloads at index 1 or later; a download at index 0
				// never waits.
				if (i > 0)
					Thread.sleep(mPause);
				InputStream in = downloader.getStream(url, null);
				try {
					cache.save(url, in, new IoUtils.CopyListener() {
						@Override
						public boolean onBytesCopied(int current, int total) {
							// Clamped at 1.0 so the reported fraction never goes above the whole
							// file.
							mHandler.obtainMessage(10001, done, mUrls.length, Math.min(1d, (double) current / total)).sendToTarget();
							return true;
						}
					});
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A failed download is only logged and the loop moves on, so the end message is
				// still sent.
				e.printStackTrace();
			}
		}
		// Sent once after the loop, however many files failed or were skipped.
		mHandler.sendEmptyMessage(120012);
	}
}
