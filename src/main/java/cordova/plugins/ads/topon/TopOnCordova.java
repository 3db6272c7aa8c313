package cordova.plugins.ads.topon;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TopOnCordova extends CordovaPlugin {
    private static final String TAG = "TopOnCordova";
    // 广告播放错误提示码
    static final int AD_ERROR_CODE_ERROR = -3;
    static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    static final int AD_ERROR_CODE_USER_CANCELED = -4;
    // 广告加载后状态
    static final int AD_STATUS_NONE = 0;
    static final int AD_STATUS_LOAD = 1;
    static final int AD_STATUS_START = 2;
    static final int AD_STATUS_REWARD = 3;

    private Map<String, ATBannerView> mBannerADMap = new HashMap<>();
    private ATBannerView mCurrentBanner = null;
    private Map<String, ATRewardVideoAd> mRewardVideoADMap = new HashMap<>();
    private Map<String, Integer> mRewardVideoStatusMap = new HashMap<>();
    private Map<String, CallbackContext> mRewardVideoPreloadCallbackMap = new HashMap<>();  // 该广告位id预加载回调函数表

    private FrameLayout mBannerContainer = null;
    private CallbackContext mShowVideoADCallbackContext = null;
    private String mShowVideoPlacementId = null;

    ATInterstitial mInterstitialAd = null;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 非主进程时为WebView设置独立的数据目录
            String processName = Application.getProcessName();
            String mainProcessName = cordova.getContext().getPackageName();
            if (!mainProcessName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        String appId = this.webView.getPreferences().getString("TOPON_ADS_APP_ID", null);
        String appKey = this.webView.getPreferences().getString("TOPON_ADS_APP_KEY", null);
        ATSDK.init(this.cordova.getContext().getApplicationContext(),appId,appKey);
    }

    private void interstitialAd(JSONArray jsonArray) throws JSONException {
        if (mInterstitialAd != null) {
            //调用show进行展示
            mInterstitialAd.show(cordova.getActivity());
        }
        // 下一次的加载
        preloadInterstitialAd(jsonArray);
    }

    private void preloadInterstitialAd(JSONArray jsonArray) throws JSONException {
        final String adUnitId =  jsonArray.getJSONObject(0).getString("adUnitId");
        //Interstitial Ad
        Log.d(TAG, "new ATInterstitial");
        Activity activity = this.cordova.getActivity();
        mInterstitialAd = new ATInterstitial(activity, adUnitId);
        //设置监听
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                //插屏广告加载成功，此时可以展示 插屏广告
                Log.d(TAG, "onInterstitialAdLoaded");
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                //当插屏广告加载失败时,会返回该回调
                Log.d(TAG, "onInterstitialAdLoadFail");
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                //插屏广告点击时，会返回该回调
                Log.d(TAG, "onInterstitialAdClicked");
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                //插屏广告展示时,会返回该回调
                Log.d(TAG, "onInterstitialAdShow");
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                //插屏广告关闭时,会返回该回调
                Log.d(TAG, "onInterstitialAdClose");
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                //当插屏广告视频开始播放时,会返回该回调，此时，插屏广告为插屏视频vast资源时，会有该回调
                Log.d(TAG, "onInterstitialAdVideoStart");
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                //当插屏广告视频播放结束时,会返回该回调，此时，插屏广告为插屏视频vast资源时，会有该回调
                Log.d(TAG, "onInterstitialAdVideoEnd");
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                //当广告素材资源为视频 VAST，视频播放失败时会返回该回调方法
                Log.d(TAG, "onInterstitialAdVideoError");
            }
        });
        //开发者需要在需要加载广告的地方调用插屏的load方法进行加载
        mInterstitialAd.load();

    }

    private void splashAd(JSONArray jsonArray) throws JSONException {
        final String adUnitId =  jsonArray.getJSONObject(0).getString("adUnitId");
        //Interstitial Ad
        Activity activity = this.cordova.getActivity();
        final ATInterstitial splashAd = new ATInterstitial(activity, adUnitId);
        //设置监听
        splashAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                //Splash ad load success, the Splash ad can be shown at this time.

                //display
                splashAd.show(cordova.getActivity());
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                //Returns this callback when the Splash ad fails to load
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                //Returns this callback when the Splash ad is clicked

            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                //Returns this callback when the Splash ad is shown
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                //Returns this callback when the Splash ad is closed

            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                //If it was a video-type interstitial, then at this point, the video is started
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                //If it was a video-type interstitial, then this is returned when the video ends

            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                //If it was video-type interstitial ad material, then this callback is returned when video playback fails.
            }
        });
        splashAd.load();

    }

    @Override
    public boolean execute(String action, JSONArray array, CallbackContext callbackContext) throws JSONException {
        if (action.equals("playAD")) {
            this.PlayAD(array, callbackContext);
            return true;
        } else if (action.equals("showBanner")) {
            this.showBanner(array);
            return true;
        }  else if (action.equals("interstitialAd")) {
            this.interstitialAd(array);
            return true;
        } else if (action.equals("splashAd")) {
            this.splashAd(array);
            return true;
        } else if (action.equals("preloadInterstitialAd")) {
            this.preloadInterstitialAd(array);
            return true;
        } else if (action.equals("hideBanner")) {
            this.hideBanner(false);
            return true;
        } else if (action.equals("preloadVideo")) {
            this.preloadVideo(array, callbackContext);
            return true;
        }
        return false;
    }

    @Override
    public void onReset() {
        this.hideBanner(true);
        this.mRewardVideoADMap.clear();
        this.mRewardVideoStatusMap.clear();
        this.mRewardVideoPreloadCallbackMap.clear();
        this.mShowVideoADCallbackContext = null;
    }

    /**
     * <pre>
     * js call showBanner
     * @param args       | 0                     |
     * @param args       | { adUnitId }          |
     * </pre>
     */
    private void showBanner(JSONArray args) throws JSONException {
        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Close form last call
                    hideBanner(false);

                    final String adUnitId =  args.getJSONObject(0).getString("adUnitId");

                    // 先从缓存表中获取实例
                    if (mBannerADMap.containsKey(adUnitId)) {
                        mCurrentBanner = mBannerADMap.get(adUnitId);
                    } else {
                        mCurrentBanner = new ATBannerView(activity);
                        mCurrentBanner.setPlacementId(adUnitId);
                        mBannerADMap.put(adUnitId, mCurrentBanner);
                    }

                    // 适配横竖屏
                    int width = activity.getResources().getDisplayMetrics().widthPixels;
                    mCurrentBanner.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

                    mBannerContainer = new FrameLayout(activity);

                    mBannerContainer.addView(mCurrentBanner);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    activity.addContentView(mBannerContainer, params);

                    mCurrentBanner.setVisibility(View.VISIBLE);

                    mCurrentBanner.loadAd();
                    //设置监听
                    mCurrentBanner.setBannerAdListener(new ATBannerListener() {
                        @Override
                        public void onBannerLoaded() {
                            //The callback when the banner is loaded.
                            Log.d(TAG, "onBannerLoaded");
                        }

                        @Override
                        public void onBannerFailed(AdError adError) {
                            //The callback when the banner fails to load
                            Log.d(TAG, "onBannerFailed:" + adError.printStackTrace());
                        }

                        @Override
                        public void onBannerClicked(ATAdInfo entity) {
                            //The callback when the banner is clicked.

                        }

                        @Override
                        public void onBannerShow(ATAdInfo entity) {
                            //The callback when the banner is shown
                            Log.d(TAG, "onBannerShow");
                        }

                        @Override
                        public void onBannerClose(ATAdInfo entity) {
                            //The callback when the banner is closed
                            Log.d(TAG, "onBannerClose:" + entity.toString());
                            // 关闭banner自动销毁
                            hideBanner(false);
                        }

                        @Override
                        public void onBannerAutoRefreshed(ATAdInfo entity) {
                            //The callback when the banner is refreshed

                        }

                        @Override
                        public void onBannerAutoRefreshFail(AdError adError) {
                            //The banner fails to be refreshed
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void hideBanner(boolean isDestroy) {
        Activity activity = this.cordova.getActivity();
        // 1. ui
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCurrentBanner != null) {
                        mCurrentBanner.setVisibility(ATBannerView.INVISIBLE);
                        mCurrentBanner = null;
                    }
                    if (mBannerContainer != null) {
                        mBannerContainer.removeAllViews();
                        ((ViewGroup)mBannerContainer.getParent()).removeView(mBannerContainer);
                        mBannerContainer = null;
                    }
                    if (isDestroy) {
                        // 2. cache map

                        for (String key : mBannerADMap.keySet()) {
                            ATBannerView banner = mBannerADMap.get(key);
                            banner.destroy();
                        }
                        mBannerADMap.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 预加载激励视频广告
     */
    private void preloadVideo(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        final String placementId = args.getString(0);

        // 参数校验
        if (placementId == null) {
            Log.d(TAG, "preload video placementId is null");
            callbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }
        if (placementId.isEmpty()) {
            Log.d(TAG, "preload video placementId is empty");
            callbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }

        // 首次调用时需要创建激励视频实例对象
        if (!mRewardVideoADMap.containsKey(placementId)) {
            this._createRewardVideoAd(placementId);
        }

        // 预加载中不支持再次预加载
        if (mRewardVideoPreloadCallbackMap.get(placementId) != null) {
            Log.d(TAG, "该广告位正在预加载中");
            callbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }

        final ATRewardVideoAd rewardVideoAd = mRewardVideoADMap.get(placementId);

        if (rewardVideoAd.isAdReady()) {
            callbackContext.success();
        } else {
            mRewardVideoPreloadCallbackMap.put(placementId, callbackContext);
            _loadRewardVideoAD(rewardVideoAd, placementId);
        }
    }


    /**
     * <pre>
     * 预加载条件：
     *    1.非正在加载中
     *    2.未缓存广告
     * </pre>
     */
    private void _loadRewardVideoAD(final ATRewardVideoAd rewardVideoAd, final String placementId) {
        int status = mRewardVideoStatusMap.containsKey(placementId) ? mRewardVideoStatusMap.get(placementId) : AD_STATUS_NONE;
        // 当加载中或有缓存则不预加载
        if (status != AD_STATUS_NONE) return;
        if (!rewardVideoAd.isAdReady()) {
            Log.i(TAG, "[PreloadTrace]adPreload:" + placementId);
            mRewardVideoStatusMap.put(placementId, AD_STATUS_LOAD);
            rewardVideoAd.load();
        }
    }

    /**
     * 创建并监听激励视频广告
     */
    private void _createRewardVideoAd(final String placementId) {

        if (mRewardVideoADMap.containsKey(placementId)) return;
        Activity activity = this.cordova.getActivity();
        ATRewardVideoAd rewardVideoAd = new ATRewardVideoAd(activity, placementId);
        // 设置缓存
        mRewardVideoADMap.put(placementId, rewardVideoAd);
        mRewardVideoStatusMap.put(placementId, AD_STATUS_NONE);
        mRewardVideoPreloadCallbackMap.put(placementId, null);
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // 广告加载完毕, 即可显示广告
                Log.d(TAG, "onRewardedVideoAdLoaded");
                CallbackContext callbackContext = mRewardVideoPreloadCallbackMap.get(placementId);
                if (callbackContext != null) {
                    mRewardVideoPreloadCallbackMap.put(placementId, null);
                    callbackContext.success();
                }
                // 首次展示未缓存广告时
                if (mShowVideoADCallbackContext != null && placementId.equals(mShowVideoPlacementId)) {
                    Log.i(TAG, "[PreloadTrace]adPlay dirtect:" + placementId);
                    cordova.getActivity().runOnUiThread(() -> rewardVideoAd.show(cordova.getActivity()));
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                // 加载失败
                Log.d(TAG, "onRewardedVideoAdFailed");
                // 首次加载失败，需重载（循环加载）
                mRewardVideoStatusMap.put(placementId, AD_STATUS_NONE);
                // 预加载报错
                CallbackContext preContext = mRewardVideoPreloadCallbackMap.get(placementId);
                if (preContext != null) {
                    mRewardVideoPreloadCallbackMap.put(placementId, null);
                    preContext.error(AD_ERROR_CODE_ERROR);
                }
                // 有等待播放的请求时，通知js加载失败
                if (mShowVideoADCallbackContext != null && placementId.equals(mShowVideoPlacementId)) {
                    CallbackContext showContext = mShowVideoADCallbackContext;
                    mShowVideoADCallbackContext = null;

                    PluginResult plugResultCode = new PluginResult(PluginResult.Status.ERROR,
                            AD_ERROR_CODE_ERROR);
                    PluginResult plugResultDesc = new PluginResult(PluginResult.Status.ERROR,
                            adError.getDesc());
                    showContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            Arrays.asList(plugResultCode, plugResultDesc)));
                } else {
                    // 需重载（循环加载）
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _loadRewardVideoAD(rewardVideoAd, placementId);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onReward(ATAdInfo entity) {
                Log.d(TAG, "onReward");
                // Sdk Reward
                mRewardVideoStatusMap.put(placementId, AD_STATUS_REWARD);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                // 视频（或图片）开始播放
                //Returns this callback when video playback starts
                mRewardVideoStatusMap.put(placementId, AD_STATUS_START);
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                // 视频（或图片）播放结束
                //Returns this callback when the video play ends

            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                //Video playback fails
                Log.d(TAG, "onRewardedVideoAdPlayFailed");
                mRewardVideoStatusMap.put(placementId, AD_STATUS_NONE);
                // 预加载报错
                CallbackContext preContext = mRewardVideoPreloadCallbackMap.get(placementId);
                if (preContext != null) {
                    mRewardVideoPreloadCallbackMap.put(placementId, null);
                    preContext.error(AD_ERROR_CODE_ERROR);
                }
                if (mShowVideoADCallbackContext != null) {
                    CallbackContext showContext = mShowVideoADCallbackContext;
                    mShowVideoADCallbackContext = null;

                    PluginResult plugResultCode = new PluginResult(PluginResult.Status.ERROR,
                            AD_ERROR_CODE_ERROR);
                    PluginResult plugResultDesc = new PluginResult(PluginResult.Status.ERROR,
                            adError.getDesc());
                    showContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            Arrays.asList(plugResultCode, plugResultDesc)));
                } else {
                    // 需重载（循环加载）
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _loadRewardVideoAD(rewardVideoAd, placementId);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                // 点击视频（或图片）
            }

            @Override
            public void onRewardedVideoAdClosed( ATAdInfo entity) {
                //关闭视频激励广告
                Log.d(TAG, "onRewardedVideoAdClosed");
                int status = mRewardVideoStatusMap.containsKey(placementId) ? mRewardVideoStatusMap.get(placementId) : AD_STATUS_NONE;
                mRewardVideoStatusMap.put(placementId, AD_STATUS_NONE);
                if (mShowVideoADCallbackContext != null) {
                    CallbackContext savedShowContext = mShowVideoADCallbackContext;
                    mShowVideoADCallbackContext = null;
                    if (AD_STATUS_REWARD == status) {
                        // 调用js执行激励
                        savedShowContext.success();
                    } else if (AD_STATUS_START == status) {
                        savedShowContext.error(AD_ERROR_CODE_USER_CANCELED);
                    } else {
                        savedShowContext.error(AD_ERROR_CODE_ERROR);
                    }
                }
            }
        });
    }


    /**
     * 播放激励视频广告，已缓存时直接展示，否则先加载
     */
    private void PlayAD(JSONArray args, CallbackContext javaScriptContext) throws JSONException {

        // 校验是否正在播放中
        if (mShowVideoADCallbackContext != null) {
            Log.d(TAG, "RewardVideoAd playing");
            javaScriptContext.error(AD_ERROR_CODE_ERROR);
            return;
        }

        final String placementId = args.getString(0);

        // 参数校验
        if (placementId == null) {
            Log.d(TAG, "play video placementId is null");
            javaScriptContext.error(AD_ERROR_CODE_ERROR);
            return;
        }
        if (placementId.isEmpty()) {
            Log.d(TAG, "play video placementId is empty");
            javaScriptContext.error(AD_ERROR_CODE_ERROR);
            return;
        }

        // 首次调用时需要创建激励视频实例对象
        if (!mRewardVideoADMap.containsKey(placementId)) {
            this._createRewardVideoAd(placementId);
        }

        // 每次调用均需设置JS调用上下文
        mShowVideoADCallbackContext = javaScriptContext;
        mShowVideoPlacementId = placementId;
        // 将播放状态置空
        mRewardVideoStatusMap.put(placementId, AD_STATUS_NONE);

        final ATRewardVideoAd rewardVideoAd = mRewardVideoADMap.get(placementId);

        if (rewardVideoAd.isAdReady()) {
            Log.i(TAG, "[PreloadTrace]adPlay cached:" + placementId);
            cordova.getActivity().runOnUiThread(() -> rewardVideoAd.show(cordova.getActivity()));
        } else {
            _loadRewardVideoAD(rewardVideoAd, placementId);
        }
    }
}
