/*
 * Public entry point. The constructor stores the context, both listeners and a new DBhelper in
 * static fields, records the caller's path in Utils.ORIGINAL_SOURCE_VIDEO_PATH, and then runs
 * validation. If every check passes, it starts AuthAync, which later reads those same statics.
 * retryUpload fills the same statics, loads a saved job by status code, and starts
 * JetStreamService directly without authenticating again. Because the state is static, each new
 * JetStream or retryUpload replaces the listener and path that any job still in flight reports
 * through.
 */
package com.mitaria.jetstreamsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class JetStream {

	static Context mContext;
	static JetStreamResponse.SuccessListener successlistener;
	static JetStreamResponse.ErrorListener errorListener;
	/**
	 * Set by checkValidFile to the source size in megabytes with three decimals.
	 */
	static String fileSizeInMBStr = "";
	static DBhelper dbHelper;

	public JetStream(Context context, String sourceVideoFilePath,
			JSONObject configJsonObject,
			JetStreamResponse.SuccessListener successListener,
			JetStreamResponse.ErrorListener errorListener) {
		mContext = context;
		successlistener = successListener;
		JetStream.errorListener = errorListener;
		dbHelper = new DBhelper(mContext);
		Utils.ORIGINAL_SOURCE_VIDEO_PATH = sourceVideoFilePath;
		// Validation runs inside the constructor, so errorListener must be non-null before it
		// starts. It may be called before the constructor returns.
		compressVideoFile(context, sourceVideoFilePath, configJsonObject);
	}

	/**
	 * Resumes the row stored under statusCode. "copy_sucess" compresses again into a new
	 * destination. "compression_sucess" skips compression and passes the stored file as both
	 * source and destination. Any other status, or no row, does nothing and calls no listener. A
	 * failure before the service starts, such as a config without key or secret, reports 409.
	 */
	public static void retryUpload(Context mContext, long statusCode,
			JSONObject configJsonObject,
			JetStreamResponse.SuccessListener successListener,
			JetStreamResponse.ErrorListener errorListener) {
		try {
			String sourceFilePath;
			String destinationVideoPath;
			Intent intent;
			JetStream.mContext = mContext;
			successlistener = successListener;
			JetStream.errorListener = errorListener;
			dbHelper = new DBhelper(mContext);
			VideoBean videoBean = dbHelper.getSpecificVideo(statusCode);
			if(videoBean != null)
			{
				
				// Later failure callbacks then name the stored job's original file rather than an
				// earlier caller's path.
				Utils.ORIGINAL_SOURCE_VIDEO_PATH = videoBean.getSourcevideopath();
				
				if (videoBean.getStatus().equals("copy_sucess")) {
					// The row's name column holds the working copy made by AuthAync, not the
					// caller's original file.
					sourceFilePath = videoBean.getName();
					// -----------------------------------------------------------------
					// Creating Destination File Path
					File destinationVideoFile = new File(
							Utils.getMediaStorageDirectory() + File.separator
									+ Utils.getRandomString() + ".mp4");
					destinationVideoPath = destinationVideoFile.getPath();
					
					intent = new Intent(mContext, JetStreamService.class);

					intent.putExtra("sourcefilepath", sourceFilePath);
					intent.putExtra("destinationfilepath", destinationVideoPath);
					intent.putExtra("key", configJsonObject.getString("key"));
					intent.putExtra("secret",
							configJsonObject.getString("secret"));
					intent.putExtra("status_code", videoBean.getStatusId());
					intent.putExtra("compression_required",
							"compression_required_yes");
					intent.putExtra("package_name", mContext.getPackageName());

					mContext.startService(intent);
					
				} else if (videoBean.getStatus().equals("compression_sucess")) {
					sourceFilePath = videoBean.getName();
					intent = new Intent(mContext, JetStreamService.class);

					intent.putExtra("sourcefilepath", sourceFilePath);
					intent.putExtra("destinationfilepath", sourceFilePath);
					intent.putExtra("key", configJsonObject.getString("key"));
					intent.putExtra("secret",
							configJsonObject.getString("secret"));
					intent.putExtra("status_code", videoBean.getStatusId());
					intent.putExtra("compression_required",
							"compression_required_no");
					intent.putExtra("package_name", mContext.getPackageName());

					mContext.startService(intent);
				}
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_OTHER, 0,
					Utils.ORIGINAL_SOURCE_VIDEO_PATH);
		}
	}

	private boolean checkAvailableInternalMemory() {

		// Free space is measured on the external storage directory.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Both values are widened before multiplying. For example, 4096-byte blocks × 1,000,000
		// blocks = 4,096,000,000, which exceeds the int range.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		// Integer division truncates to whole megabytes: 1,572,864 bytes gives 1.
		long megAvailable = bytesAvailable / 1048576;

		double fileSizeInMB = new File(Utils.ORIGINAL_SOURCE_VIDEO_PATH)
				.length() / 1024.0 / 1024.0;

		// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35.
		fileSizeInMB = Math.round(100.0 * fileSizeInMB) / 100.0;

		// The comparison is strict: 100 MB free against a 100.00 MB file fails.
		if (megAvailable > fileSizeInMB)
			return true;
		else
			return false;

	}

	private void compressVideoFile(Context context, String sourceVideoFilePath,
			JSONObject configJsonObject) {

		// Checks run in order and only the first failing one is reported. A missing "key" or
		// "secret" counts as empty.
		try {
			// Checking for empty paramaters
			if (configJsonObject.optString("key").trim().equals("")
					|| configJsonObject.optString("secret").trim().equals("")
					|| sourceVideoFilePath.trim().length() == 0) {

				JetStream.errorListener.onFailure(
						"410 : Empty_Paramaters", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			}

			// Checking for video format
			else if (!sourceVideoFilePath.toLowerCase().endsWith(".mp4")
					&& !sourceVideoFilePath.toLowerCase().endsWith(".avi")
					&& !sourceVideoFilePath.toLowerCase().endsWith(".3gp")) {

				// The clip is judged by its ending, in any case.
				JetStream.errorListener.onFailure(
						"406 : Invalid_Video_Format", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			}

			// Checking whether path is valid or not
			else if (!new File(sourceVideoFilePath).exists()) {

				JetStream.errorListener.onFailure(
						"413 : File Doesn't Exist", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			}

			// Checking whether file size is valid or not
			else if (!checkValidFile(sourceVideoFilePath)) {

				JetStream.errorListener.onFailure(
						"411 : File_Size_Too_Large", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			} else if (!checkAvailableInternalMemory()) {

				JetStream.errorListener.onFailure(
						"414 : Internal Low Memory", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			}

			// Checking internet connectivity
			else if (!Connectivity.isConnected(context)) {

				JetStream.errorListener.onFailure(
						"408 : Check_Internet_Connection", 0,
						Utils.ORIGINAL_SOURCE_VIDEO_PATH);

			} else {
				AuthAync authAync = new AuthAync(context, new Config(
						configJsonObject.getString("key"),
						configJsonObject.getString("secret"), context
								.getPackageName()), sourceVideoFilePath);
				// The URL can be overridden by the "jetstream.auth_url" system property; otherwise
				// Utils.AUTH_URL is used. getString is safe here because the first check already
				// rejected a missing key or secret.
				authAync.execute(System.getProperty("jetstream.auth_url", Utils.AUTH_URL));
			}

		} catch (Exception e) {
			// Exceptions here, such as a null configJsonObject, are only logged, and no listener
			// is called.
			e.printStackTrace();
		}

	}

	private boolean checkValidFile(String selectedVideoPath) {

		File fileToUpload = new File(selectedVideoPath);
		// Files of 1024 MB or more are rejected: 1,073,741,824 bytes gives exactly 1024.0, so the
		// method returns false.
		double fileSizeInMB = fileToUpload.length() / 1024.0 / 1024.0;
		// The pattern has no required integer digit, so 0.5 is formatted as ".500".
		DecimalFormat df = new DecimalFormat("##.000");
		fileSizeInMBStr = df.format(fileSizeInMB);
		if (fileSizeInMB >= 1024)
			return false;
		else
			return true;
	}

}
