/*
 * Drives the SDK past the licence check and through copy, compression and upload, with
 * JetStreamStubServer answering over HTTP on a free local port and storing uploads in a temporary
 * folder. That server never answers 200, so behindTheLicence calls AuthAync.onPostExecute directly
 * with a 200 answer. The retry tests instead add a DBhelper row and call JetStream.retryUpload.
 * Both listen overloads record into calls, so each test reads from that list which callbacks ran
 * and in what order.
 */
package com.mitaria.jetstreamsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.JetStreamStubServer;

/** Behind the licence: compress and upload, retry. */
@RunWith(RobolectricTestRunner.class)
public class JetStreamServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared by both listen overloads; JUnit makes a new instance for each test, so the list
	 * starts empty every time.
	 */
	private final List<String> calls = new ArrayList<>();
	private JSONObject config;
	private Context app;
	private File uploads;
	private HttpServer server;
	private String clip;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		config = new JSONObject().put("key", "k").put("secret", "s");
		AndroidHost.start();
		uploads = folder.newFolder("uploads");
		// Port 0 lets the system pick a free port, which the next line reads back, so repeated
		// runs do not clash over a fixed port.
		server = JetStreamStubServer.start(0, uploads);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Points the licence check and the upload at this server. The properties apply to the
		// whole JVM and outlive the test, so each setUp sets them again for the new port.
		System.setProperty("jetstream.auth_url", url + "/v1/validate.php");
		System.setProperty("jetstream.upload_url", url + "/api/v1/videoProcess.php");
		// A 1280x720, 30 fps clip with sound, over three of the service's limits.
		clip = folder.getRoot() + "/clip.mp4";
		// The last argument is the audio channel count. Each of the ten video frames gets 1470
		// silent samples, which is 1/30 s at 44100 Hz and so matches one frame at 30 fps.
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(clip, 1280, 720, 1);
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(30);
		recorder.setSampleRate(44100);
		recorder.start();
		for (int i = 0; i < 10; i++) {
			recorder.record(new Frame(1280, 720, Frame.DEPTH_UBYTE, 3));
			recorder.recordSamples(ShortBuffer.allocate(1470));
		}
		// close finishes writing the container, so the SDK and the grabber can read the clip back.
		recorder.close();
	}

	@After
	public void tearDown() {
		// Frees the port, since each test starts its own server.
		server.stop(0);
	}

	/**
	 * Failure callback: only the message is recorded, so tests can compare calls with lists of
	 * Utils constants.
	 */
	private void listen(String message, long statusId, String path) {
		calls.add(message);
	}

	/**
	 * Success callback: records "status contentId path", so split(" ") gives the status at 0, the
	 * content id at 1 and the caller's original path at 2. The content id names the stored upload,
	 * contentId + ".mp4".
	 */
	private void listen(String status, String txnId, String contentId, String path) {
		calls.add(status + " " + contentId + " " + path);
	}

	/** The app's call, which the licence stand-in refuses, then the test's own licence answer. */
	private void behindTheLicence(String source) throws Exception {
		// This first call stops at the licence refusal, so its failure message always comes first
		// in calls.
		new JetStream(app, clip, config, this::listen, this::listen);
		AndroidHost.finish();
		// Skips the network by handing onPostExecute a Code of 200. source is the path that gets
		// copied, so passing a file that does not exist drives the failed-copy case.
		new AuthAync(app, new Config("k", "s", app.getPackageName()), source)
				.onPostExecute(new JSONObject().put("Code", "200"));
	}

	@Test
	public void licenceAnswer200CopiesRecordsAndStartsTheService() throws Exception {
		behindTheLicence(clip);

		// The service has only been started, not run, because finish is not called again. Its
		// intent carries the copy, the status id and the credentials.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		String copy = intent.getStringExtra("sourcefilepath");
		assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), Files.readAllBytes(new File(copy).toPath()));
		VideoBean row = new DBhelper(app).getSpecificVideo(intent.getLongExtra("status_code", 0));
		assertEquals(Arrays.asList(copy, "copy_sucess", clip),
				Arrays.asList(row.getName(), row.getStatus(), row.getSourcevideopath()));
		// The 1280x720 clip from setUp is marked compression_required_yes.
		assertEquals(Arrays.asList(JetStreamService.class.getName(), "k", "s", "compression_required_yes", app.getPackageName()),
				Arrays.asList(intent.getComponent().getClassName(), intent.getStringExtra("key"),
						intent.getStringExtra("secret"), intent.getStringExtra("compression_required"),
						intent.getStringExtra("package_name")));
		// The output path is only checked to sit in the same folder as the copy, not for its name.
		assertEquals(new File(copy).getParent(), new File(intent.getStringExtra("destinationfilepath")).getParent());
	}

	@Test
	public void failedCopyEndsTheJobWithOne409() throws Exception {
		// gone.mp4 is never created, so the copy fails: calls gets the licence refusal and then
		// JETSTREAM_EXCEPTION_OTHER, and no service is started.
		behindTheLicence(folder.getRoot() + "/gone.mp4");

		assertEquals(Arrays.asList(Utils.JETSTREAM_EXCEPTION_LICENSE_EXPIRED, Utils.JETSTREAM_EXCEPTION_OTHER), calls);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void serviceCompressesUploadsAndForgetsTheClip() throws Exception {
		behindTheLicence(clip);
		// This second finish runs the service that the 200 answer started.
		AndroidHost.finish();

		assertEquals(2, calls.size());
		String[] success = calls.get(1).split(" ");
		assertEquals(Arrays.asList("In-Process", clip), Arrays.asList(success[0], success[2]));
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(uploads, success[1] + ".mp4"));
		grabber.start();
		// Scaling 1280x720 to width 720 gives 720 × 720 / 1280 = 405, and the expected height is
		// 406, the next even number.
		assertEquals(Arrays.asList(720, 406, avcodec.AV_CODEC_ID_H264),
				Arrays.asList(grabber.getImageWidth(), grabber.getImageHeight(), grabber.getVideoCodec()));
		grabber.release();
		// After a successful upload the media storage directory is empty, and the DBhelper row for
		// the job's status code is gone.
		assertEquals(0, new File(Utils.getMediaStorageDirectory()).list().length);
		assertNull(new DBhelper(app).getSpecificVideo(Utils.statusCode));
	}

	@Test
	public void retryUploadsAStoredCompressedClipAsItIs() throws Exception {
		// A row marked compression_sucess is uploaded without being compressed again, so the
		// stored bytes must arrive unchanged. The success callback reports the row's source path,
		// not the file's path.
		new DBhelper(app).insertVideoDetails(new VideoBean(7, clip, "compression_sucess", "/original.mp4"));
		byte[] stored = Files.readAllBytes(new File(clip).toPath());
		JetStream.retryUpload(app, 7, config, this::listen, this::listen);
		AndroidHost.finish();

		String[] success = calls.get(0).split(" ");
		assertEquals(Arrays.asList("In-Process", "/original.mp4"), Arrays.asList(success[0], success[2]));
		assertArrayEquals(stored, Files.readAllBytes(new File(uploads, success[1] + ".mp4").toPath()));
		assertNull(new DBhelper(app).getSpecificVideo(7));
	}

	@Test
	public void retryCompressesAStoredCopyKeepingItsRotation() throws Exception {
		new DBhelper(app).insertVideoDetails(new VideoBean(9, clip, "copy_sucess", "/original.mp4"));
		// Robolectric's retriever returns only metadata added this way, so the rotation the SDK
		// reads is this 270.
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");
		JetStream.retryUpload(app, 9, config, this::listen, this::listen);
		AndroidHost.finish();

		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(uploads, calls.get(0).split(" ")[1] + ".mp4"));
		grabber.start();
		// FFmpeg reads 270 degrees back as -90.
		assertEquals(Arrays.asList(720, 406, -90.0),
				Arrays.asList(grabber.getImageWidth(), grabber.getImageHeight(), grabber.getDisplayRotation()));
		grabber.release();
	}

	@Test
	public void failedUploadGives602() throws Exception {
		// A zero-byte file leaves the video part empty, so the server answers Failed. A
		// compression_sucess row skips compression, so the empty file goes straight to the upload.
		String empty = folder.newFile("empty.mp4").getPath();
		new DBhelper(app).insertVideoDetails(new VideoBean(8, empty, "compression_sucess", empty));
		JetStream.retryUpload(app, 8, config, this::listen, this::listen);
		AndroidHost.finish();

		// Only the upload failure is reported, because the retry path makes no licence call first.
		assertEquals(Arrays.asList(Utils.JETSTREAM_EXCEPTION_FILE_UPLOAD_FAILED), calls);
	}
}
