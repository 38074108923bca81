/*
 * Holds one stored clip as four values that the constructor sets once and the getters only read
 * back. The tests insert it with statuses such as copy_sucess and compression_sucess, and get it
 * back by status id.
 */
package com.mitaria.jetstreamsdk;

/**
 * One row of DBhelper's table: the status id, the stored file, its status and the caller's
 * original path.
 */
public class VideoBean {

	private long statusId;
	private String name;
	private String status;
	private String sourcevideopath;

	public VideoBean(long statusId, String name, String status,
			String sourcevideopath) {
		this.statusId = statusId;
		this.name = name;
		this.status = status;
		this.sourcevideopath = sourcevideopath;
	}

	public long getStatusId() {
		return statusId;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getSourcevideopath() {
		return sourcevideopath;
	}
}
