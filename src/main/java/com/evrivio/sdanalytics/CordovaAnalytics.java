/*
 * Cordova plugin that gathers device identifiers and environment details at start-up and queues
 * analytics records into a storage object shared by every plugin instance, in response to calls
 * from the web layer. On start-up it builds the device-info map (telephony IDs, MAC, a persistent
 * 16-byte device ID, model, OS, WebView, locale) and adds signature hashes. It then initialises
 * storage with the device ID, channel and site, queues a DeviceInfo record on a background thread,
 * and queues an Active record. The persistent ID is kept in three places, and any copy that is
 * missing is filled in from the one that was used. execute dispatches JavaScript actions: six of
 * the eight first run the once-per-day Active check, then set the account or sub-app ID or queue
 * Consume, Pay, Event or custom-category records.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAnalytics extends CordovaPlugin {
	
	/**
	 * Static, so it is created once and shared by every instance of the plugin; pluginInitialize
	 * creates it only when it is still null.
	 */
	private static AnalyticsDataStorage s_dataStorage;
	
	private static final String TAG = "CordovaAnalytics";

	private static final String ID_FILE_NAME = ".sdadtracid";
	private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";

	private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
	private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
	
	private String m_android_package_name;
	private String m_channelName;
	private String m_siteName;
	private String m_contentRealm;
	private String m_device_uuid;
	private Map<String, String> m_deviceInfo;

	/**
	 * Accepts only an uppercase MAC of six colon-separated hex pairs, such as "A4:5E:60:01:02:03".
	 * getMac uppercases its input before matching.
	 */
	private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");

    @Override
    public void pluginInitialize() {
		super.pluginInitialize();
		
		// The application context is used rather than the activity, so records and storage are not
		// tied to the lifetime of one activity.
		final Context context = cordova.getActivity().getApplicationContext();
			
		if (s_dataStorage == null) {
			s_dataStorage = new AnalyticsDataStorage();
		}

		m_channelName = "";
		m_siteName = "";
		m_android_package_name = context.getPackageName();
		
        // If the manifest has no meta-data bundle, ai.metaData is null and the exception is
        // swallowed. Channel and site then stay at "", and m_contentRealm stays null.
        try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
			m_channelName = ai.metaData.getString("LobbyChannelName", "");
			m_siteName = ai.metaData.getString("LobbySiteName", "");
			m_contentRealm = ai.metaData.getString("LobbyContentRealm", "");
        } catch (Exception ex) {}

		// The device-info map must be built before storage init, because the uuid passed to init
		// comes from it.
		m_deviceInfo = getDeviceInfo(cordova);
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);

		m_device_uuid = m_deviceInfo.get("uuid");

		// Check signatures
		checkSignatures();
		
		// checkSignatures has already run, so the map queued below includes any sign, sign2 or
		// sign3 entries.
		s_dataStorage.init(cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);		
		
		// Queued on a separate thread. getAAID calls the Google Play services advertising-ID
		// client, which blocks and must not run on the main thread. The thread adds aaid keys to
		// the same m_deviceInfo map that getInfo reads.
		ReportDeviceInfo(context, m_deviceInfo);

		RecordActive();
	}

	/**
	 * Check signature changes. If changed, add sign or sign2, sign3 to info
	 */
	private void checkSignatures()
	{
		// Three signature sources are hashed with MD5 to lowercase hex. A source that fails or
		// returns nothing leaves its variable null and is skipped.
		Context context = this.cordova.getActivity().getApplicationContext();

		String signMd5 = null;
		String signMd5_gms = null;
		String signMd5_sign2 = null;
        
		// sign from ACRAApplication
        try {
            byte[] sign = ACRAApplication.getInfoStr();
            if (sign != null) {
                signMd5 = md5Hex(sign);
            }
        } catch (NoSuchAlgorithmException e) {
        }
        
		// sign from package manager
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signer certificate is hashed; any further signers are ignored.
            if(signatures.length > 0) {
				signMd5_gms = md5Hex(signatures[0].toByteArray());
			}
        }catch(Exception e){
        }

        // sign from signing info
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = packageInfo.signingInfo;
				Signature[] signatures = si.getApkContentsSigners();
				if(signatures.length > 0) {
					signMd5_sign2 = md5Hex(signatures[0].toByteArray());
				}
            } catch (Exception e) {
            }
        }
        
		if (signMd5 != null) 
			m_deviceInfo.put("sign", signMd5);
		
        // sign2 is recorded only when it differs from sign. For example, if sign is null and the
        // package-manager hash is "ab..", sign2 = "ab.." is added.
        if (signMd5_gms != null && !signMd5_gms.equals(signMd5)) {
			m_deviceInfo.put("sign2", signMd5_gms);
		}
        
		// sign3 is compared with sign2's source hash, not with sign. It is omitted when the
		// signing-info hash equals the package-manager hash, even if both differ from sign.
		if (signMd5_sign2 != null && !signMd5_sign2.equals(signMd5_gms)) {
			m_deviceInfo.put("sign3", signMd5_sign2);
		}
    }
	
	private void ReportDeviceInfo(final Context context, final Map<String, String> deviceInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getAAID(deviceInfo);
				s_dataStorage.QueueRecord(context, "DeviceInfo", deviceInfo);
			}
		}).start();
	}
	
	/**
	 * getInfo and isPackageInstalled answer without touching the daily Active check. Returning
	 * false for any other unknown name lets Cordova report the action as invalid.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)throws JSONException{
		if(action.equals("getInfo")){
			getInfo(args, callbackContext);
			return true;
		}
		else if(action.equals("isPackageInstalled")){
			isPackageInstalled(args, callbackContext);
			return true;
		}
		else{
			//Check if its needed to send an Active record.
			RecordActive();
			
			if(action.equals("onSubAppStart")){
				onSubAppStart(args, callbackContext);
				return true;
			}
			else if(action.equals("onLogin")){
				onLogin(args, callbackContext);
				return true;
			}			
			else if(action.equals("onPay")){
				onPay(args, callbackContext);
				return true;
			}	
			else if(action.equals("onConsume")){
				onConsume(args, callbackContext);
				return true;
			}	
			else if(action.equals("onEvent")){
				onEvent(args, callbackContext);
				return true;
			}
			else if(action.equals("onPublicEvent")){
				onPublicEvent(args, callbackContext);
				return true;
			}
		}
		return false;
	}
	
	private void getInfo(JSONArray args, CallbackContext callbackContext) throws  JSONException {
		JSONObject retObj = new JSONObject();
		for(Map.Entry<String, String> entry : m_deviceInfo.entrySet())
		{
			retObj.put(entry.getKey(), entry.getValue());
		}
		// These keys are written after the map is copied, so they replace any same-named entries
		// from m_deviceInfo.
		retObj.put("udid", m_device_uuid);
		retObj.put("channelName", m_channelName);
		retObj.put("siteName", m_siteName);
		retObj.put("contentRealm", m_contentRealm);
        retObj.put("os", "android");

        // Put user included metadata
        try{
            ApplicationInfo ai = cordova.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            // Each name in the first argument array is looked up in the manifest meta-data and
            // copied as a string, overriding earlier keys. A missing argument or null meta-data
            // throws, which is swallowed, and the call still succeeds with the base info.
            JSONArray userMeta = args.getJSONArray(0);
            for (int i = 0; i < userMeta.length(); i++) {
                String key = userMeta.getString(i);
                if (metaData.containsKey(key)) {
                    retObj.put(key, metaData.get(key).toString());
                }
            }
        }catch(Exception e){}

		callbackContext.success(retObj);
	}
	
	private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException{
		String subAppId = args.getString(0);
		// The sub-app ID is set before the AppStart record is queued, so the storage can attach it
		// to that record and later ones. It is also attached to crash reports as user data.
		s_dataStorage.setSubAppID(subAppId);
		
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(), "AppID", subAppId);
        
        callbackContext.success();
	}
	
	private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException{
		JSONObject config = args.getJSONObject(0);
		String accountId = config.getString("accountId");		
		// Stored before queuing Logon so the logon record carries the new account ID.
		s_dataStorage.setAccountID(accountId);
		
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");
        callbackContext.success();
	}
	
	private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException{
		Double price = args.getDouble(0);
		String itemName = args.getString(1);
		
		Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("ItemName", itemName);
        // Double.toString gives the stored text. For example 9.99 becomes "9.99" and a whole price
        // of 10 becomes "10.0".
        eventData.put("Price", price.toString());
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Consume", eventData);
		
		callbackContext.success();
	}
	
	private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException{
		String orderID = args.getString(0);
		Double currency = args.getDouble(1);
		String pay_method = args.getString(2);
		String itemID = args.getString(3);
		
		Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("PayMethod", pay_method);
        eventData.put("OrderID", orderID);
        // Despite the key name, this is the numeric amount from argument 1, stored via
        // Double.toString.
        eventData.put("Currency", currency.toString());
        eventData.put("ItemName", itemID);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Pay", eventData);
		
		callbackContext.success();
	}

	private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException{
		String eventId = args.getString(0);
		JSONObject eventData = args.getJSONObject(1);
		
		Map<String, String> eventDataMap = new HashMap<String, String>();
		// EventID is put first, so a key named "EventID" inside the event data replaces it.
		// getString turns numeric or boolean values into their string form.
		eventDataMap.put("EventID", eventId);
		Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = eventData.getString(key);
            eventDataMap.put(key, value);
        }
		
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Event", eventDataMap);
		callbackContext.success();
	}

    private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException{
    	String category = args.getString(0);
		JSONObject eventData = args.getJSONObject(1);
		
		Map<String, String> eventDataMap = new HashMap<String, String>();
		Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = eventData.getString(key);
            eventDataMap.put(key, value);
        }
		
		// The caller-supplied category is used directly as the record type, instead of a fixed
		// name like "Event".
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), category, eventDataMap);
		callbackContext.success();
    }
	
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Pausing and resuming both run the daily check, so an app left open past midnight reports
		// Active again on its next resume.
		RecordActive();
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		RecordActive();
	}
	
	private void RecordActive() {
		Context context = cordova.getActivity().getApplicationContext();
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of -1 never equals a day of year (1 to 366), so the first ever call always
		// queues Active.
		int lastReport = sharedPreference.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		
		if (lastReport != today) {
			s_dataStorage.QueueRecord(context, "Active");
			// apply() writes in the background. A second call on the same day sees the in-memory
			// value and does not queue a duplicate.
			sharedPreference.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, today).apply();
		}
	}
	
	private String getUniqueID(CordovaInterface cordova, Map<String, String> deviceInfo) {
        Context context = cordova.getActivity().getApplicationContext();

        String id = null;

        // Null when external storage is not mounted. The read and write helpers then treat the
        // external copy as absent.
        File externalFile = GetUUIDStorageFile();
		
		/*
		 * The ID is kept in three places: a private file (<files dir>/lobbyuuid),
		 * the default shared preferences, and a shared file on external storage
		 * (<Disk>/tencent/.sdadtracid). The first one found in that order is used,
		 * otherwise a new ID is generated.
		 */

        File internalFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME);
		
		byte []iid1 = tryReadIDFromFile(internalFile);
		byte []exid = tryReadIDFromFile(externalFile);
		// The key argument is passed, but the read helper always looks up PRIVATE_ID_PREF_KEY.
		byte [] iid2 = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);

        byte[] did = null;
		
		if(iid1 != null){
			did = iid1;
		}
		else if(iid2 != null) {
			did = iid2;
		}
		else if(exid != null){
			did = exid;
		}
		
		// Reached only when all three stores are empty or invalid. The new ID is then written to
		// all three below.
		if(did == null){
            did = GenerateDeviceID(context, deviceInfo);
		}

        // write back to all storages
        if(iid1 == null)
			tryWriteIDToFile(did, internalFile);
			
		if(iid2 == null)
			tryWriteIDToPref(context, did, PRIVATE_ID_PREF_KEY);

		if(exid == null)
			tryWriteIDToFile(did, externalFile);
		
        // 16 bytes become a 32-character lowercase hex string, which becomes the uuid entry and
        // the storage device ID.
        id = byte2Hex(did);

        return id;
    }
	
	private byte [] tryReadIDFromFile(File file) {
		byte bytes[] = null;
		 try {
			 // Reads at most 16 bytes in one read call. A shorter file, or a short read, makes len
			 // differ from 16, and the result is discarded.
			 if(file != null && file.exists() && file.canRead()) {
			     FileInputStream fin = new FileInputStream(file);
			     bytes = new byte[16];
			     int len = fin.read(bytes, 0, 16);
			     fin.close();

			     if (16 != len) {
			         bytes = null;
			     }
			 }
		 } catch (IOException e) {
			 bytes  = null;
		 }
		 
		 // An all-zero buffer is treated as no ID at all. This also covers a file whose 16 bytes
		 // are all zero.
		 if(Arrays.equals(bytes, new byte[16]))
			bytes = null;
		 
		return bytes;
	}
	
	private void tryWriteIDToFile(byte[] did, File file) {
		if (file == null)
            return;

		try {
			String path = file.getParent();
			File dirFile = new File(path);
			if(!dirFile.exists()) {
				dirFile.mkdirs();
			}
            // createNewFile returns false when the file already exists, so an existing file is
            // never overwritten here.
            if(dirFile.exists() && file.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(did);
				fos.close();
            }
		} catch (IOException e) {
			return;
		}
	}
	
	private byte []tryReadIDFromPref(Context context, String key) {
        byte[] did = null;

        try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String didStr = prefs.getString(PRIVATE_ID_PREF_KEY, null);
            if (didStr == null)
                return did;
			
            // Stored as Base64 text by tryWriteIDToPref. Text that fails to decode throws and is
            // swallowed, and a decoded length other than 16 is rejected.
            did = Base64.decode(didStr, Base64.DEFAULT);
            if (did.length != 16) {
                did = null;
            }
		} catch (Exception e) {
		}

        return did;
	}
	
	private void tryWriteIDToPref(Context context, byte []did, String key) {
		try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, Base64.encodeToString(did, Base64.DEFAULT));
                // commit() writes synchronously, so the ID is on disk before start-up continues.
                editor.commit();
            }
		} catch (Exception e) {
		}
	}

	private String byte2Hex(byte[] bytes) {
		String hex = "";
        int len = bytes.length;
		for (int i = 0; i < len; i++) 
		{
			// Adding 0x100 forces three hex digits, and dropping the first keeps two with a
			// leading zero. For example, byte -1 gives 0x1ff, so "1ff" becomes "ff", and byte 5
			// gives "105", which becomes "05".
			String s = Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1);
			hex += s;
		}

		return hex;
	}
	
	private File GetUUIDStorageFile()  {		
		File file = null;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// A shared path on external storage, so the ID outlives the app's private data. It can
			// be read back after a reinstall when the private copies are gone.
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent" + File.separator + ID_FILE_NAME;
			file = new File(filePath);
		}
	
		return file;
	}

	private String md5Hex(byte[] input) throws NoSuchAlgorithmException {
		byte[] md5Digest = MessageDigest.getInstance("MD5").digest(input);
		return byte2Hex(md5Digest);
	}

	/**
	 * Returns the 16-byte MD5 of the UTF-8 string, or null if hashing fails. dupCount does not
	 * affect the result.
	 */
	private byte[] hashString(String deviceKey, int dupCount) {
        byte[] hashResult = null;

        try {
            hashResult = MessageDigest.getInstance("MD5").digest(deviceKey.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }

        return hashResult;
	}
	
	private byte[] GenerateDeviceID(Context context, Map<String, String> deviceInfo) {
        // Derive the ID from the MD5 of the MAC address when one is known
        byte[] deriveBytes = null;

		String mac = deviceInfo.containsKey("mac") ? deviceInfo.get("mac") : null;
		if (mac != null) {
			// MD5 yields 16 bytes, the same length as stored IDs. The same MAC therefore always
			// regenerates the same device ID after storage is cleared.
			deriveBytes = hashString(mac, 3);
		}

        // Otherwise fall back to a random ID
        if (deriveBytes == null) {
            // Used when no valid MAC is known or hashing failed. The result is 16 random bytes, so
            // the ID changes if all three stores are lost.
            deriveBytes = GenerateRandomID(context);
        }

        return deriveBytes;
	}

	private byte[] GenerateRandomID(Context context) {
		SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[16];
        random.nextBytes(randomBytes);
		
        return randomBytes;
    }
	
	private Map<String, String> getDeviceInfo(CordovaInterface cordova) {
		Map<String, String> deviceInfo = new HashMap<String, String> ();
		
		GetIMEI(deviceInfo);
		
		// The MAC must be in the map before getUniqueID runs, because GenerateDeviceID reads it
		// from there.
		String mac = getMac(cordova.getActivity().getApplicationContext());
		if (mac != null)
			deviceInfo.put("mac", mac);

		deviceInfo.put("uuid", getUniqueID(cordova, deviceInfo));
		getDeviceModelInfo(deviceInfo);
		getDeviceOSInfo(deviceInfo);
		getSoftwareEnv(deviceInfo);
        getUserPref(deviceInfo);
		
		return deviceInfo;
	}
	
	private void getDeviceModelInfo(Map<String, String> deviceInfo) {
	    if (!Build.MANUFACTURER.isEmpty()) {
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
        }
        
        if (!Build.MODEL.isEmpty()) {
            deviceInfo.put("model", Build.MODEL);
        }

        String serial = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 (O) the serial requires the phone-state permission. Without it the
            // serial is skipped, and if the call still throws SecurityException the serial stays
            // null.
            if ( this.hasPermission("android.permission.READ_PHONE_STATE")) {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException e) {
                }
            }
        }
        else
            serial = Build.SERIAL;
        // Build.UNKNOWN is the placeholder for an unavailable serial, so it is not recorded.
        if (serial != null && !serial.equals(Build.UNKNOWN)) {
	        deviceInfo.put("hw_serial", serial);
        }

        int w, h;
        Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        w = size.x;
        h = size.y;
        deviceInfo.put("displayWidth", Integer.toString(w));
        deviceInfo.put("displayHeight", Integer.toString(h));
	}
	
	private void getDeviceOSInfo(Map<String, String> deviceInfo) {
        deviceInfo.put("os_release", Build.VERSION.RELEASE);
        deviceInfo.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
	}
	
	private void getSoftwareEnv(Map<String, String> deviceInfo) {
        PackageInfo webview = null;
        try {
            // API 26+ has a public call; 21 to 25 reach the hidden WebViewFactory by reflection;
            // older devices look up one fixed package name. Any failure leaves webview null and
            // omits WebviewVer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webview = WebView.getCurrentWebViewPackage();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class webviewFactory = Class.forName("android.webkit.WebViewFactory");
                Method  method  = webviewFactory.getMethod("getLoadedPackageInfo");
                webview         = (PackageInfo) method.invoke(null);
            } else {
                webview = cordova.getActivity().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            }
        } catch (Exception e) {
        }

        if (webview != null) {
            deviceInfo.put("WebviewVer", webview.versionName);
        }

        String installer = getInstallerPackageName();
        if (installer != null) {
            deviceInfo.put("installFrom", installer);
        }
	}
	
	private void GetIMEI(Map<String, String> deviceInfo) {
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		String imei = null, imsi = null, tmp = null;
		
		try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                tmp = tm.getDeviceId();
            } else {
                tmp = tm.getImei();

                if (tmp == null) {
                    tmp = tm.getMeid();
                    // A MEID of fifteen zeros is treated as no MEID, so imei stays absent.
                    if ("000000000000000".equals(tmp))
                        tmp = null;
                }
            }

            imei = tmp;
		} catch (SecurityException ex) {
		}
		
		try {
            imsi = tm.getSubscriberId();
		} catch (SecurityException ex) {
		}

		String simSN = null;
		try {
            simSN = tm.getSimSerialNumber();
		} catch (SecurityException ex) {
		}

		String android_id = null;
		try {
			android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
		}
		
		String MCC = null, MNC = null;
		try {
			String plmn = null;
			// The SIM operator is preferred when the SIM is ready; otherwise the registered
			// network operator is used.
			if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
				plmn = tm.getSimOperator();
			}

			if (plmn == null) {
				plmn = tm.getNetworkOperator();
			}

			// The first three digits are the MCC and the rest the MNC. For example "31026" splits
			// into "310" and "26". Strings of three characters or fewer set neither.
			if (plmn != null && plmn.length() > 3) {
				MCC = plmn.substring(0, 3);
				MNC = plmn.substring(3);
			}
		} catch (Exception ex) {
		}

        // On API 30 (R) and later each modem slot is tried in order, and the first non-empty
        // country code wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int count = tm.getActiveModemCount();

            for (int i = 0; i < count; ++i) {
                String tlc = tm.getNetworkCountryIso(i);

                if (tlc != null && !tlc.isEmpty()) {
                    deviceInfo.put("CarrierCountryCode", tlc.toUpperCase());
                    break;
                }
            }
        }
        else {
            String tlc = tm.getNetworkCountryIso();

            if (tlc != null && !tlc.isEmpty()) {
                deviceInfo.put("CarrierCountryCode", tlc.toUpperCase());
            }
        }

        String tlc = tm.getSimCountryIso();

        if (tlc != null && !tlc.isEmpty()) {
            deviceInfo.put("SimCountryCode", tlc.toUpperCase());
        }

		// Each identifier is added only when readable. A missing permission leaves it null, and
		// its key is absent rather than empty.
		if (imei != null)
			deviceInfo.put("imei", imei);
		
		if (imsi != null)
			deviceInfo.put("imsi", imsi);
		
		if (simSN != null)
			deviceInfo.put("sim_sn", simSN);
		
		if (android_id != null)
			deviceInfo.put("android_id", android_id);
	
		if (MCC != null) {
			deviceInfo.put("MCC", MCC);
			deviceInfo.put("MNC", MNC);
		}
	}

    private void getUserPref(Map<String, String> deviceInfo) {
        Locale pref = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 (N) and later, the first locale in the user's ordered list is taken as the
            // preference.
            pref = cordova.getContext().getResources().getConfiguration().getLocales().get(0);
        }
        else {
            pref = cordova.getContext().getResources().getConfiguration().locale;
        }

        String tlc = pref.getCountry();

        // Only two-letter region codes are kept. A language-only locale has an empty country and
        // adds nothing.
        if (tlc.length() == 2) {
            deviceInfo.put("countryCode", tlc.toUpperCase());
        }
    }
	
	String getMac(Context context) {
		String macStr = null;
		
		// Read the hardware address of the wlan0 interface
		String wlanMac = null; 
		try {
			Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces();
			while(enumIf.hasMoreElements()){
				NetworkInterface iface = enumIf.nextElement();
				String ifName = iface.getName();
				// Only the interface named wlan0 is checked. Each byte is formatted as two
				// uppercase hex digits followed by a colon, and the trailing colon is removed.
				if (ifName.equalsIgnoreCase("wlan0")) {
					byte[] macData = null;
					try {
						macData = iface.getHardwareAddress();
					} catch (SocketException e) {
						macData = null;
					}

					if (macData != null && macData.length != 0) {
						StringBuilder buf = new StringBuilder();
						for (byte aMac : macData) {
							buf.append(String.format("%02X:", aMac));
						}
						if (buf.length() > 0) {
							buf.deleteCharAt(buf.length() - 1);
						}
						wlanMac = buf.toString();
						break;
					}				
				}
			}      
		} catch (Exception ex) {
		} 

		macStr = wlanMac;
		
		/**
		 * Fall back to the WifiManager connection info, which needs the
		 * ACCESS_WIFI_STATE permission
		 */
		try {
			// Tried only when the interface scan found nothing, Wi-Fi is on, and the permission is
			// granted.
			if (macStr == null && this.hasPermission("android.permission.ACCESS_WIFI_STATE")) { 
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wm.isWifiEnabled()) {
					WifiInfo info = wm.getConnectionInfo();
					if (info != null) {
						String mac = info.getMacAddress();
						if (mac != null) {
							macStr = mac;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		
		// 格式化mac地址
		if (macStr != null) {
			macStr = macStr.toUpperCase();
			// All zeros and the 02:00:00 prefix are rejected; recent Android versions return
			// 02:00:00:00:00:00 in place of the real address. A value that fails the pattern also
			// becomes null.
			if (!(macStr.equals("00:00:00:00:00:00") || macStr.startsWith("02:00:00:"))
				&& macPattern.matcher(macStr).matches()) {
				return macStr;
			}
			else {
				return null;
			}
		}

		// Reached only when macStr is null, so this returns null.
		return macStr;
	}

    private void getAAID(Map<String, String> deviceInfo) {
        try {
            // Reflection lets the plugin run without Play services. A missing class or any failed
            // call is caught and logged, and no aaid keys are added.
            Class idClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = idClient.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getInfo.invoke(null, cordova.getActivity().getApplicationContext());
            Method getId = adInfo.getClass().getMethod("getId");
            Method getLimited = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            String aaid = (String)getId.invoke(adInfo);
            Boolean flag = (Boolean)getLimited.invoke(adInfo);

            if (aaid != null && aaid.length() > 0) {
                deviceInfo.put("aaid", aaid);
                // aaidLimited is "1" when the user limited ad tracking, otherwise "0". It is
                // written only when an ID was returned.
                deviceInfo.put("aaidLimited", flag ? "1":"0");
            }
        } catch (Exception e) {
            Log.d(TAG, "google env not present,no aaid collected");
        }
    }

	boolean hasPermission(String permission)
	{
		// Checks the permission as granted to this app's package, which works the same for
		// install-time and runtime permissions.
		if (cordova.getActivity().getApplicationContext().getPackageManager().checkPermission(permission, m_android_package_name) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}

	void isPackageInstalled(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String bundleID = args.getString(0);
		PackageInfo packageInfo = null;
		boolean ret = false;
		try{
			// getPackageInfo throws when the package is not installed. That is caught, so ret
			// stays false and the callback receives 0 instead of 1.
			packageInfo = cordova.getContext().getPackageManager().getPackageInfo(bundleID, 0);
			if (packageInfo != null) {
				ret = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		callbackContext.success(ret ? 1 : 0);
	}

    private String getInstallerPackageName()
    {
        String package_name = null;

        try {
            package_name = cordova.getContext().getPackageManager().getInstallerPackageName(cordova.getContext().getPackageName());
        } catch (Exception e) {
        }

        // An empty installer name, like null, is turned into null, so installFrom is left out
        // rather than stored as "".
        return (package_name == null || package_name.isEmpty()) ? null : package_name;
    }
}
