/*
 * Checks that Reset on one DBhelper empties the table for every later instance: two rows inserted
 * through separate helpers are gone afterwards, and a new insert into the emptied table can be
 * read back by its status id.
 */
package com.mitaria.jetstreamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBhelperTest {

	@Test
	public void resetDropsEveryStoredClip() {
		Context context = RuntimeEnvironment.getApplication();
		new DBhelper(context).insertVideoDetails(new VideoBean(1, "/a.mp4", "copy_sucess", "/x.mp4"));
		new DBhelper(context).insertVideoDetails(new VideoBean(2, "/b.mp4", "compression_sucess", "/y.mp4"));

		new DBhelper(context).Reset();

		DBhelper dbHelper = new DBhelper(context);
		assertNull(dbHelper.getSpecificVideo(1));
		assertNull(dbHelper.getSpecificVideo(2));
		// Shows that the table still works after Reset, not only that its rows were dropped.
		dbHelper.insertVideoDetails(new VideoBean(3, "/a.mp4", "copy_sucess", "/x.mp4"));
		assertEquals("/a.mp4", dbHelper.getSpecificVideo(3).getName());
	}
}
