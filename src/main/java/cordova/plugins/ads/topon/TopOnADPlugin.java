package cordova.plugins.ads.topon;

import android.view.View;
import android.view.ViewGroup;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import cordova.plugins.ads.ADPluginBase;

public class TopOnADPlugin extends ADPluginBase {

    @Override
    protected String getPluginName() {
        return "TopOn";
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        String appId = this.webView.getPreferences().getString("TOPON_ADS_APP_ID", null);
        String appKey = this.webView.getPreferences().getString("TOPON_ADS_APP_KEY", null);
        ATSDK.init(this.cordova.getContext().getApplicationContext(), appId, appKey);
        OnInitSuccess();
    }

    @Override
    protected SplashADBase createSplash() {
        return new TopOnSplashAD();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new TopOnInterstitialAD();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new TopOnRewardedVideoAD();
    }

    @Override
    protected int getBannerADType() {
        return BANNER_AD_TYPE_VIEW;
    }

    @Override
    protected BannerADBase createBanner() {
        return new TopOnBannerAD();
    }

    /** Maps the TopOn interstitial events onto the base's events; the splash is an interstitial too. */
    private ATInterstitialListener interstitialListener(final IADEventsHandler callback, final Runnable onLoaded) {
        return new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                callback.onLoadSuccess();
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                callback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getDesc());
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                callback.onClick();
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                callback.onShow();
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                callback.onClose(true);
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                callback.onShowFailed(AD_ERROR_CODE_ERROR, adError.getDesc());
            }
        };
    }

    private class TopOnSplashAD extends SplashADBase {
        private ATInterstitial mSplashAd;

        @Override
        protected void Show(ViewGroup container) {
            mSplashAd = new ATInterstitial(cordova.getActivity(), mPlacementID);
            mSplashAd.setAdListener(interstitialListener(mCallback, new Runnable() {
                @Override
                public void run() {
                    mSplashAd.show(cordova.getActivity());
                }
            }));
            mSplashAd.load();
        }

        @Override
        protected void Dispose() {
            mSplashAd = null;
        }
    }

    private class TopOnInterstitialAD extends InterstitialADBase {
        private ATInterstitial mInterstitialAd;

        @Override
        protected void Load() {
            mInterstitialAd = new ATInterstitial(cordova.getActivity(), mPlacementID);
            mInterstitialAd.setAdListener(interstitialListener(mCallback, null));
            mInterstitialAd.load();
        }

        @Override
        protected void Show() {
            mInterstitialAd.show(cordova.getActivity());
        }

        @Override
        protected void Dispose() {
            mInterstitialAd = null;
        }
    }

    private class TopOnRewardedVideoAD extends RewardedVideoADBase {
        private ATRewardVideoAd mRewardVideoAd;
        private boolean mRewarded = false;

        @Override
        protected void Load() {
            mRewardVideoAd = new ATRewardVideoAd(cordova.getActivity(), mPlacementID);
            mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getDesc());
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                    mCallback.onShow();
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                    mCallback.onShowFailed(AD_ERROR_CODE_ERROR, adError.getDesc());
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo entity) {
                    mCallback.onClose(mRewarded);
                }

                @Override
                public void onReward(ATAdInfo entity) {
                    mRewarded = true;
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                    mCallback.onClick();
                }
            });
            mRewardVideoAd.load();
        }

        @Override
        protected void Show() {
            mRewardVideoAd.show(cordova.getActivity());
        }

        @Override
        protected void Dispose() {
            mRewardVideoAd = null;
        }
    }

    private class TopOnBannerAD extends BannerADBase {
        private ATBannerView mBannerView;

        @Override
        protected void Load() {
            mBannerView = new ATBannerView(cordova.getActivity());
            mBannerView.setPlacementId(mPlacementID);
            mBannerView.setBannerAdListener(new ATBannerListener() {
                @Override
                public void onBannerLoaded() {
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onBannerFailed(AdError adError) {
                    mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getDesc());
                }

                @Override
                public void onBannerClicked(ATAdInfo entity) {
                    mCallback.onClick();
                }

                @Override
                public void onBannerShow(ATAdInfo entity) {
                    mCallback.onShow();
                }

                @Override
                public void onBannerClose(ATAdInfo entity) {
                    mCallback.onClose(false);
                }

                @Override
                public void onBannerAutoRefreshed(ATAdInfo entity) {
                }

                @Override
                public void onBannerAutoRefreshFail(AdError adError) {
                }
            });
            mBannerView.loadAd();
        }

        // A BANNER_AD_TYPE_VIEW banner is shown by the base placing getBannerView()
        @Override
        protected void Show() {
        }

        @Override
        protected void Dispose() {
            mBannerView.destroy();
            mBannerView = null;
        }

        @Override
        protected boolean hasOnShowEvent() {
            return true;
        }

        @Override
        protected View getBannerView() {
            return mBannerView;
        }
    }
}
