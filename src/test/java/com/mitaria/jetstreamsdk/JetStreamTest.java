/*
 * Feeds JetStream one bad input at a time and checks that each run reports only the first check it
 * fails, through the failure callback, before any licence request is made. It then checks both
 * ways the licence step can fail. send runs the whole job, including finish, so each call's
 * callbacks are in calls before the next call starts.
 */
package com.mitaria.jetstreamsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.JetStreamStubServer;

/** The checks on a clip and its config, then the licence server's answer. */
@RunWith(RobolectricTestRunner.class)
public class JetStreamTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<String> calls = new ArrayList<>();
	private Context app;
	private String clip;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AndroidHost.start();
		// A newly created file is empty, so clip exists, is small and has a .3gp name that the
		// format check accepts.
		clip = folder.newFile("clip.3gp").getPath();
	}

	private void send(String path, String config) throws Exception {
		new JetStream(app, path, new JSONObject(config),
				(status, txnId, contentId, original) -> calls.add("onSuccess " + status),
				(message, statusId, original) -> calls.add(message));
		AndroidHost.finish();
	}

	@Test
	public void checksReportTheFirstFailingOne() throws Exception {
		String big = folder.getRoot() + "/BIG.avi";
		// setLength makes a 1 GiB file without writing its bytes; the .avi name gets it past the
		// format check, so it fails only on size.
		try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
			sparse.setLength(1024L * 1024 * 1024);
		}
		// A key of one space counts as empty, and so does the missing key on the next line.
		send(clip, "{\"key\":\" \",\"secret\":\"s\"}");
		send(clip, "{\"secret\":\"s\"}");
		// clip.3gp.txt is judged by its last extension.
		send(clip + ".txt", "{\"key\":\"k\",\"secret\":\"s\"}");
		// The upper-case .MP4 passes the format check, so this file fails only because it does not
		// exist.
		send(folder.getRoot() + "/VID_0001.MP4", "{\"key\":\"k\",\"secret\":\"s\"}");
		send(big, "{\"key\":\"k\",\"secret\":\"s\"}");
		// Gives 100 blocks in total with none free or available, so only the free-space check
		// fails.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		send(clip, "{\"key\":\"k\",\"secret\":\"s\"}");
		// Restores the real free space before turning the network off, so that only the
		// connectivity check fails next.
		AndroidHost.start();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		send(clip, "{\"key\":\"k\",\"secret\":\"s\"}");

		assertEquals(Arrays.asList(Utils.JETSTREAM_EXCEPTION_EMPTY_PARAMETERS,
				Utils.JETSTREAM_EXCEPTION_EMPTY_PARAMETERS, Utils.JETSTREAM_EXCEPTION_VIDEO_FORMAT_INVALID,
				Utils.JETSTREAM_EXCEPTION_FILE_DOESNT_EXIST, Utils.JETSTREAM_EXCEPTION_FILE_SIZE_TOO_LARGE,
				Utils.JETSTREAM_EXCEPTION_INTERNAL_MEMORY_LOW,
				Utils.JETSTREAM_EXCEPTION_INTERNET_CONNECTION_FAILED), calls);
	}

	@Test
	public void licenceRefusalGivesItsMessageAndNoAnswerOne409() throws Exception {
		// The licence answer here is 201, never 200, so the first send ends with the licence
		// message.
		HttpServer server = JetStreamStubServer.start(0, folder.newFolder("uploads"));
		System.setProperty("jetstream.auth_url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/v1/validate.php");
		send(clip, "{\"key\":\"k\",\"secret\":\"s\"}");
		// With the server stopped the request gets no answer, which the SDK reports as
		// JETSTREAM_EXCEPTION_OTHER.
		server.stop(0);
		send(clip, "{\"key\":\"k\",\"secret\":\"s\"}");

		assertEquals(Arrays.asList(Utils.JETSTREAM_EXCEPTION_LICENSE_EXPIRED, Utils.JETSTREAM_EXCEPTION_OTHER),
				calls);
	}
}
