/*
 * Static helpers that share no state except the external-storage cache path: screen width and
 * density, dp conversion, the first non-loopback IPv4 address, JPEG compression under a size
 * limit, and relative time labels.
 */
package com.lanvabex.demo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class G {
	/**
	 * Fixed when the class loads; initCacheDir creates its voice subfolder, and mkdirs simply
	 * returns false if the folder already exists.
	 */
	public static final String CACHE_SD_ROOT = Environment.getExternalStorageDirectory() + "/lanvabex/";

	public static void initCacheDir() {
		new File(CACHE_SD_ROOT + "voice/").mkdirs();
	}

	public static int sw(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float density(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
		// 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dip * density(context) + 0.5f);
	}

	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Falls back to the loopback address when no interface has a non-loopback IPv4 address or
		// listing the interfaces fails.
		return "127.0.0.1";
	}

	// JPEG of at most 32 KB: lowers the quality first, then halves the size.
	public static byte[] compressToByteArray(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		while (true) {
			out.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() <= 32 * 1024)
				return out.toByteArray();
			// Quality steps through 90, 70, 50 and 30. At 30 it stays there, and each further pass
			// halves width and height, never below 1 pixel, until the output fits in 32768 bytes.
			if (quality > 30)
				quality -= 20;
			else
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 2), Math.max(1, bmp.getHeight() / 2), true);
		}
	}

	/**
	 * Works on whole elapsed seconds: 90 s gives "1分钟前", 7200 s gives "2小时前", and 2 days gives
	 * "2天前". A time in the future gives a negative count and therefore "刚刚".
	 */
	public static String getTimeStr(long millis) {
		long s = (System.currentTimeMillis() - millis) / 1000;
		if (s < 60)
			return "刚刚";
		if (s < 3600)
			return s / 60 + "分钟前";
		if (s < 86400)
			return s / 3600 + "小时前";
		if (s < 86400 * 3)
			return s / 86400 + "天前";
		// From three days old on, shows the absolute date and minute in the device's default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
