/*
 * Sets Robolectric up so the SDK's checks and background work can run in a plain JVM. start must
 * come before the SDK is called and finish after it, so that AsyncTask results and started
 * services have run before any assertion.
 */
package com.mitaria.jetstreamsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays Android's part around the SDK for the example and the tests.
 */
class AndroidHost {

	/**
	 * Registers the real disk's free space for the external storage, of which Robolectric reports
	 * none, and has AsyncTasks do their background work as soon as they are executed.
	 */
	static void start() {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// Counts the free space in ShadowStatFs blocks, capped at Integer.MAX_VALUE because
		// registerStats takes int counts. The same count is given as the total, free and available
		// blocks, so the disk looks entirely free.
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		// Runs each AsyncTask's background work on the calling thread, so it is done when execute
		// returns. onPostExecute still waits for the main looper, which finish idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Idles the main looper, so that AsyncTasks finish, then runs each service that the SDK started.
	 */
	static void finish() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Services are taken one at a time until none is left, so a service started while another
		// runs is also handled.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildIntentService(JetStreamService.class, intent).create().handleIntent();
	}
}
