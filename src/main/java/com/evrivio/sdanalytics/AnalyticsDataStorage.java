package com.evrivio.sdanalytics;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of analytics records, kept in order as JSON lines in the app's files folder.
 */
public class AnalyticsDataStorage {

	private static final String TAG = "AnalyticsDataStorage";

	static final String RECORDS_FILE_NAME = "analytics_records.jsonl";

	private String m_deviceId = "";
	private String m_accountId = "";
	private String m_channelName = "";
	private String m_siteName = "";
	private String m_subAppId = "";

	public synchronized void init(Context context, String deviceId, String accountId, String channelName, String siteName) {
		m_deviceId = deviceId;
		m_accountId = accountId;
		m_channelName = channelName;
		m_siteName = siteName;
	}

	public synchronized void setSubAppID(String subAppId) {
		m_subAppId = subAppId;
	}

	public synchronized void setAccountID(String accountId) {
		m_accountId = accountId;
	}

	public void QueueRecord(Context context, String type) {
		QueueRecord(context, type, new HashMap<String, String>());
	}

	public synchronized void QueueRecord(Context context, String type, Map<String, String> data) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", type);
			record.put("time", System.currentTimeMillis());
			record.put("deviceId", m_deviceId);
			record.put("channel", m_channelName);
			record.put("site", m_siteName);
			record.put("subAppId", m_subAppId);
			record.put("accountId", m_accountId);
			record.put("data", new JSONObject(data));

			FileOutputStream out = context.openFileOutput(RECORDS_FILE_NAME, Context.MODE_APPEND);
			try {
				out.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (JSONException | IOException e) {
			Log.e(TAG, "could not queue " + type + " record", e);
		}
	}
}
