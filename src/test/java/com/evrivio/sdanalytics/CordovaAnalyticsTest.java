package com.evrivio.sdanalytics;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.lobby.LobbyHarness;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {
	private static final String S = "CordovaAnalytics";

	/** The queued records of a type, waiting (up to 10 s) for at least that many: DeviceInfo comes from another thread. */
	private static List<JSONObject> records(String type, int atLeast) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AnalyticsDataStorage.RECORDS_FILE_NAME);
		List<JSONObject> found = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; found.size() < atLeast && System.currentTimeMillis() < end; Thread.sleep(20)) {
			found.clear();
			try {
				for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
					JSONObject record = new JSONObject(line);
					if (record.getString("type").equals(type)) found.add(record);
				}
			} catch (JSONException e) {
				found.clear(); // a line still being written
			}
		}
		return found;
	}

	private static void assertData(String type, String... keyValues) throws Exception {
		JSONObject data = records(type, 1).get(0).getJSONObject("data");
		assertEquals(keyValues.length / 2, data.length());
		for (int i = 0; i < keyValues.length; i += 2) assertEquals(keyValues[i + 1], data.getString(keyValues[i]));
	}

	private static LobbyHarness start() throws Exception {
		LobbyHarness app = new LobbyHarness();
		records("DeviceInfo", 1);
		return app;
	}

	private static String ok(LobbyHarness.Callback cb) throws Exception {
		PluginResult result = cb.await();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return result.getMessage();
	}

	private static JSONObject info(LobbyHarness app, String metaKeys) throws Exception {
		return new JSONObject(ok(app.exec(S, "getInfo", "[[" + metaKeys + "]]")));
	}

	@Test
	public void startKeepsOneDeviceIdAndQueuesDeviceInfoAndActiveOnceADay() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String udid = info(start(), "").getString("udid");
		File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lobbyuuid");
		byte[] id = Files.readAllBytes(internal.toPath());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(udid, String.format("%032x", new BigInteger(1, id)));
		assertArrayEquals(id, Base64.decode(prefs.getString("xd.lobby.uuid", null), Base64.DEFAULT));
		assertArrayEquals(id, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid").toPath()));
		assertEquals(udid, records("DeviceInfo", 1).get(0).getString("deviceId"));

		// Next start with only the external file left: the same id, written back; no second Active today
		internal.delete();
		prefs.edit().remove("xd.lobby.uuid").commit();
		LobbyHarness next = new LobbyHarness();
		assertEquals(udid, info(next, "").getString("udid"));
		assertArrayEquals(id, Files.readAllBytes(internal.toPath()));
		records("DeviceInfo", 2);
		assertEquals(1, records("Active", 1).size());

		// Resume on another day queues the next Active
		prefs.edit().putInt("xd.lobby.lastreport", -1).commit();
		next.plugin(S).onResume(false);
		assertEquals(2, records("Active", 2).size());
	}

	@Test
	public void getInfoGivesDeviceInfoAndAskedMetaData() throws Exception {
		JSONObject info = info(start(), "\"LobbyContentRealm\", \"NoSuchKey\"");
		assertEquals(32, info.getString("udid").length());
		assertEquals("lobby evrivio release android release", info.getString("channelName") + " " + info.getString("siteName")
				+ " " + info.getString("contentRealm") + " " + info.getString("os") + " " + info.getString("LobbyContentRealm"));
		assertFalse(info.has("NoSuchKey"));
	}

	@Test
	public void isPackageInstalledKnowsOwnPackageOnly() throws Exception {
		LobbyHarness app = start();
		assertEquals("1", ok(app.exec(S, "isPackageInstalled", "[\"com.evrivio.lobby\"]")));
		assertEquals("0", ok(app.exec(S, "isPackageInstalled", "[\"com.example.none\"]")));
	}

	@Test
	public void subAppStartQueuesAppStartWithItsId() throws Exception {
		ok(start().exec(S, "onSubAppStart", "[\"sub7\"]"));
		assertEquals("sub7", records("AppStart", 1).get(0).getString("subAppId"));
	}

	@Test
	public void loginQueuesLogonAndRejectsObjectWithoutAccountId() throws Exception {
		LobbyHarness app = start();
		ok(app.exec(S, "onLogin", "[{\"accountId\":\"acc1\"}]"));
		assertEquals("acc1", records("Logon", 1).get(0).getString("accountId"));
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), app.exec(S, "onLogin", "[{}]").results.get(0).getStatus());
	}

	@Test
	public void payAndConsumeQueueTheirRecords() throws Exception {
		LobbyHarness app = start();
		ok(app.exec(S, "onPay", "[\"order1\", 6.5, \"card\", \"gems\"]"));
		ok(app.exec(S, "onConsume", "[2, \"sword\"]"));
		assertData("Pay", "OrderID", "order1", "Currency", "6.5", "PayMethod", "card", "ItemName", "gems");
		assertData("Consume", "Price", "2.0", "ItemName", "sword");
	}

	@Test
	public void eventAndPublicEventQueueTheirData() throws Exception {
		LobbyHarness app = start();
		ok(app.exec(S, "onEvent", "[\"levelUp\", {\"level\":\"3\"}]"));
		ok(app.exec(S, "onPublicEvent", "[\"Tutorial\", {\"step\":\"2\"}]"));
		assertData("Event", "EventID", "levelUp", "level", "3");
		assertData("Tutorial", "step", "2");
	}
}
