/*
 * Checks that DeviceDao stores device rows and reads the latest one back as a JSON object, and
 * that it refuses empty values.
 */
package com.caldedex.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import com.caldedex.app.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceDaoTest extends HostTest {

	/**
	 * Opens the writable database of a helper on a test file at schema version 1.
	 */
	private static SQLiteDatabase open() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "dao-test.db", null, 1, null).getWritableDatabase();
	}

	@Test
	public void storesTheDeviceAndReadsTheLatestBack() throws Exception {
		DeviceDao dao = new DeviceDao(open());
		// An empty table gives null rather than an empty object.
		assertNull(dao.queryLatestDevice());

		assertTrue(dao.insertDevice("1001", "0f0e0d0c-0b0a-0908-0706-050403020100", "7900001001") > 0);
		assertTrue(dao.insertDevice("1002", "1f0e0d0c-0b0a-0908-0706-050403020100", "7900001002") > 0);

		// The second row is both the later insert and the larger ID, 1002, and it is the one
		// returned.
		JSONObject latest = dao.queryLatestDevice();
		assertEquals(1002, latest.getInt("DeviceID"));
		assertEquals("1f0e0d0c-0b0a-0908-0706-050403020100", latest.getString("DeviceUUID"));
		assertEquals("7900001002", latest.getString("VirtualPhoneNumber"));
	}

	@Test
	public void refusesEmptyValues() {
		assertEquals(-1L, (long) new DeviceDao(open()).insertDevice("", "u", "7"));
	}
}
