/*
 * Sends debug and error messages to android.util.Log under one fixed tag, each gated by its own
 * public static flag; setDebugEnable changes only the debug one.
 */
package com.brabevia.xlgq.piano.utils;

import android.util.Log;

public class Logger {
	private static final String TAG = "InnoPlayPianoSdk";
	public static boolean d = true;
	public static boolean e = true;

	public static void setDebugEnable(boolean enable){
		d = enable;
	}
	public static void d() {
		if (d){
			Log.d(TAG, " at " + Thread.currentThread().getStackTrace()[3].toString());
		}
	}

	public static void d(String msgs) {
		if (d){
			Log.d(TAG, msgs);
		}
	}

	public static void e(String msg) {
		if (e){
			Log.e(TAG, msg);
		}
	}

	
}
