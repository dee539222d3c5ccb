package com.caldedex.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {

	@Test
	public void storesTheDeviceAndReadsTheLatestBack() throws Exception {
		DatabaseManager manager = DatabaseManager.getInstance(RuntimeEnvironment.getApplication(), null);
		SQLiteDatabase database = manager.openWritable();
		DeviceDao dao = new DeviceDao(database);
		assertNull(dao.queryLatestDevice());

		assertTrue(dao.insertDevice("1001", "0f0e0d0c-0b0a-0908-0706-050403020100", "7900001001") > 0);
		assertTrue(dao.insertDevice("1002", "1f0e0d0c-0b0a-0908-0706-050403020100", "7900001002") > 0);

		JSONObject latest = new DeviceDao(manager.openReadable()).queryLatestDevice();
		assertEquals(1002, latest.getInt("DeviceID"));
		assertEquals("1f0e0d0c-0b0a-0908-0706-050403020100", latest.getString("DeviceUUID"));
		assertEquals("7900001002", latest.getString("VirtualPhoneNumber"));
		manager.close();
	}

	@Test
	public void refusesEmptyValuesAndAMissingDatabase() {
		assertEquals(-1L, (long) new DeviceDao(null).insertDevice("1", "u", "7"));
		SQLiteDatabase database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication(), null).openWritable();
		assertEquals(-1L, (long) new DeviceDao(database).insertDevice("", "u", "7"));
		assertNull(new DeviceDao(null).queryLatestDevice());
	}
}
