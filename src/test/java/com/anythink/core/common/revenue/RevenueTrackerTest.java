package com.anythink.core.common.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.anythink.core.common.OfferManager;
import com.anythink.core.common.PacketServer;
import com.anythink.core.common.base.AdAdapter;
import com.anythink.core.common.base.SdkManager;
import com.anythink.core.common.concurrent.task.TaskExecutor;
import com.anythink.core.common.entity.AdData;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.BidResult;
import com.anythink.core.common.entity.Offer;
import com.anythink.core.common.entity.PriceInfo;
import com.anythink.core.config.ConfigManager;
import com.anythink.core.config.PlacementConfig.PlacementUnit;
import com.anythink.core.config.PlacementConfig;
import com.anythink.core.config.PlacementStore;
import com.anythink.core.config.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RevenueTrackerTest {
    private static final String APP_ID = "a5f0000000000";
    private static final ServerConfig HTTP = new ServerConfig(null, 0, 0, null, null, null);

    private RevenueTracker start(ServerConfig config) {
        Context context = RuntimeEnvironment.getApplication();
        SdkManager.getInstance().init(context, APP_ID);
        ConfigManager.getInstance(context).putServerConfig(APP_ID, config);
        return RevenueTracker.getInstance(context);
    }

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void purchaseRepricesCachedBidsThenTracksAndSends() throws Exception {
        RevenueTracker tracker = start(HTTP);
        List<Boolean> shownUpdates = new ArrayList<>();
        PlacementUnit shown = new PlacementUnit(1, 2.5, new PriceInfo(2.5) {
            @Override
            public void updatePrice(boolean isShown, double price) {
                shownUpdates.add(isShown);
                super.updatePrice(isShown, price);
            }
        });
        PlacementUnit bidding = new PlacementUnit(2, 0.8, new PriceInfo(0.8));
        PlacementUnit notListed = new PlacementUnit(3, 0.6, new PriceInfo(0.6));
        PlacementUnit notBidding = new PlacementUnit(4, 0.7, new PriceInfo(0.7));
        List<PlacementUnit> units = Arrays.asList(shown, bidding, notListed, notBidding);
        PlacementStore.getInstance(RuntimeEnvironment.getApplication()).putPlacementConfig("p1", new PlacementConfig(
                "{\"1\":{\"token\":\"abc123\"},\"2\":{\"rtye\":2}}", Arrays.asList("2", "4"), units));
        for (PlacementUnit unit : units) {
            AdSource source = new AdSource(unit != notBidding, new AdAdapter(unit));
            OfferManager.getInstance().putBidResult("p1", unit, new BidResult(source));
        }

        tracker.trackPurchase(new Offer("1", 7, "p1", "USD", 2500, "order-1"), shown);
        drain();

        assertEquals(Collections.singletonList(true), shownUpdates);
        assertEquals(2.5, bidding.getPriceInfo().price, 0);
        assertEquals(0.6, notListed.getPriceInfo().price, 0);
        assertEquals(0.7, notBidding.getPriceInfo().price, 0);
        assertTrue(logs("EventTracker").get(0).startsWith("type=4 adType=1"));
        assertTrue(logs("EventReporter").get(0).startsWith("post reportType=0 type=4 adType=1"));
    }

    @Test
    public void event2IsTrackedAndSent() throws Exception {
        start(HTTP).trackEvent2(2, new AdData("3"));
        drain();

        assertTrue(logs("EventTracker").get(0).startsWith("type=2 adType=3"));
        assertTrue(logs("EventReporter").get(0).startsWith("post reportType=0 type=2 adType=3"));
    }

    @Test
    public void exceptedOffersAndApiTypesAreTrackedNotSent() throws Exception {
        RevenueTracker tracker = start(new ServerConfig(null, 0, 0, null, "[\"5\",\"9\"]", Collections.singletonMap("2", "3,4")));
        tracker.trackEvent2(1, new Offer("1", 9, "p2", "USD", 1, "order-2"));
        tracker.trackEvent2(2, new AdData("4"));
        tracker.trackEvent2(2, new AdData("1"));
        drain();

        assertEquals(3, logs("EventTracker").size());
        assertEquals(1, logs("EventReporter").size());
        assertTrue(logs("EventReporter").get(0).startsWith("post reportType=0 type=2 adType=1"));
    }

    @Test
    public void sendsByReportType() throws Exception {
        try (PacketServer server = new PacketServer()) {
            RevenueTracker tracker = start(server.config(1));
            tracker.trackEvent2(1, new AdData("1"));
            assertEquals(1, server.packets.poll(10, TimeUnit.SECONDS)[2]);
            start(server.config(2)).trackEvent2(2, new AdData("1"));
            assertEquals(2, server.packets.poll(10, TimeUnit.SECONDS)[2]);
            start(server.config(3)).trackEvent2(3, new AdData("1"));
            drain();
            SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), "unconfigured");
            tracker.trackEvent2(5, new AdData("1"));
            drain();

            assertNull(server.packets.poll());
            List<String> posts = logs("EventReporter");
            assertEquals(3, posts.size());
            assertTrue(posts.get(0).startsWith("post reportType=2 type=2"));
            assertTrue(posts.get(1).startsWith("post reportType=3 type=3"));
            assertTrue(posts.get(2).startsWith("post reportType=0 type=5"));
        }
    }
}
