/*
 * Drives DeviceRegistrar against the backend that HostTest starts, and records what a
 * StatusListener hears: a hideMessage call is logged as "started" and each showMessage text as it
 * arrives. Three tests start work with setPendingAction("none") and one through a backup restore.
 * Each test then polls the main looper until the expected messages, preference values, database
 * row, broadcast or backup flag appear. The last test checks telephony facts, network state and
 * wake-lock handling directly, through Robolectric shadows.
 */
package com.caldedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.caldedex.app.database.DatabaseManager;
import com.caldedex.app.database.DeviceDao;
import com.caldedex.app.managers.BackupHelper;
import com.caldedex.app.media.pro.callbacks.StatusListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceRegistrationTest extends HostTest {

	/**
	 * Messages are kept in arrival order. The tests search the list with indexOf and lastIndexOf,
	 * so repeated messages matter.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final StatusListener listener = new StatusListener() {
		@Override
		public void showMessage(String message) {
			heard.add(message);
		}

		@Override
		public void hideMessage() {
			heard.add("started");
		}
	};

	/**
	 * settle lets any pending background work finish first, so a listener added afterwards hears
	 * only the test's own run.
	 */
	private static DeviceRegistrar settledRegistrar() throws Exception {
		settle();
		return DeviceRegistrar.getInstance();
	}

	@Test
	public void registersInTwoStepsAndStoresTheIdentityInPreferencesAndTheDatabase() throws Exception {
		DeviceRegistrar registrar = settledRegistrar();
		// With the uuid cleared, the registrar has to derive it again, and the assertion below
		// expects it to equal computeDeviceUuid().
		registrar.deviceUuid = null;
		registrar.addListener(listener);

		registrar.setPendingAction("none");
		// The wait needs two "success" messages, one per step. lastIndexOf is greater than indexOf
		// only when "success" appears at least twice; for example, [started, success, success]
		// gives 2 > 1. The virtual number must also start with "79".
		waitFor(() -> heard.lastIndexOf("success") > heard.indexOf("success") && registrar.virtualPhoneNumber != null
				&& registrar.virtualPhoneNumber.startsWith("79"));

		assertTrue(heard.toString(), heard.contains("started") && !heard.contains("failed"));
		assertEquals(registrar.computeDeviceUuid(), registrar.deviceUuid);
		Context app = RuntimeEnvironment.getApplication();
		// The identity is expected in the private "DEVICE" preferences, under DEVICE_ID and
		// VIRTUAL_PHONE_NUMBER.
		assertEquals(registrar.deviceId, app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getString("DEVICE_ID", null));
		assertEquals(registrar.virtualPhoneNumber, app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getString("VIRTUAL_PHONE_NUMBER", null));
		DatabaseManager database = DatabaseManager.getInstance(app, null);
		// The database row is written in the background, so the test waits for it before reading
		// it.
		waitFor(() -> new DeviceDao(database.openReadable()).queryLatestDevice() != null);
		JSONObject row = new DeviceDao(database.openReadable()).queryLatestDevice();
		assertEquals(registrar.deviceUuid, row.getString("DeviceUUID"));
		// Storing the identity must also mark the backup data as changed, which shows through the
		// BackupManager shadow.
		waitFor(() -> shadowOf(new BackupManager(app)).isDataChanged());
	}

	@Test
	public void reportsFailedWhenTheBackendIsUnreachable() throws Exception {
		DeviceRegistrar registrar = settledRegistrar();
		registrar.addListener(listener);
		// With the backend stopped every request fails. That must reach the listener as "failed",
		// with no "success".
		backend.stop();

		registrar.setPendingAction("none");
		waitFor(() -> heard.contains("failed"));

		assertTrue(heard.toString(), heard.contains("started") && !heard.contains("success"));
	}

	@Test
	public void aBlockedDeviceIsBroadcastAndListenersAreNotTold() throws Exception {
		DeviceRegistrar registrar = settledRegistrar();
		// The uuid is set to its computed value first, so the backend can be told which device to
		// block before registration runs.
		registrar.deviceUuid = registrar.computeDeviceUuid();
		backend.blockDevice(registrar.deviceUuid);
		registrar.addListener(listener);

		registrar.setPendingAction("none");
		// A blocked device is reported through a DEVICE_STATUS broadcast with a "status" extra,
		// and not through the listener, which hears neither "success" nor "failed".
		waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty()
				&& "com.caldedex.app.media.action.DEVICE_STATUS".equals(lastBroadcast().getAction()));

		assertEquals("blocked", lastBroadcast().getStringExtra("status"));
		assertTrue(heard.toString(), heard.contains("started") && !heard.contains("success") && !heard.contains("failed"));
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// This throws on an empty list, which is why the wait above checks the list before calling
		// it.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void theBackupAgentRestoresTheIdentityAndRegistersIt() throws Exception {
		DeviceRegistrar registrar = settledRegistrar();
		BackupHelper agent = Robolectric.setupBackupAgent(BackupHelper.class);
		String uuid = "0f0e0d0c-0b0a-0908-0706-050403020100";
		// Shared-preferences XML restored as the DEVICE file: a fixed uuid, id 1001 and number
		// 7900001001.
		String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><map><string name=\"DEVICE_UUID\">" + uuid
				+ "</string><string name=\"DEVICE_ID\">1001</string><string name=\"VIRTUAL_PHONE_NUMBER\">7900001001</string></map>";
		Context app = RuntimeEnvironment.getApplication();
		// WAITING_TIME is set before the restore, and the restored MEDIA_PLAYER_SETTINGS data
		// holds only VOLUME. The value 30 asserted afterwards shows the existing key survives the
		// restore.
		app.getSharedPreferences("MEDIA_PLAYER_SETTINGS", Context.MODE_PRIVATE).edit().putInt("WAITING_TIME", 30).commit();
		registrar.addListener(listener);
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("app_prefs:DEVICE", xml.getBytes("UTF-8")))
				.addEntity(BackupDataEntity.create("app_prefs:MEDIA_PLAYER_SETTINGS", "<map><int name=\"VOLUME\" value=\"4\" /></map>".getBytes("UTF-8"))).build(),
				registrar.getAppVersionCode() - 1, null);
		waitFor(() -> heard.contains("success"));

		// The restored uuid replaces the registrar's own, and registration then succeeds with it.
		assertEquals(uuid, registrar.deviceUuid);
		assertNotNull(registrar.virtualPhoneNumber);
		assertEquals(30, app.getSharedPreferences("MEDIA_PLAYER_SETTINGS", Context.MODE_PRIVATE).getInt("WAITING_TIME", 0));
	}

	@Test
	public void deviceFactsNeedTheirPermissionAndASim() throws Exception {
		DeviceRegistrar registrar = settledRegistrar();
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setImei("356938035643809");
		shadowOf(telephony).setSimCountryIso("gh");
		// With READ_PHONE_STATE not granted, getImei returns "" even though the shadow has an
		// IMEI.
		assertEquals("", registrar.getImei());

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		// The SIM is now ready, but the permission is still missing, so the country code stays "".
		assertEquals("", registrar.getSimCountryIso());
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		assertEquals("356938035643809", registrar.getImei());
		// The shadow's "gh" comes back upper-cased.
		assertEquals("GH", registrar.getSimCountryIso());
		assertTrue(registrar.isNetworkAvailable());
		// A null active network info counts as no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(registrar.isNetworkAvailable());

		// After two acquireWakeLock calls, a single releaseWakeLock leaves the latest lock not
		// held.
		registrar.acquireWakeLock();
		registrar.acquireWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		registrar.releaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
