package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.hquic.HQUICManager;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin 
{
	static final String PROTOCOL_PREFIX = "http://resproxy.localhost/";
	static final String TAG = "ResProxy";
	
	@Override
	public void pluginInitialize() 
	{
		super.pluginInitialize();
		
		m_urlReferer = getPackageChannelName();
		
		// Once s_instance is set, shouldInterceptRequest stops answering 500 and starts serving
		// prefixed requests through this plugin.
		s_instance = this;
		// hQuic is tried first and falls back to installing the GMS Cronet provider if it fails.
		// Success on either path only sets m_cronetInitialized; the engine itself is built lazily
		// in DownloadURL.
		initHQuic();
	}	
		
	private void initCronet()
	{
		CronetProviderInstaller.installProvider(cordova.getContext()).addOnCompleteListener(
			new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(Task<Void> task)
				{
					// On failure the flag stays false, so downloads keep using URLConnection.
					if (!task.isSuccessful())
					{
						Log.i(TAG, "GMS cronet not available");
					}
					else
					{
						m_cronetInitialized = true;
					}
				}
			}
		);
	}
	
	private void initHQuic()
	{
		HQUICManager.asyncInit(this.cordova.getContext(), new HQUICManager.HQUICInitCallback() 
		{
			@Override
			public void onSuccess()
			{
				m_cronetInitialized = true;
			}

			@Override
			public void onFail(Exception e)
			{
				Log.i(TAG, "HMS hQuic not available");
				initCronet();
			}
		});
	}

	private String getPackageChannelName ()
	{
		String channel = null;

		try
		{
			Context context = this.cordova.getContext();

			// The package name is assigned before the lookup, so it is kept if getPackageInfo
			// throws or metaData is null and the exception is swallowed.
			channel = context.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA).applicationInfo;

			// Without LobbyChannelName meta-data this returns the package name, e.g.
			// com.example.app, which later prefixes every download Referer.
			channel = appInfo.metaData.getString("LobbyChannelName", context.getPackageName() );
		}
		catch( Exception e )
		{
		}

		return channel;
	}

	@Override
	public boolean execute(String action, final JSONArray inputArgs, final CallbackContext callbackContext) throws JSONException 
	{
		// Returning false for an unknown action lets Cordova report it as invalid. Each handled
		// action answers through callbackContext, and some answer only later from native
		// callbacks.
		if (action.equals("start")) 
		{	
			// The first argument is the primary resource name, and an optional array in the second
			// argument appends more, so ["main", ["a","b"]] yields {main, a, b}.
			ArrayList<String> resName = new ArrayList<String>(3);
			resName.add(inputArgs.getString(0));
			
			if (!inputArgs.isNull(1)) {
				JSONArray resNamesArgs = inputArgs.getJSONArray(1);
				int resNameCount = resNamesArgs.length();
				for (int i=0; i<resNameCount; i++) {
					resName.add(resNamesArgs.getString(i));
				}
			}
			
			String[] resNames = new String[resName.size()];
			resName.toArray(resNames);
			
			// Start returns true at once on repeat calls, so a second start succeeds without
			// restarting native code.
			if (Start(resNames, this.cordova.getThreadPool())) {
				callbackContext.success();
			}
			else {
				callbackContext.error("error start server");
			}
		}
		else if (action.equals("detectUpdate")) 
		{
			String indexName = inputArgs.getString(0);
			DetectUpdate(indexName, new DetectUpdateCallback() {

				@Override
				public void Run(int status) {
					
					String retValue = PROTOCOL_PREFIX + indexName + "/";

					PluginResult resultStatus = new PluginResult(PluginResult.Status.OK,status);
					PluginResult resultURL = new PluginResult(PluginResult.Status.OK,retValue);
                    PluginResult mergedResults = new PluginResult(PluginResult.Status.OK,Arrays.asList(resultStatus,resultURL));
					callbackContext.sendPluginResult(mergedResults);
				}
			});
		}
		else if (action.equals("preload"))
		{
			String indexName = inputArgs.getString(0);
			Preload(indexName, new PreloadCallback(){

				@Override
				public void onComplete()
				{
					String retValue = PROTOCOL_PREFIX + indexName + "/";
					callbackContext.success(retValue);
				}

				@Override
				public void onProgress(int loaded, int total, int phase) {
					
					JSONObject progress = new JSONObject();
					try {
						progress.put("loaded", loaded);
						progress.put("total", total);
						progress.put("phase", phase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PluginResult result = new PluginResult(PluginResult.Status.OK, progress);
					// The callback is kept open so later progress messages and the final success
					// reach the same JS callback.
					result.setKeepCallback(true);
					callbackContext.sendPluginResult(result);
				}
				
			});
		}
		else if (action.equals("preloadRes"))
		{
			String indexName = inputArgs.getString(0);
			String resName = inputArgs.getString(1);
			PreloadRes(indexName, resName, new PreloadCallback(){

				@Override
				public void onComplete()
				{
					String retValue = PROTOCOL_PREFIX + indexName + "/";
					callbackContext.success(retValue);
				}

				@Override
				public void onProgress(int loaded, int total, int phase) {
				}
			});
		}
		else if (action.equals("deleteCachedRes"))
		{
			String indexName = inputArgs.getString(0);
			String resName = inputArgs.getString(1);
			DeleteCachedRes(indexName, resName);
			// Success is reported as soon as the native call returns.
			callbackContext.success();
		}
		else {
			return false;
		}
		
		return true;
	}
	
	
	@SuppressWarnings("deprecation")
	boolean isExternalStorageEmulated(File path)
	{
		// Before Lollipop there is no per-path query, so the path text is matched instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return path.getAbsolutePath().contains("emulated");
		}
		else
		{
			return Environment.isExternalStorageEmulated(path);
		}
	}
	
	/**
	 * Removes children depth-first and stops at the first entry that cannot be deleted, leaving
	 * the remaining entries and the directory in place.
	 */
	public static boolean deleteDir(File dir) 
    {
        if (dir.isDirectory()) 
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }

        // 目录此时为空，可以删除
        return dir.delete();
    }
	
	boolean Start(String []resNames, ExecutorService threadpool)
	{
		// The thread pool doubles as the started flag: once it is non-null, later calls return
		// true without touching native code.
		if (null != this.threadPool)
		{
			return true;
		}
		else
		{
			this.threadPool = Executors.newFixedThreadPool(5);
		}

		Context ctx = cordova.getActivity();
		
		File out = null;
		
		// The recorded path is reused only if both it and its index subfolder exist and pass the
		// usability test. An unreadable or empty record throws, the exception is ignored, and out
		// stays null.
		File lastCacheFile = new File(ctx.getFilesDir(), "lastCachePath.txt");
		try {
			if (lastCacheFile.exists() && lastCacheFile.isFile()) {

				BufferedReader br = new BufferedReader(new FileReader(lastCacheFile));
				String lastCachePath = br.readLine();
				br.close();
				
				File previousOut = new File(lastCachePath);
				File previousIndex = new File(previousOut, "index");
				if (previousOut.exists() && previousOut.isDirectory() && previousIndex.exists() && previousIndex.isDirectory()) {
					if (isStorageUseable(previousOut)) {
						out = previousOut;
					}
				}
			}
		}catch (Exception e) {
			
		}
			
		
		if (out == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Only non-emulated volumes that pass the usability test are accepted in this pass,
			// and the first such volume wins.
			File[] dirs = ctx.getExternalFilesDirs(null);
			
			if(dirs != null)
			{
				for( File d : dirs )
				{
					if( d != null && !isExternalStorageEmulated(d))
					{
						if (isStorageUseable(d)) {
							out = d;
							break;
						}
					}
				}
			}
		}

		if( out == null )
		{
			// Primary external storage is taken only when it is not emulated.
			File d = ctx.getExternalFilesDir(null);
			if(d != null && !Environment.isExternalStorageEmulated() )
			{
				if (isStorageUseable(d)) {
					out=d;
				}
			}
		}
		
		if( out == null )
		{
			// The internal files directory is the last resort and is not tested for usability.
			out=ctx.getFilesDir();
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, a chosen directory that turns out to be emulated storage is
			// swapped for the internal cache directory. A path already under the cache directory
			// is left alone, and a query that throws keeps out unchanged.
			String cacheFolderPath = ctx.getCacheDir().getAbsolutePath(); //it is internal. do not filter by emulate
			if (!out.getAbsolutePath().startsWith(cacheFolderPath)) {
				try {
					boolean isInternal = Environment.isExternalStorageEmulated(out);
					if (isInternal) {
						out = ctx.getCacheDir();
					}
				}catch (Exception e){
					
				}
			}
		}
		
		String cachePath = out.getAbsolutePath();
		
		try {
			// The record is rewritten on every start, so the next launch tries this directory
			// first.
			BufferedWriter bw = new BufferedWriter(new FileWriter(lastCacheFile));
			bw.write(cachePath);
			bw.newLine();
			bw.close();
		}catch (Exception e) {
			BuglyLog.e(TAG, "cannot write to previois cache file:" + e.getMessage());
		}

		String contentRealm = "";
		try
		{
			String pkgName = ctx.getPackageName();
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkgName,0);
			ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(pkgName,PackageManager.GET_META_DATA);
			// Falls back to the version code as text, e.g. versionCode 42 gives realm 42. If the
			// lookup throws, the initial value is passed on unchanged.
			contentRealm = applicationInfo.metaData.getString("LobbyContentRealm",Integer.toString(packageInfo.versionCode));
		}
		catch( Exception e )
		{
		}

		return NativeStart("file:///android_asset/", contentRealm, resNames, cachePath, this.cordova.getActivity().getAssets(), getClientNetworkRegion());
	}

	/**
	 * Prefers the network operator's country, then the SIM's country when the SIM is ready, then
	 * the locale's country, and uppercases the result, e.g. de becomes DE. Telephony errors are
	 * swallowed and fall through to the locale.
	 */
	private String getClientNetworkRegion() {
		String iso3166Country = null;
		
		try {
			TelephonyManager manager = (TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if (null != manager) {
				iso3166Country = manager.getNetworkCountryIso();
				if(iso3166Country.isEmpty() && TelephonyManager.SIM_STATE_READY == manager.getSimState()) {
					iso3166Country = manager.getSimCountryIso();
				}
			}
		}
		catch (Exception e) {
			
		}
		
		if (iso3166Country != null && (!iso3166Country.isEmpty())) {
			return iso3166Country.toUpperCase();
		}
		else 
		{
			Configuration config = this.cordova.getContext().getResources().getConfiguration();
			// getLocales exists only from Android N; older versions read the deprecated locale
			// field.
			Locale cl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				? config.getLocales().get(0)
				: config.locale;

			iso3166Country = cl.getCountry();

			return iso3166Country.toUpperCase();
		}
	}

	/**
	 * Checks that the path is a directory, its read and write permissions, and a temp-file round
	 * trip. Free space below 200 MB (209,715,200 bytes) is only logged and does not reject the
	 * path.
	 */
	private boolean isStorageUseable(File out) 
	{
		boolean failedCreateFolderToTest = !out.isDirectory();
		if (failedCreateFolderToTest) {
			BuglyLog.e(TAG, "path is not a directory:" + out.getAbsolutePath());
			return false;
		}
		
		if (!out.canWrite() || !out.canRead()) {
			BuglyLog.i(TAG, "no permissions for access device:" + out.getAbsolutePath());
			return false;
		}
		
		final long MIN_SPACE = 200 * 1024 * 1024;
		if (out.getUsableSpace() < MIN_SPACE) {
			BuglyLog.w(TAG, "insufficient space for device:" + out.getAbsolutePath());
		}
		
		boolean notReadWriteable = false;
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("ResProxyRWTest", ".tmp", out);
			FileWriter fw = new FileWriter(tmpFile);
			fw.write("res proxy write test file\n");
			fw.close();
			
			BufferedReader br = new BufferedReader(new FileReader(tmpFile));
			String firstLine = br.readLine();
			br.close();
			notReadWriteable = firstLine.equals("res proxy write test file\n");
		} catch (IOException e){
			notReadWriteable = true;
		} finally {
			// The probe file is deleted in every outcome, so repeated checks leave no test files
			// behind.
			if (tmpFile != null && tmpFile.exists()) {
				try { 
					tmpFile.delete();
				}catch (Exception e) {
					BuglyLog.e(TAG, "failed to delete temp file");
				}
			}
		}
		
		if (notReadWriteable) {
			return false;
		}
		
		return true;
	}
	
	void DetectUpdate(String host, DetectUpdateCallback callback)
	{
		NativeDetectUpdate(host, callback);
	}
	
	/**
	 * The native pointer is passed back unchanged to RunOnWorkerThreadCB on a pool thread.
	 * threadPool must already exist, so Start must have run.
	 */
	void RunOnWorkerThread(final long ptr)
	{
		this.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				RunOnWorkerThreadCB(ptr);
			}
		});
	}
	
	@Override
    public Uri remapUri(Uri uri) 
	{
		// Rewriting prefixed URLs to plugin URIs routes their loads to handleOpenForRead; all
		// other URLs get the default handling.
		if( uri.toString().startsWith(PROTOCOL_PREFIX) )
		{
			return super.toPluginUri(uri);
		}
		else
		{
			return super.remapUri(uri);
		}
	}

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException 
    {
    	Uri resUri = super.fromPluginUri(uri);

        // The first path segment is the host and the rest is the resource name, e.g.
        // /lobby/img/a.png gives lobby and img/a.png. Native code fills the stream only when it
        // finds the resource.
        Matcher matcher = RE_URL.matcher(resUri.getPath());
        if (!matcher.matches())
          throw new FileNotFoundException("Plugin can't handle uri: " + resUri);
        MatchResult result = matcher.toMatchResult();
        final String hostName = result.group(1);
        final String resName = result.group(2);
        
        URLResponseStream stream = new URLResponseStream(this.cordova.getContext().getAssets());
        boolean found = BeginProcessResRequest(hostName, resName, stream);
        if (!found) 
        {
        	throw new FileNotFoundException("resource not found " + resUri);
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(resUri.toString());
        // The MIME type is looked up from the URL's extension and is null when the extension is
        // unknown.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return new CordovaResourceApi.OpenForReadResult(
        			uri, stream, mimeType, 46L, null);
    }
    
    /**
     * Static so the WebView layer can call it without a plugin reference. An earlier non-null
     * response is passed through. Returning null lets the WebView load non-prefixed or unmatched
     * URLs itself, and requests that arrive before s_instance is set get a 500.
     */
    public static WebResourceResponse shouldInterceptRequest(String url, WebResourceResponse resp, String ua) {
        if (resp != null) {
            return resp;
        }

        // We only care about PROTOCOL_PREFIX
        if (!url.startsWith(PROTOCOL_PREFIX)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        Matcher matcher = RE_URL.matcher(uri.getPath());
        if (!matcher.matches())
            return null;
        MatchResult result = matcher.toMatchResult();
        String hostName = result.group(1);
        String resName = result.group(2);
        
        if (null == s_instance) {
        	return new WebResourceResponse(null, null, 500, "resproxy not ready yet", null, null);
        }
        
        URLResponseStream stream = new URLResponseStream(s_instance.cordova.getContext().getAssets());
        WebResourceResponse wresp;
        if (s_instance.BeginProcessResRequest(hostName, resName, stream)) 
        {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return new WebResourceResponse(mimeType, null, stream);
        }
        else 
        {
            wresp = new WebResourceResponse(null, null, 404, "file not found", null, null);
        }

        return wresp;
    }

	/**
	 * Group 1 stops at the first slash; group 2 takes everything after it, including further
	 * slashes, and may be empty.
	 */
	private static final Pattern RE_URL = Pattern.compile("/([^/]*)/(.*)");

	/**
	 * Set true when hQuic or the GMS Cronet provider initializes. DownloadURL reads it to decide
	 * whether to build an engine.
	 */
	boolean m_cronetInitialized = false;
    /**
     * Built on the first download after initialization and reused for all later Cronet requests.
     */
    CronetEngine cronetEngine = null;

    /**
     * Channel name from pluginInitialize, prepended to each download's Referer.
     */
    String m_urlReferer;
    
    /**
     * Fixed pool of five threads created by Start. It runs URLConnection downloads, Cronet
     * callbacks and native worker tasks.
     */
    ExecutorService threadPool;
    
    /**
     * The plugin set by the latest pluginInitialize call, used by the static interception path.
     */
    private static ResProxy s_instance = null;
    
    void DownloadURL(final String url, final String filePath, final int ctxID, String referer)
	{
		if( m_urlReferer != null )
		{
			// E.g. channel com.example.app and referer lobby give com.example.app/lobby.
			referer = m_urlReferer + "/" + referer;
		}

    	if (m_cronetInitialized && null == cronetEngine) 
    	{
    		try {
    			cronetEngine = new CronetEngine.Builder(this.cordova.getContext())
    				.enableQuic(true)
    				.enableBrotli(true)
    				.enableHttp2(true)
    				.build();
    		}catch (Exception e) {
    			BuglyLog.e(TAG, "cronet enging creation failed", e);
    			// A failed build clears the flag so construction is not retried; this and every
    			// later download use URLConnection.
    			m_cronetInitialized = false;
    			cronetEngine = null;
	        }
		}
    	
    	if (null == cronetEngine) 
        {
        	DownloadURL_URLRequest(url, filePath, ctxID, referer);
        }
    	else		 
    	{
    		DownloadURL_Cronet(url, filePath, ctxID, referer);
    	}
    }
    
    void DownloadURL_Cronet(final String url, final String filePath, final int ctxID, String referer)
    {
		// Each request gets its own callback object, so the temp file, channel and counters are
		// never shared between downloads. Cronet invokes these callbacks on threadPool.
		class CronetCB extends UrlRequest.Callback {
			public CronetCB(String url, String filePath, int ctxID) {
				this.url = url;
				this.filePath = filePath;
				this.ctxID = ctxID;
			}

		    @Override
		    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception {
		        request.followRedirect();
		    }

		    @Override
		    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
		    	Log.i(TAG, "[" + info.getNegotiatedProtocol() + "]" + info.getUrl());
		    	
		    	int httpStatusCode = info.getHttpStatusCode();
		        if( httpStatusCode == 200 ) 
		        {
		        	// Data goes to <path>.downloading and is renamed only on success, so a partial
		        	// download never appears under the final name.
		        	String tempFilePath = filePath + ".downloading";
		        	
		        	File outputFile = new File(filePath);
					File outputDir = new File(outputFile.getParent());
					if(!outputDir.exists()) {
						outputDir.mkdirs();
					}
		         
		        	List<String> contentLengthList = info.getAllHeaders().get("content-length");
		        	// Without a content-length header the total stays 0 in progress reports.
		        	if(contentLengthList != null) {
		        		m_contentLength = Integer.parseInt(contentLengthList.get(0));
		        	}

					m_tempFilePath = tempFilePath;

					m_tempFile = new FileOutputStream(tempFilePath);
					
					m_tempFileChannel = m_tempFile.getChannel();
					
					// One 100 KB direct buffer is reused for the whole download: Cronet fills it
					// and hands it back in onReadCompleted.
					ByteBuffer buffer = ByteBuffer.allocateDirect(100 * 1024);

					m_currentPos = 0;
					
			        request.read(buffer);
		        }
		        else
		        {
		        	// Non-200 responses are cancelled, which ends in onCanceled carrying that
		        	// status code.
		        	request.cancel();
		        }
		    }

		    @Override
		    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception 
		    {
		    	// Cronet leaves the position at the number of bytes it wrote. flip exposes those
		    	// bytes for the file write, and clear readies the buffer for the next read. E.g.
		    	// with content-length 250000, reads of 102400, 102400 and 45200 report positions
		    	// 102400, 204800 and 250000.
		    	int bytesRead = byteBuffer.position();
		    	((Buffer) byteBuffer).flip();
		    	m_tempFileChannel.write(byteBuffer);
		    	
		    	m_currentPos += bytesRead;
		    	((Buffer) byteBuffer).clear();
		           
		        // The next read is requested before progress is reported, so the callback does not
		        // hold up the transfer.
		        request.read(byteBuffer);
		        
		        DownloadProgress(ctxID, m_currentPos, m_contentLength, bytesRead);
		    }

		    @Override
		    public void onSucceeded(UrlRequest request, UrlResponseInfo info) 
		    {
		    	try {
		    		m_tempFile.close();
		    		m_tempFileChannel = null;
		    				
		    		m_tempFile = null;
		    		
		    		File tempFile = new File(m_tempFilePath);
		    		File outFile = new File(filePath);
		    		// If the rename fails but the final file already exists, that file is accepted
		    		// as the result. Otherwise the thrown IOException is caught below and reported
		    		// as status -1.
		    		if (tempFile.renameTo(outFile)) {
		    			DownloadComplete(ctxID, 200, (int)info.getReceivedByteCount());
		    		}else {
		    			BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");
		    			if (outFile.exists() && outFile.isFile()) {
		    				BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
		    				DownloadComplete(ctxID, 200, (int)info.getReceivedByteCount());
		    			}else {
		    				BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
		    				throw new IOException("file rename failed and out file not exists,throw error for retry");
		    			}
		    		}
		        } 
		        catch (IOException e) 
		        {
		        	BuglyLog.w(TAG, "download error. url:" + this.url + " errorInfo:" + e.getMessage());
		            DownloadComplete( ctxID, -1, 0 );
		        }
		    }

		    @Override
		    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) 
		    {
		    	BuglyLog.w(TAG, "download error. url:" + this.url + " errorInfo:" + error.getMessage());
		        // Network failures report status -1 with zero length.
		        DownloadComplete( ctxID, -1, 0 );
		    }
		    
		    @Override
			public void onCanceled(UrlRequest request, UrlResponseInfo responseInfo)
		    {
				BuglyLog.w(TAG, "download error. url:" + this.url + " errorInfo:" + "canceled");
				int httpStatusCode = responseInfo.getHttpStatusCode();
				// A cancel after a 200 response is not a success, so 200 is turned into -1. Other
				// codes, such as 404, are passed on together with the received byte count.
				if( httpStatusCode == 200 ) {
					httpStatusCode = -1;
				}
				long sentAndReceived = responseInfo.getReceivedByteCount();
				DownloadComplete( ctxID, httpStatusCode, (int)sentAndReceived );
			}

		    public String url;
			public String filePath;
			public int ctxID;
			private FileOutputStream m_tempFile;
			private String m_tempFilePath;
			private int m_contentLength;
			private int m_currentPos;
			private FileChannel m_tempFileChannel;
		};
		
        // Create the request.
    	UrlRequest.Builder requestBuilder = cronetEngine.newUrlRequestBuilder(
            	url, new CronetCB(url, filePath, ctxID), threadPool);
   	    if( referer != null )
   	    {
   	    	requestBuilder.addHeader("Referer", referer);
   	    }
    	UrlRequest request = requestBuilder.build();

        // Start the request.
        request.start();
        
        Log.d(TAG, "[req]" + url);
    }
	
	/**
	 * This path runs on threadPool with 5 s connect and read timeouts. It streams through a 4 KB
	 * buffer into the temp file, reports progress after every chunk, then renames the file.
	 * getContentLength gives -1 when the length is unknown, and that value is passed on as
	 * totalLen.
	 */
	void DownloadURL_URLRequest(final String url, final String filePath, final int ctxID, final String referer)
	{
		this.threadPool.execute(new Runnable(){
				@Override
				public void run() {
					
					try {
						URL url_ = new URL(url);
						
						URLConnection conn = url_.openConnection();

						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);

						if( referer != null )
						{
							conn.setRequestProperty("Referer",referer);
						}
						
						HttpURLConnection httpConn = null;
						if( conn instanceof HttpURLConnection )
						{
							httpConn = (HttpURLConnection)conn;
						}
						
						InputStream inStream = new BufferedInputStream(conn.getInputStream());
						
						String tempFilePath = filePath + ".downloading";
						File outputFile = new File(filePath);
						File outputDir = new File(outputFile.getParent());
						if(!outputDir.exists()) {
							outputDir.mkdirs();
						}
						FileOutputStream outStream = new FileOutputStream(tempFilePath);
					
						int totalLen = conn.getContentLength();
						int currentLen = 0;
						
						byte bytes[] = new byte[4096];
						int count = inStream.read(bytes);
						while( count >= 0 )
						{
							outStream.write(bytes, 0, count);
							currentLen += count;
							
							DownloadProgress(ctxID, currentLen, totalLen, count);
							
							count = inStream.read(bytes);
						}
						
						outStream.close();
						
						if( httpConn != null )
						{
							httpConn.disconnect();
						}
						
						File tempFile = new File(tempFilePath);
						if (tempFile.renameTo(outputFile)) {
							DownloadComplete(ctxID, 200, currentLen);
						}else {
							BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + outputFile.getAbsolutePath() + "]");
							if (outputFile.exists() && outputFile.isFile()) {
								BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outputFile.getAbsolutePath());
								DownloadComplete(ctxID, 200, currentLen);
							}else {
								BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
								throw new IOException("file rename failed and out file not exists,throw error for retry");
							}
						}
					}
					catch( Exception e )
					{
						// Any exception, including the IOException that
						// HttpURLConnection.getInputStream throws for error statuses, is reported
						// as status -1 with zero length.
						BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
						DownloadComplete( ctxID, -1, 0 );
					}
				}});
	}
	
	
	/**
	 * Its boolean result is what Start returns to execute, and so it decides between success and
	 * the error start server.
	 */
	native boolean NativeStart(String assetPrefix, String contentRealm, String[] resNames, String dataPath, AssetManager am,String clientRegion);
	
	native void NativeDetectUpdate(String host, DetectUpdateCallback callback);
	
	native void Preload(String host, PreloadCallback callback);
	native void PreloadRes(String host, String resName, PreloadCallback callback);
	
	native void DeleteCachedRes(String host, String resName);
	
	/**
	 * Called from both download paths: status is 200 on success, -1 on failure, or the HTTP code
	 * of a cancelled request.
	 */
	native void DownloadComplete( int ctxID, int httpStatusCode, int contentLength );
	native void DownloadProgress( int ctxID, int currentLen, int totalLen, int deltaLen );
	/**
	 * Returns whether the resource was found, filling the stream when it is. Both request paths
	 * turn false into a not-found result.
	 */
	native boolean BeginProcessResRequest(String hostName, String resName, URLResponseStream stream);
	
	native void RunOnWorkerThreadCB(long ptr);
	
    static {
        // Loads libresproxy when the class is initialized, before any native method of this class
        // can run.
        System.loadLibrary("resproxy");
    }
}
