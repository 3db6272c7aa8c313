package cordova.plugins.ads.topon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.anythink.banner.api.ATBannerView;
import com.evrivio.lobby.LobbyHarness;

import cordova.plugins.ads.ADPluginBase;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TopOnADPluginTest {
    private static final String P = "TopOnADPlugin";
    private static final String BANNER = "[{\"adUnitId\":\"b1\",\"adExpireTime\":600000}]";
    private final LobbyHarness app = new LobbyHarness();

    private static void assertStatus(PluginResult.Status status, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
    }

    @Test
    public void preloadedVideoPlaysUntilRewarded() throws Exception {
        assertStatus(PluginResult.Status.OK, app.exec(P, "preloadVideo", "[\"v1\"]").await());
        assertStatus(PluginResult.Status.OK, app.exec(P, "playAD", "[\"v1\"]").await());
    }

    @Test
    public void interstitialsPreloadAndShowUntilClosed() throws Exception {
        assertStatus(PluginResult.Status.OK, app.exec(P, "preloadInterstitialAd", "[{\"adUnitId\":\"i1\"}]").await());
        assertStatus(PluginResult.Status.OK, app.exec(P, "interstitialAd", "[{\"adUnitId\":\"i2\"}]").await());
        assertTrue(shown("i2"));
    }

    @Test
    public void bannerShowsHidesAndIsReused() throws Exception {
        app.exec(P, "showBanner", BANNER);
        LobbyHarness.idle();
        ATBannerView banner = banner(app.activity.getWindow().getDecorView());
        assertNotNull(banner);
        app.exec(P, "hideBanner", "[]");
        LobbyHarness.idle();
        assertNull(banner.getParent());
        app.exec(P, "showBanner", BANNER);
        LobbyHarness.idle();
        assertSame(banner, banner(app.activity.getWindow().getDecorView()));
    }

    @Test
    public void splashShowsAtNextStartUntilCleared() throws Exception {
        app.exec(P, "updateSplashUnitID", "[\"s1\"]");
        restart();
        assertTrue(shown("s1"));
        ShadowLog.clear();
        app.exec(P, "updateSplashUnitID", "[\"\"]");
        restart();
        assertFalse(shown("s1"));
    }

    @Test
    public void unknownActionIsRefusedNativeActionsDoNothing() throws Exception {
        LobbyHarness.Callback cb = app.exec(P, "fly", "[]");
        assertStatus(PluginResult.Status.ERROR, cb.results.get(0));
        assertEquals("action [fly] not supported", cb.results.get(0).getStrMessage());
        for (String action : new String[] {"loadNativeAD", "onNativeClick", "onNativeShow"}) {
            cb = app.exec(P, action, "[\"n1\"]");
            LobbyHarness.idle();
            assertTrue(cb.results.isEmpty());
        }
    }

    @Test
    public void emptyUnitFailsToLoadWithErrorCode() throws Exception {
        PluginResult video = app.exec(P, "preloadVideo", "[\"\"]").await();
        PluginResult interstitial = app.exec(P, "preloadInterstitialAd", "[{\"adUnitId\":\"\"}]").await();
        PluginResult play = app.exec(P, "playAD", "[\"\"]").await();
        PluginResult show = app.exec(P, "interstitialAd", "[{\"adUnitId\":\"\"}]").await();
        for (PluginResult result : new PluginResult[] {video, interstitial, play, show}) {
            assertStatus(PluginResult.Status.ERROR, result);
            assertEquals(String.valueOf(ADPluginBase.AD_ERROR_CODE_ERROR), result.getMessage());
        }
    }

    @Test
    public void callsBeforeInitAreReplayedAfterItUntilReset() throws Exception {
        // started as PluginManager starts a plugin, after the app's own one had its SDK initialized
        TopOnADPlugin started = app.plugin(P);
        TopOnADPlugin plugin = new TopOnADPlugin();
        LobbyHarness.Callback first = new LobbyHarness.Callback();
        LobbyHarness.Callback second = new LobbyHarness.Callback();
        plugin.execute("preloadVideo", "[\"v1\"]", first);
        plugin.execute("preloadVideo", "[\"v2\"]", second);
        plugin.privateInitialize(P, started.cordova, started.webView, started.webView.getPreferences());
        shadowOf(getMainLooper()).runOneTask();
        // the page resets while the queue is being replayed: the call already taken still answers
        plugin.onReset();
        assertStatus(PluginResult.Status.OK, first.await());
        assertStatus(PluginResult.Status.OK, second.await());
    }

    /** A new start: its plugin's SDK is not initialized yet, so OnInitSuccess tries the splash. */
    private static void restart() throws Exception {
        new LobbyHarness();
        LobbyHarness.idle();
    }

    private static boolean shown(String unit) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("anythink")) {
            if (item.msg.equals("interstitial shown: " + unit)) {
                return true;
            }
        }
        return false;
    }

    private static ATBannerView banner(View view) {
        if (view instanceof ATBannerView) {
            return (ATBannerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ATBannerView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
