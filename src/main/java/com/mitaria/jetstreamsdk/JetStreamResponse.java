package com.mitaria.jetstreamsdk;

public class JetStreamResponse {
	public interface SuccessListener {
		// Called when a response is received.
		public void onSuccess(String status,
				String txnId, String contentId,
				String sourceVideoFilePath);
	}

	/**
	 * Failures raised in this package pass 0 as statusCode and Utils.ORIGINAL_SOURCE_VIDEO_PATH as
	 * the path.
	 */
	public interface ErrorListener {
		// Callback method that an error has been occurred with the
		// provided error code and optional user-readable message.
		public void onFailure(String errorMessage, long statusCode,
				String videoFileSourcePath);
	}
}
