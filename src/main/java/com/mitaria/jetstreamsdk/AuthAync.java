/*
 * Sends the configured key, secret and package name, with platform "android", as a form post to
 * the URL passed to execute, off the main thread, and parses the whole reply body as JSON. Back on
 * the main thread, a "Code" of "200" copies the source video to a new randomly named .mp4 file,
 * records it in the database under a time-based status code, and starts JetStreamService with the
 * copy and a fresh destination path. Any other code goes through Utils.getErrorMessage. A null
 * reply or any exception reports "409 : Other_Exception". Every failure goes to the static
 * JetStream.errorListener, which the JetStream constructor sets before execute runs.
 */
package com.mitaria.jetstreamsdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AuthAync extends AsyncTask<String, Void, JSONObject> {

	Config mConfig;
	Context mContext;
	String tempSourceVideoPath;
	/**
	 * Created on first use in onPostExecute. Because an AsyncTask runs only once, each task builds
	 * at most one service intent.
	 */
	Intent intent;

	public AuthAync(Context context, Config config, String sourceVideo) {
		mContext = context;
		mConfig = config;
		tempSourceVideoPath = sourceVideo;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Making HTTP request
		JSONObject responseJsonObject = null;
		try {

			String response = "";
			// defaultHttpClient
			HttpClient httpClient = new DefaultHttpClient();
			// params[0] must hold the auth URL. Calling execute with no argument throws here, the
			// catch leaves the result null, and onPostExecute then reports 409.
			HttpPost httpPost = new HttpPost(params[0]);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("key", mConfig.getKey()));
			nameValuePairs.add(new BasicNameValuePair("secret", mConfig
					.getSecret()));
			nameValuePairs.add(new BasicNameValuePair("package_name", mConfig
					.getPackage_name()));
			nameValuePairs.add(new BasicNameValuePair("platform", "android"));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			InputStream content = httpResponse.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					content));

			String line = "";
			// Lines are joined without their line breaks before the whole text is parsed as one
			// JSON object.
			while ((line = buffer.readLine()) != null) {
				response += line;
			}
			// Shutdown comes only after the body has been read, because the stream depends on the
			// open connection.
			httpClient.getConnectionManager().shutdown();
			responseJsonObject = new JSONObject(response);
		} catch (Exception e) {

			// The null result reaches onPostExecute, which reports "409 : Other_Exception".
			e.printStackTrace();
		}

		return responseJsonObject;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * Milliseconds since the epoch. The value becomes the status code that keys the database row
	 * and the service intent.
	 */
	private long getCurrentTime() {

		Calendar c = Calendar.getInstance();

		return c.getTimeInMillis();

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream. Errors are reported and
	 * false is returned, which ends the job.
	 */
	private boolean copyFile(String oldPath, String newPath) {
		File file = new File(oldPath);
		try (InputStream in = new FileInputStream(file);
				OutputStream out = new FileOutputStream(newPath)) {

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {

			JetStream.errorListener.onFailure("409 : Other_Exception", 0,
					Utils.ORIGINAL_SOURCE_VIDEO_PATH);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		super.onPostExecute(response);
		try {
			if (response != null) {

				// getString throws if "Code" is absent. The outer catch then reports 409.
				if (response.getString("Code").equals("200")) {
					// -----------------------------------------------------------------
					// Creating Source File Path
					File sourceVideoFile = new File(
							Utils.getMediaStorageDirectory() + File.separator
									+ Utils.getRandomString() + ".mp4");
					String mSourceVideoPath = sourceVideoFile.getPath();

					// The row is inserted only after a successful copy, so a stored "copy_sucess"
					// row always names a file that was written. On failure copyFile has already
					// reported, so returning here avoids a second callback.
					if (!copyFile(tempSourceVideoPath, mSourceVideoPath))
						return;

					// Stored in the shared Utils.statusCode. The same value goes into the row and
					// the intent, which lets retryUpload find this job later.
					Utils.statusCode = getCurrentTime();

					// insert in Db
					JetStream.dbHelper.insertVideoDetails(new VideoBean(
							Utils.statusCode, mSourceVideoPath,
							"copy_sucess", tempSourceVideoPath));

					// -----------------------------------------------------------------
					// Creating Destination File Path
					File destinationVideoFile = new File(
							Utils.getMediaStorageDirectory() + File.separator
									+ Utils.getRandomString() + ".mp4");
					// Only a path is built here. No destination file is created at this point.
					String mDestinationVideoPath = destinationVideoFile
							.getPath();

					if (intent == null)
						intent = new Intent(mContext, JetStreamService.class);

					intent.putExtra("sourcefilepath", mSourceVideoPath);
					intent.putExtra("destinationfilepath", mDestinationVideoPath);
					intent.putExtra("key", mConfig.getKey());
					intent.putExtra("secret", mConfig.getSecret());
					intent.putExtra("status_code", Utils.statusCode);
					intent.putExtra("compression_required",
							"compression_required_yes");
					intent.putExtra("package_name", mConfig.getPackage_name());

					mContext.startService(intent);

				} else {

					JetStream.errorListener.onFailure(
							Utils.getErrorMessage(response.getString("Code")),
							0, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
				}
			} else {

				JetStream.errorListener.onFailure("409 : Other_Exception", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			}

		} catch (Exception e) {
			JetStream.errorListener.onFailure("409 : Other_Exception", 0,
					Utils.ORIGINAL_SOURCE_VIDEO_PATH);
			e.printStackTrace();
		}
	}
}
