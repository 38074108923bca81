/*
 * Keeps one row per upload job in JetStreamTable of JetStreamDB.db. A row holds the status id (the
 * job's timestamp key), the working-copy path as a unique name, a status string, and the caller's
 * original path. Rows are looked up, updated and deleted by status id. The mDb field is valid only
 * between an open() and the following close(). Reset reuses onUpgrade to empty the table.
 */
package com.mitaria.jetstreamsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps one SQLite table of video rows. Every public method opens the database itself and closes it
 * before returning.
 */
public class DBhelper {

	public static final String ID = "id";
	public static final String STATUS_ID = "status_id";
	public static final String VIDEO_NAME = "video_name";
	public static final String VIDEO_STATUS = "video_status";
	public static final String VIDEO_PATH_SOURCE = "video_path_source";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "JetStreamDB.db";
	private static final int DATABASE_VERSION = 1;

	private static final String JETSTREAM_TABLE = "JetStreamTable";
	/**
	 * video_name is unique but status_id is not. A later insert with an existing name therefore
	 * replaces the older row, while two rows may share a status id.
	 */
	private static final String CREATE_JETSTREAM_TABLE = "create table "
			+ JETSTREAM_TABLE + " (" + ID + " integer primary key autoincrement, "
			+ STATUS_ID + " long not null, " + VIDEO_NAME
			+ " text not null unique, " + VIDEO_STATUS 
			+ " text not null, " + VIDEO_PATH_SOURCE + " text not null " + ");";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_JETSTREAM_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards every stored job rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + JETSTREAM_TABLE);
			onCreate(db);
		}

	}

	public void Reset() {

		open();
		// onUpgrade ignores both version numbers, so passing the current version twice just drops
		// and recreates the table.
		mDbHelper.onUpgrade(this.mDb, DATABASE_VERSION, DATABASE_VERSION);
		close();
	}

	private final Context mCtx;

	public DBhelper(Context ctx) {
		this.mCtx = ctx;
		mDbHelper = new DatabaseHelper(mCtx);
	}

	/**
	 * Establish DB connection
	 */
	public DBhelper open() throws SQLException {
		// On the first call on a device this creates the database and runs onCreate.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close DB
	 */
	public void close() {
		// Closing the helper also closes mDb, so mDb must not be used again until open() is
		// called.
		mDbHelper.close();
	}

	/**
	 * Inserts the video row, replacing any conflicting one.
	 * 
	 * @param videoBean
	 * @return row id
	 */
	public long insertVideoDetails(VideoBean videoBean) {
		long insertValue = 0;

		open();
		ContentValues cv = new ContentValues();

		cv.put(STATUS_ID, videoBean.getStatusId());
		cv.put(VIDEO_NAME, videoBean.getName());
		cv.put(VIDEO_STATUS, videoBean.getStatus());
		cv.put(VIDEO_PATH_SOURCE, videoBean.getSourcevideopath());
		// insertWithOnConflict returns the new row id, or -1 if the insert fails.
		insertValue = mDb.insertWithOnConflict(JETSTREAM_TABLE, null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);

		close();
		return insertValue;
	}

	public void deleteVideoFromDb(VideoBean videoBean) {
		open();

		try {
			// The status id is passed as a bound string argument. Errors are only logged, and the
			// caller learns nothing about whether a row was removed.
			mDb.delete(JETSTREAM_TABLE, STATUS_ID + "= ?",
					new String[] { "" + videoBean.getStatusId() });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	public VideoBean getSpecificVideo(long statusId) {
		Cursor cursor;
		VideoBean videoBean = null;
		open();
		cursor = mDb.query(JETSTREAM_TABLE, new String[] { STATUS_ID,
				VIDEO_NAME, VIDEO_STATUS, VIDEO_PATH_SOURCE }, STATUS_ID + "='"
				+ statusId + "'", null, null, null, null);
		if (cursor.moveToFirst()) {
			// Each matching row overwrites videoBean, so the last row read wins. With no match the
			// method returns null.
			do {
				videoBean = new VideoBean(cursor.getLong(cursor
						.getColumnIndex(STATUS_ID)), cursor.getString(cursor
						.getColumnIndex(VIDEO_NAME)), cursor.getString(cursor
						.getColumnIndex(VIDEO_STATUS)), cursor.getString(cursor
						.getColumnIndex(VIDEO_PATH_SOURCE)));

			} while (cursor.moveToNext());
		}

		cursor.close();
		close();
		return videoBean;
	}

	public boolean updateVideoProgress(VideoBean videoBean) {
		int ret_val = 0;
		try {

			open();

			ContentValues cv = new ContentValues();

			cv.put(VIDEO_STATUS, videoBean.getStatus());
			cv.put(VIDEO_NAME, videoBean.getName());
			// Only the status and name change. The status id and source path keep their stored
			// values.
			ret_val = mDb.update(JETSTREAM_TABLE, cv, STATUS_ID + " = ?",
					new String[] { "" + videoBean.getStatusId() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		// True only if at least one row changed. A missing row and an exception both give false.
		return ret_val > 0;
	}

}
