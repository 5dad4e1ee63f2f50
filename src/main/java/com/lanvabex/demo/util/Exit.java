/*
 * Raises an exit flag that clears itself one second later on the main thread, so isExit returns
 * true only within that second.
 */
package com.lanvabex.demo.util;

import android.os.Handler;
import android.os.Looper;

public class Exit {
	private boolean mExit;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean isExit() {
		return mExit;
	}

	public void doExitInOneSecond() {
		mExit = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mExit = false;
			}
		}, 1000);
	}
}
