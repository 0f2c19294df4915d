/*
 * Runs Runnables on the main thread through one Handler bound to the main Looper, so code on any
 * thread can post UI work, either immediately, delayed, or one animation frame later.
 */
package com.galvaza.lovelydate.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {

	/**
	 * The time interval between animation frames in milliseconds
	 * (1000 / 30ms = about 33fps).
	 */
	private static final long ANIMATION_DELAY_MILLIS = 30;

	/**
	 * Bound to Looper.getMainLooper() at class load, so it targets the main thread no matter which
	 * thread first loads this class.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void postDelayed(Runnable runnable, long millis) {
		sHandler.postDelayed(runnable, millis);
	}

	public static void post(Runnable runnable) {
		sHandler.post(runnable);
	}

	/**
	 * Posts an animation step to run after one frame delay.
	 */
	public static void postAnimation(Runnable runnable) {
		postDelayed(runnable, ANIMATION_DELAY_MILLIS);
	}
}
