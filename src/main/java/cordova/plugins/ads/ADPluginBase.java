/*
 * Implements the shared native side of a Cordova ad plugin: it takes JavaScript actions and drives
 * ad adapters that a subclass builds through abstract factory methods for splash, interstitial,
 * rewarded video and banner ads. Until the subclass calls OnInitSuccess, execute stores each call
 * in a queue. After that it first tries a splash ad whose unit ID is kept in shared preferences,
 * then replays the queued calls one by one. Interstitials and videos are cached per placement ID
 * in items that gather load callbacks and one completion callback; their event handlers answer
 * those callbacks and then dispose and reset the item. Banners are cached per placement with an
 * expiry time and are shown in a layout added on top of the activity content.
 */
package cordova.plugins.ads;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass supplies the plugin name, the adapter factories and the banner display type, and
 * calls OnInitSuccess once its SDK is ready; before that no action runs.
 */
@SuppressWarnings("unused")
public abstract class ADPluginBase extends CordovaPlugin {

    /**
     * Possible results of getBannerADType; BannerADEventsHandler handles only BANNER_AD_TYPE_SHOW
     * and BANNER_AD_TYPE_VIEW, and any other value throws UnsupportedOperationException when a
     * banner is shown or hidden.
     */
    public static final int BANNER_AD_NOT_SUPPORTED = 0;
    public static final int BANNER_AD_TYPE_SHOW = 1;
    public static final int BANNER_AD_TYPE_VIEW = 2;
    public static final int BANNER_AD_TYPE_DATA = 3;
    /**
     * Error codes passed to CallbackContext.error; code 0 is treated as success by the close
     * handlers, and -4 is reported when an ad closes without a reward.
     */
    public static final int AD_ERROR_CODE_ERROR = -3;
    static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    static final int AD_ERROR_CODE_USER_CANCELED = -4;
    private static final String TAG = "ADPluginBase";
    /**
     * Milliseconds a banner may stay once shown, used when showBanner omits adExpireTime; onShow
     * applies it only when it ends earlier than the 180000 ms limit set at load.
     */
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 3000;
    /**
     * Set once by OnInitSuccess; while false, execute queues calls instead of running them.
     */
    private boolean mSDKInitialized = false;

    /**
     * Full-screen overlay created lazily by GetADContainer; it hosts the splash ad, the banner
     * container and banner views of the VIEW type.
     */
    private LinearLayout mADContainer = null;

    /**
     * Bottom-centred child of mADContainer, created once and handed to every banner adapter.
     */
    private LinearLayout mBannerContainer = null;
    /**
     * Placement of the most recent ShowBanner call; hideBanner and onReset hide this one.
     */
    private String mBannerPlacementID;
    /**
     * Caches keyed by placement ID; a finished or failed ad resets its item in place, so the next
     * request for that placement starts a new load.
     */
    private Map<String, InterstitialCacheItem> mInterstitialCache = new ArrayMap<>();
    private Map<String, BannerCacheItem> mBannerCache = new ArrayMap<>();
    private Map<String, VideoCacheItem> mVideoCache = new ArrayMap<>();

    /**
     * FIFO of calls received before initialization; it is null whenever nothing is waiting.
     */
    private Queue<ExecQueueItem> mExecQueue = null;

    /**
     * Used as a suffix of the preference key, so each plugin subclass keeps its own splash unit
     * ID.
     */
    protected abstract String getPluginName();

    private void onNativeEvent(String action, JSONArray args){
    }

    private void loadNativeAD(String placementID,final CallbackContext callbackContext) {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Calls arriving before the SDK is initialized are queued and replayed afterwards
        if (!mSDKInitialized) {
            // Created lazily here and set back to null by onReset and by InvokeNextQueuedExecItem
            // once it is drained.
            if (mExecQueue == null)
                mExecQueue = new ArrayDeque<>();
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            // Returning true tells Cordova the action is handled; the stored CallbackContext is
            // answered when the call is replayed.
            return true;
        }

        // Arguments are parsed on the calling thread, so malformed args throw JSONException to
        // Cordova; work that touches ad objects or views is then moved to the UI thread.
        switch (action) {
            case "preloadVideo": {
                final String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is passed as a load callback with no completion callback,
                        // so the video is loaded but not played.
                        PreloadVideo(placementId, callbackContext, null);
                    }
                });
                break;
            }
            case "playAD": {
                final String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ShowVideo passes the callback as the completion callback, so the video
                        // plays once loaded and the callback reports how it closed.
                        ShowVideo(placementId, callbackContext);
                    }
                });
                break;
            }
            case "showBanner": {
                JSONObject adParams = args.getJSONObject(0);
                final String placementId = adParams.getString("adUnitId");
                // optInt falls back to 3000 ms when adExpireTime is absent.
                final int expireTime = adParams.optInt("adExpireTime", BANNER_AD_DEFAULT_EXPIRE_TIME);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowBanner(placementId, expireTime);
                    }
                });
                break;
            }
            case "hideBanner": {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mBannerPlacementID is read when the runnable runs on the UI thread, not
                        // when the action arrives.
                        HideBanner(mBannerPlacementID);
                    }
                });
                break;
            }
            case "interstitialAd": {
                JSONObject adParams = args.getJSONObject(0);
                final String placementId = adParams.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing the callback as completeCallback makes the interstitial show as
                        // soon as it loads; preloadInterstitialAd below passes it as a load
                        // callback instead.
                        PreloadInterstitialAd(placementId, null,callbackContext);
                    }
                });
                break;
            }
            case "preloadInterstitialAd": {
                final String placementId = args.getJSONObject(0).getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, callbackContext,null);
                    }
                });
                break;
            }
            case "updateSplashUnitID": {
                // Only writes a preference; TryShowSplashAD reads it when OnInitSuccess first
                // runs, so the new ID applies on a later initialization.
                updateSplashUnitID(args.getString(0));
                break;
            }
            case "loadNativeAD": {
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID,callbackContext);
                    }
                });
                break;
            }
            case "onNativeClick":
            case "onNativeShow":
                // Native events are forwarded with no reply to the callback, and execute still
                // returns true.
                onNativeEvent(action,args);
                break;
            default:
                // Unknown actions are answered with an error and reported as unhandled by
                // returning false.
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }

        return true;
    }

    private void updateSplashUnitID(String unitID) {

        String prefKey = "ads_splash_unit_id_" + getPluginName();

        // An empty or null ID is stored as null, which removes the key from SharedPreferences, so
        // TryShowSplashAD then finds no ID and skips the splash.
        PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).edit().putString(prefKey, (unitID == null || unitID.isEmpty()) ? null : unitID).apply();
    }

    /**
     * Runs closeCallback right away when no unit ID is stored; otherwise the splash adapter's load
     * failure, show failure or close runs it, which lets the caller wait for the splash before
     * going on.
     */
    private void TryShowSplashAD(final Runnable closeCallback) {
        String prefKey = "ads_splash_unit_id_" + getPluginName();

        String unitID = PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getString(prefKey, null);
        if (unitID == null) {
            closeCallback.run();
            return;
        }
        SplashADBase splashAD = createSplash();
        splashAD.setParameters(cordova, unitID, new IADEventsHandler() {
            @Override
            public void onClick() {
            }

            @Override
            public void onLoadSuccess() {
            }

            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                closeCallback.run();
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {
                closeCallback.run();
            }

            @Override
            public void onClose(boolean rewarded) {
                closeCallback.run();
            }
        });
        splashAD.Show(GetADContainer());
    }

    /**
     * Serves both preloading and showing. Example: preloadInterstitialAd stores a load callback
     * and starts Load; a later interstitialAd call sets playAfterLoaded, and if the ad has loaded
     * by then it is shown here, otherwise onLoadSuccess shows it.
     */
    private void PreloadInterstitialAd(final String placementID,CallbackContext loadCallback, final CallbackContext completeCallback) {
        InterstitialCacheItem item = mInterstitialCache.get(placementID);
        if (item == null) {
            item = new InterstitialCacheItem();
            item.placementID = placementID;
            item.loaded = false;
            item.playAfterLoaded = false;
            item.shown = false;
            item.rewarded = false;
            item.Interstitial = null;
            mInterstitialCache.put(placementID, item);
        }

        // Several preload calls made before the load ends all gather here, and each is answered
        // once, on load success or failure.
        if (loadCallback != null) {
            item.loadCallbacks.add(loadCallback);
        }

        // Only one completion callback is kept; a second show request replaces the stored one.
        if (completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }

        // A null adapter means no ad exists yet or the last one was disposed by CloseADWithError;
        // a fresh handler is made for each load so that the old, invalidated handler ignores late
        // events.
        if (item.Interstitial == null) {
            item.eventsHandler = new InterstitialADEventsHandler(item);

            item.Interstitial = createInterstitial();
            item.Interstitial.setParameters(cordova, placementID, item.eventsHandler);

            item.Interstitial.Load();
        } else {
            if (item.loaded) {
                // The shown flag stops this path from showing the same loaded ad twice; when it is
                // not yet loaded, onLoadSuccess handles playAfterLoaded.
                if (!item.shown && item.playAfterLoaded) {
                    item.shown = true;
                    item.Interstitial.Show();
                }
            }
        }
    }

    /**
     * Same flow as PreloadInterstitialAd for rewarded video: the load callback only asks for a
     * load, while the completion callback also asks for playback once loaded.
     */
    private void PreloadVideo(final String placementID,CallbackContext loadCallback, final CallbackContext completeCallback) {
        VideoCacheItem item = mVideoCache.get(placementID);

        if (item == null) {
            item = new VideoCacheItem();
            item.placementID = placementID;
            item.loaded = false;
            item.playAfterLoaded = false;
            item.shown = false;
            item.rewarded = false;
            item.videoAD = null;
            mVideoCache.put(placementID, item);
        }

        if (loadCallback != null) {
            item.loadCallbacks.add(loadCallback);
        }

        if (completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }

        if (item.videoAD == null) {
            item.eventsHandler = new VideoADEventsHandler(item);
            item.videoAD = createVideo();
            item.videoAD.setParameters(cordova, placementID, item.eventsHandler);
            item.videoAD.Load();
        } else {
            if (item.loaded) {
                if (!item.shown && item.playAfterLoaded) {
                    item.shown = true;
                    item.videoAD.Show();
                }
            }
        }
    }

    void ShowVideo(String placementID, CallbackContext callbackContext) {
        PreloadVideo(placementID, null, callbackContext);
    }

    /**
     * expireDuration is taken only when the cache item is first created; later calls with another
     * value for the same placement keep the first one.
     */
    void ShowBanner(String placementID, int expireDuration) {
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            item = new BannerCacheItem();
            item.placementID = placementID;
            item.expireDuration = expireDuration;
            mBannerCache.put(placementID, item);
        }

        // Recorded before the visibility check, so hideBanner targets this placement even if it
        // was already visible.
        mBannerPlacementID = placementID;

        if (item.visible) {
            return;
        }

        // expireTime is set only by this item's handler in onLoadSuccess, so eventsHandler is
        // present here. Example: loaded at t, shown at t+1000 with 3000 ms duration gives expiry
        // t+4000; a ShowBanner at t+5000 disposes it, and banner becomes null so a new one loads
        // below.
        if (item.expireTime != null && (new Date().getTime() >= item.expireTime.getTime())) {
            item.eventsHandler.disposeBanner();
            Log.d(TAG, "banner expired,dispose old one");
        }

        // Set before loading so that onLoadSuccess shows the banner as soon as it arrives.
        item.visible = true;

        if (item.banner == null) {

            // The display method is fixed when the handler is created and kept for this banner's
            // lifetime.
            int bannerShowMethod = getBannerADType();
            item.eventsHandler = new BannerADEventsHandler(cordova, item, GetADContainer(), bannerShowMethod);
            try {
                BannerADBase banner = createBanner();
                // The adapter gets its container before setParameters and Load, so it can use
                // GetBannerContainer while loading.
                banner.mBannerContainer = GetBannerContainer();
                item.banner = banner;
                item.banner.setParameters(cordova, placementID, item.eventsHandler);
                item.banner.Load();
                Log.d(TAG, "load new banner");
            } catch (Exception e) {
                return;
            }
        } else {
            // When the banner is not loaded yet, nothing is done here; onLoadSuccess shows it
            // because visible is already true.
            if (item.loaded) {
                item.eventsHandler.showBanner(GetADContainer());
            }
        }
    }

    void HideBanner(String placementID) {

        // Null means no banner has been shown since the plugin started.
        if (placementID == null) {
            return;
        }

        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null)
            return;

        if (!item.visible)
            return;

        // Cleared before hiding so that a load finishing later does not show the banner.
        item.visible = false;
        item.eventsHandler.hideBanner();
    }

    /**
     * Created once as a wrap-content, bottom-centred layout inside the ad container; every banner
     * adapter shares it.
     */
    private ViewGroup GetBannerContainer() {
        if (mBannerContainer != null)
            return mBannerContainer;

        LinearLayout adContainer = GetADContainer();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        LinearLayout layout = new LinearLayout(cordova.getContext());
        adContainer.addView(layout, lp);

        mBannerContainer = layout;

        return layout;
    }

    /**
     * Added once over the activity content with match-parent size and bottom-centred gravity;
     * later calls return the same layout.
     */
    private LinearLayout GetADContainer() {
        if (mADContainer != null)
            return mADContainer;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(cordova.getContext());
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mADContainer = layout;
        cordova.getActivity().addContentView(layout, lp);
        return mADContainer;
    }

    @Override
    public void onReset() {
        // Cordova calls onReset when the WebView navigates or reloads; dropping the queue discards
        // calls still waiting, while mSDKInitialized stays true so later calls run directly.
        super.onReset();
        mExecQueue = null;
        HideBanner(mBannerPlacementID);
    }

    protected abstract SplashADBase createSplash();

    protected abstract InterstitialADBase createInterstitial();

    protected abstract RewardedVideoADBase createVideo();

    protected abstract int getBannerADType();

    protected abstract BannerADBase createBanner();


    /**
     * Guarded by mSDKInitialized, so only the first call shows the splash and starts the replay.
     */
    protected final void OnInitSuccess() {
        if (mSDKInitialized)
            return;

        mSDKInitialized = true;

        TryShowSplashAD(new Runnable() {
            @Override
            public void run() {
                // Queued calls replay only after the splash step ends, whether no unit ID was
                // stored, loading or showing failed, or the splash was closed.
                if(mExecQueue!=null) {
                    InvokeNextQueuedExecItem();
                }
            }
        });
    }

    /**
     * Replays one queued call per Handler post on the current thread's Looper, then posts the
     * next, so calls keep their order. Because mSDKInitialized is already true, execute dispatches
     * them instead of queueing them again; once the queue is empty it is set to null.
     */
    private void InvokeNextQueuedExecItem() {
        final ExecQueueItem item = mExecQueue != null ? mExecQueue.poll() : null;
        if (item == null) {
            mExecQueue = null;
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(item.action, item.args, item.callbackContext);
                } catch (Exception ignored) {

                }

                InvokeNextQueuedExecItem();
            }
        });
    }

    /**
     * Holds one deferred execute call: the action name, its arguments and the callback to answer
     * later.
     */
    class ExecQueueItem {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    /**
     * Adapters report SDK events through this interface; the rewarded flag on onClose decides
     * whether the cache handlers report success or AD_ERROR_CODE_USER_CANCELED.
     */
    public interface IADEventsHandler {
        void onLoadSuccess();

        void onLoadFailed(int errorCode, String errorText);

        void onShow();

        void onShowFailed(int errorCode, String errorText);

        void onClick();

        void onClose(boolean rewarded);
    }

    /**
     * State of one interstitial placement: loaded and shown track the current adapter,
     * playAfterLoaded asks for a show on load, and loadCallbacks wait for the load result.
     */
    private static class InterstitialCacheItem {
        String placementID;
        boolean loaded;
        boolean playAfterLoaded;
        boolean shown;
        boolean rewarded;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
        CallbackContext completeCallback;
        InterstitialADBase Interstitial;
        InterstitialADEventsHandler eventsHandler;
    }

    /**
     * State of one banner placement: visible is the wanted state, loaded and shown track the
     * adapter, and expireTime is the moment after which ShowBanner replaces it.
     */
    private static class BannerCacheItem {
        String placementID;
        int expireDuration = BANNER_AD_DEFAULT_EXPIRE_TIME;

        BannerADBase banner = null;
        BannerADEventsHandler eventsHandler = null;

        boolean loaded = false;
        boolean shown = false;
        boolean visible = false;
        boolean clicked = false;
        Date expireTime = null;

        CallbackContext completeCallback = null;
    }

    /**
     * Same state as InterstitialCacheItem, for a rewarded video placement.
     */
    private static class VideoCacheItem {
        String placementID;
        boolean loaded;
        boolean playAfterLoaded;
        boolean shown;
        boolean rewarded;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
        CallbackContext completeCallback;
        RewardedVideoADBase videoAD;
        VideoADEventsHandler eventsHandler;
    }

    /**
     * Common fields for all adapters; the shown callers call setParameters before Load or Show, so
     * subclasses can rely on cordova, mPlacementID and mCallback being set.
     */
    private class SDKADAdapterBase {
        protected String mPlacementID;
        protected CordovaInterface cordova;
        protected IADEventsHandler mCallback;

        public void setParameters(CordovaInterface cordova, String placementID, IADEventsHandler callback) {
            this.cordova = cordova;
            this.mPlacementID = placementID;
            this.mCallback = callback;
        }
    }

    public abstract class InterstitialADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

    }

    public abstract class BannerADBase extends SDKADAdapterBase {

        /**
         * Set by ShowBanner right after createBanner; it is the shared layout from
         * GetBannerContainer.
         */
        private ViewGroup mBannerContainer;

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        /**
         * When false, the handler calls onShow itself after showing, so the expiry still gets
         * shortened for adapters that report no show event.
         */
        protected abstract boolean hasOnShowEvent();

        /**
         * Used by the VIEW display type: the returned view is added to and removed from the ad
         * container.
         */
        protected abstract View getBannerView();

        protected ViewGroup GetBannerContainer() {
            return mBannerContainer;
        }
    }

    public abstract class RewardedVideoADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

    }

    public abstract class SplashADBase extends SDKADAdapterBase{
        protected abstract void Show(ViewGroup container);
        protected abstract void Dispose();
    }

    /**
     * Bridges one banner adapter to its BannerCacheItem and carries out showing and hiding in the
     * way chosen by the banner type.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {
        CordovaInterface cordova;
        BannerCacheItem item;
        LinearLayout mBannerContainer;
        boolean mClicked = false;

        @Override
        public void onClose(boolean rewarded) {

        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {

        }

        int mBannerShowMethod;

        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout mBannerContainer, int bannerShowMethod) {
            this.cordova = cordova;
            this.item = item;
            mBannerShowMethod = bannerShowMethod;
            this.mBannerContainer = mBannerContainer;
        }

        @Override
        public void onLoadSuccess() {
            // A loaded banner expires 180000 ms (three minutes) after load at the latest; onShow
            // can bring this forward.
            item.loaded = true;
            item.expireTime = new Date();
            item.expireTime.setTime(item.expireTime.getTime() + 180000);
            if (item.visible) {
                showBanner(mBannerContainer);
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            // A failed load disposes the banner and clears visible, so the next ShowBanner starts
            // a new load.
            disposeBanner();
        }

        @Override
        public void onShow() {
            // Example: expireTime is load time plus 180000; shown 10000 ms after load with a 3000
            // ms duration gives now+3000, which is earlier, so the expiry becomes 13000 ms after
            // load.
            item.shown = true;
            long newTime = (new Date().getTime()) + item.expireDuration;
            if (item.expireTime.getTime() > newTime) {
                item.expireTime.setTime(newTime);
            }
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        @SuppressWarnings("ConstantConditions")
        private void ShowBanner_Show() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (item.banner != null) {
                        try {
                            mBannerContainer.setVisibility(View.VISIBLE);
                            item.banner.Show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs even when Show threw, so the expiry is still tightened for adapters
                        // without their own show event.
                        if (!item.banner.hasOnShowEvent()) {
                            //noinspection ConstantConditions
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }

        /**
         * Adds the adapter's view to the given container at full width; a null view is logged and
         * nothing is shown.
         */
        private void ShowBanner_View(final LinearLayout container) {
            final View bannerView = item.banner.getBannerView();

            if (bannerView == null) {
                Log.e(TAG, "banner view is null when invoke showBanner");
                return;
            }

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutparam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    container.addView(bannerView, layoutparam);

                    if (!item.banner.hasOnShowEvent()) {
                        //noinspection ConstantConditions
                        item.eventsHandler.onShow();
                    }
                }
            });
        }

        /**
         * Dispatches on the type fixed at construction; values other than SHOW and VIEW throw.
         */
        public void showBanner(LinearLayout container) {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(container);
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        /**
         * The SHOW type hides the whole shared container; the VIEW type detaches the view, which
         * lets the next show add it again, since addView throws IllegalStateException for a view
         * that still has a parent.
         */
        public void hideBanner() {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                    hideBanner_show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View bannerView = item.banner.getBannerView();
                    if (bannerView != null) {
                        ViewGroup parent = ((ViewGroup) bannerView.getParent());
                        if (parent != null)
                            parent.removeView(bannerView);
                    }
                }
            });
        }

        private void hideBanner_show() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mBannerContainer.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Hides and disposes the adapter, then clears loaded, shown, visible and expiry, so the
         * next ShowBanner builds and loads a new banner.
         */
        void disposeBanner() {
            if (item.banner != null) {
                hideBanner();
                item.banner.Dispose();
                item.banner = null;
            }

            item.shown = false;
            item.loaded = false;
            item.visible = false;
            item.expireTime = null;
        }
    }

    /**
     * Handles one video adapter's events; after invalidate, events from that disposed adapter are
     * logged and ignored, so they cannot touch a newer ad in the same cache item.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";
        private VideoCacheItem mItem;
        private boolean mInvalided = false;

        public VideoADEventsHandler(VideoCacheItem mItem) {
            this.mItem = mItem;
        }

        public void invalidate() {
            mInvalided = true;
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }
            // A second success from the same adapter is ignored, so load callbacks are not
            // answered twice.
            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mItem.loaded = true;
            if (!mItem.loadCallbacks.isEmpty()) {
                // The list is swapped out before the callbacks run, so each callback is answered
                // once even if new ones are added meanwhile.
                List<CallbackContext> callbacks = mItem.loadCallbacks;

                mItem.loadCallbacks = new ArrayList<>();

                for (CallbackContext callback : callbacks) {
                    callback.success();
                }
            }
            // Shows right away for a pending playAD; with only preload requests, the ad stays
            // loaded until ShowVideo is called.
            if (mItem.playAfterLoaded) {
                mItem.videoAD.Show();
            }
        }

        @Override
        public void onLoadFailed(int errorCode, String errorText) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errorCode, errorText);
        }

        @Override
        public void onShow() {
            // Only logs; a show needs no change to the cache item.
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
            }
        }

        @Override
        public void onShowFailed(int errorCode, String errorText) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errorCode, errorText);
        }

        @Override
        public void onClick() {

        }

        @Override
        public void onClose(boolean rewarded) {
            LOG.d(TAG, "onClose");

            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            // A close with a reward reports success (code 0); any other close reports
            // AD_ERROR_CODE_USER_CANCELED.
            if (rewarded)
                CloseADWithError(0, null);
            else
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }

        /**
         * When loaded, only the completion callback is answered, because load callbacks were
         * already answered on success. Otherwise each load callback and the completion callback
         * get the code; for example, two preloadVideo calls and one playAD before a load fails
         * with -1 produce three error(-1) replies.
         */
        private void CloseADWithError(int errorCode, String errorText) {
            if (mItem.loaded) {
                if (mItem.completeCallback != null) {
                    if (errorCode == 0)
                        mItem.completeCallback.success();
                    else
                        mItem.completeCallback.error(errorCode);
                }
            } else {
                if (!mItem.loadCallbacks.isEmpty()) {
                    List<CallbackContext> callbacks = mItem.loadCallbacks;

                    mItem.loadCallbacks = new ArrayList<>();

                    for (CallbackContext callback : callbacks) {
                        if (errorCode == 0)
                            callback.success();
                        else
                            callback.error(errorCode);
                    }
                }
                if (mItem.completeCallback != null)
                    mItem.completeCallback.error(errorCode);
            }

            // Tears the ad down and resets the item so the next request for this placement creates
            // and loads a new adapter.
            mItem.videoAD.Dispose();
            // Invalidated before being dropped, so late events from the disposed adapter are
            // ignored.
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;
            mItem.loaded = false;
            mItem.playAfterLoaded = false;
            mItem.shown = false;
            mItem.rewarded = false;
            mItem.videoAD = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }
    }

    /**
     * Same event handling as VideoADEventsHandler for interstitials, except that closing and error
     * reporting are deferred through a Handler post.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";
        private InterstitialCacheItem mItem;
        private boolean mInvalided = false;

        public InterstitialADEventsHandler(InterstitialCacheItem mItem) {
            this.mItem = mItem;
        }

        public void invalidate() {
            mInvalided = true;
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }

            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mItem.loaded = true;
            if (!mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<>();
                for (CallbackContext callback : callbacks) {
                    callback.success();
                }
            }

            if (mItem.playAfterLoaded) {
                mItem.Interstitial.Show();
            }
        }

        @Override
        public void onLoadFailed(int errorCode, String errorText) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errorCode, errorText);
        }

        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
            }
        }

        @Override
        public void onShowFailed(int errorCode, String errorText) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errorCode, errorText);
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onClose(boolean rewarded) {

            LOG.d(TAG, "onClose");

            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            if (rewarded)
                CloseADWithError(0, null);
            else
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }

        /**
         * Defers teardown to a later turn of the current thread's Looper, so the adapter's event
         * callback returns before its ad is disposed.
         */
        private void CloseADWithError(final int errCode, final String errMsg) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errCode, errMsg);
                }
            });
        }

        /**
         * Same reply and reset logic as the video handler: completion only when loaded, otherwise
         * all load callbacks plus completion, then dispose and reset the item.
         */
        private void CloseADWithError_posted(int errorCode, String errorText) {
            if (mItem.loaded) {
                if (mItem.completeCallback != null) {
                    if (errorCode == 0)
                        mItem.completeCallback.success();
                    else
                        mItem.completeCallback.error(errorCode);
                }
            } else {
                if (!mItem.loadCallbacks.isEmpty()) {
                    List<CallbackContext> callbacks = mItem.loadCallbacks;

                    mItem.loadCallbacks = new ArrayList<>();

                    for (CallbackContext callback : callbacks) {
                        if (errorCode == 0)
                            callback.success();
                        else
                            callback.error(errorCode);
                    }
                }
                if (mItem.completeCallback != null)
                    mItem.completeCallback.error(errorCode);
            }
            mItem.Interstitial.Dispose();
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;
            mItem.loaded = false;
            mItem.playAfterLoaded = false;
            mItem.shown = false;
            mItem.rewarded = false;
            mItem.Interstitial = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }
    }

}
