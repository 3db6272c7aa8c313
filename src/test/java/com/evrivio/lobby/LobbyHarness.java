package com.evrivio.lobby;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** Starts MainActivity as Android does and calls its plugins as the JS bridge does. */
public class LobbyHarness {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The CordovaWebView that MainActivity made, found as its content view (id 100). */
    public CordovaWebView webView() {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    public PluginManager plugins() {
        return webView().getPluginManager();
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        return (T) plugins().getPlugin(service);
    }

    /** What PluginManager.exec does, with a callback that keeps what JS would get. */
    public Callback exec(String service, String action, String jsonArgs) throws Exception {
        Callback callback = new Callback();
        try {
            if (!plugin(service).execute(action, jsonArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return callback;
    }

    /** Runs what is posted to the main looper (Robolectric keeps it paused). */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Callback() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
            notifyAll();
        }

        /** The last result, waiting up to 10 s for it to come from another thread. */
        public synchronized PluginResult await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                idle();
                wait(50);
            }
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
