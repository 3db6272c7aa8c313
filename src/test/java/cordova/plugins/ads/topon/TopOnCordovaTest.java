package cordova.plugins.ads.topon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATSDK;
import com.anythink.core.common.base.SdkManager;
import com.anythink.interstitial.api.ATInterstitial;
import com.evrivio.lobby.LobbyHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TopOnCordovaTest {
    private static final String T = "TopOnCordova";
    private static final int OK = PluginResult.Status.OK.ordinal();
    private final LobbyHarness app = new LobbyHarness();

    @Test
    public void startHandsConfigAppIdToSdk() {
        assertEquals("a5f0000000000", SdkManager.getInstance().getAppId());
    }

    @Test
    public void preloadVideoLoadsAndRefusesEmptyOrRepeated() throws Exception {
        assertEquals("-3", app.exec(T, "preloadVideo", "[\"\"]").await().getMessage());
        LobbyHarness.Callback first = app.exec(T, "preloadVideo", "[\"v1\"]");
        assertEquals("-3", app.exec(T, "preloadVideo", "[\"v1\"]").results.get(0).getMessage());
        assertEquals(OK, first.await().getStatus());
    }

    @Test
    public void playAdLoadsShowsAndRewards() throws Exception {
        LobbyHarness.Callback play = app.exec(T, "playAD", "[\"v2\"]");
        assertEquals("-3", app.exec(T, "playAD", "[\"v2\"]").results.get(0).getMessage());
        assertEquals(OK, play.await().getStatus());
        // preloaded: shown from the cache
        assertEquals(OK, app.exec(T, "preloadVideo", "[\"v2\"]").await().getStatus());
        assertEquals(OK, app.exec(T, "playAD", "[\"v2\"]").await().getStatus());
    }

    @Test
    public void playAdShowsOnlyItsOwnPlacement() throws Exception {
        LobbyHarness.Callback other = app.exec(T, "preloadVideo", "[\"v5\"]");
        LobbyHarness.Callback play = app.exec(T, "playAD", "[\"v6\"]");
        LobbyHarness.idle();
        assertEquals(OK, other.results.get(0).getStatus());
        assertEquals(OK, play.results.get(0).getStatus());
        // v5 is still loaded: shown at once
        assertEquals(OK, app.exec(T, "playAD", "[\"v5\"]").results.get(0).getStatus());
        // another placement failing to load leaves the pending play waiting for its own
        ATSDK.init(app.activity, "", null);
        app.exec(T, "preloadVideo", "[\"v9\"]");
        play = app.exec(T, "playAD", "[\"v10\"]");
        shadowOf(getMainLooper()).runOneTask();
        ATSDK.init(app.activity, "a5f0000000000", null);
        assertEquals(OK, play.await().getStatus());
    }

    @Test
    public void playAdTellsJsWhyTheLoadFailed() throws Exception {
        ATSDK.init(app.activity, "", null);
        PluginResult result = app.exec(T, "playAD", "[\"v4\"]").await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("-3", result.getMultipartMessage(0).getMessage());
        assertTrue(result.getMultipartMessage(1).getStrMessage().contains("app id"));
    }

    @Test
    public void bannerGoesToBottomIsReplacedAndTakenOff() throws Exception {
        app.exec(T, "showBanner", "[{\"adUnitId\":\"b1\"}]");
        LobbyHarness.idle();
        ATBannerView first = banner();
        assertNotNull(first);
        assertTrue(messages(T).contains("onBannerShow"));
        app.exec(T, "showBanner", "[{\"adUnitId\":\"b2\"}]");
        LobbyHarness.idle();
        assertNotSame(first, banner());
        assertNull(first.getParent());
        app.exec(T, "hideBanner", "[]");
        LobbyHarness.idle();
        assertNull(banner());
    }

    @Test
    public void interstitialIsShownAndNextPreloaded() throws Exception {
        TopOnCordova plugin = app.plugin(T);
        app.exec(T, "preloadInterstitialAd", "[{\"adUnitId\":\"i1\"}]");
        LobbyHarness.idle();
        ATInterstitial loaded = plugin.mInterstitialAd;
        app.exec(T, "interstitialAd", "[{\"adUnitId\":\"i1\"}]");
        LobbyHarness.idle();
        assertNotSame(loaded, plugin.mInterstitialAd);
        List<String> events = messages(T);
        events.removeIf(m -> !m.startsWith("onInterstitial"));
        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdShow", "onInterstitialAdClose",
                "onInterstitialAdLoaded"), events);
    }

    @Test
    public void splashLoadsThenShows() throws Exception {
        app.exec(T, "splashAd", "[{\"adUnitId\":\"s1\"}]");
        assertTrue(messages("anythink").isEmpty());
        LobbyHarness.idle();
        assertEquals(List.of("interstitial shown: s1"), messages("anythink"));
    }

    @Test
    public void resetDestroysBannersAndClearsVideoState() throws Exception {
        app.exec(T, "showBanner", "[{\"adUnitId\":\"b1\"}]");
        LobbyHarness.idle();
        ATBannerView before = banner();
        LobbyHarness.Callback pending = app.exec(T, "preloadVideo", "[\"v3\"]");
        app.plugin(T).onReset();
        LobbyHarness.idle();
        assertNull(banner());
        assertTrue(pending.results.isEmpty());
        // no longer "preloading": a new preload is taken
        assertEquals(OK, app.exec(T, "preloadVideo", "[\"v3\"]").await().getStatus());
        app.exec(T, "showBanner", "[{\"adUnitId\":\"b1\"}]");
        LobbyHarness.idle();
        assertNotSame(before, banner());
        // a play pending at the reset does not block the next one
        app.exec(T, "playAD", "[\"v7\"]");
        app.plugin(T).onReset();
        assertEquals(OK, app.exec(T, "playAD", "[\"v7\"]").await().getStatus());
        // a failed load's retry, due after the reset
        ATSDK.init(app.activity, "", null);
        app.exec(T, "preloadVideo", "[\"v8\"]").await();
        app.plugin(T).onReset();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The one banner in the activity's content view (its container at the bottom), or null. */
    private ATBannerView banner() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        ATBannerView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildAt(0) instanceof ATBannerView) {
                assertNull(found);
                assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity);
                found = (ATBannerView) ((FrameLayout) child).getChildAt(0);
            }
        }
        return found;
    }

    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }
}
