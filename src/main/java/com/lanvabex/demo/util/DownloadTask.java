/*
 * Behaves like ImageDownloadThread built with no pause between downloads.
 */
package com.lanvabex.demo.util;

import android.content.Context;

public class DownloadTask extends ImageDownloadThread {
	public DownloadTask(String[] urls, Context context) {
		super(urls, context);
	}
}
