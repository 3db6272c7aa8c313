/*
 * Records ad events on a background task, and for type-4 events also reprices cached bidding
 * sources and forwards revenue to Adjust and AppsFlyer before the record is queued in the base
 * tracker's batch. Each call builds an EventRecord and hands it to EventTracker first. It then
 * drops the record from the batch if the server config lists its offer id, or its ad type for that
 * event type, as excepted. Records that pass are added through the base class, which later calls
 * sendEvents with a list. sendEvents chooses BatchSender, EventReporter or both from the server
 * config's report type.
 */
package com.anythink.core.common.revenue;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.anythink.core.config.ConfigManager;
import com.anythink.core.config.PlacementConfig;
import com.anythink.core.config.PlacementStore;
import com.anythink.core.config.ServerConfig;
import com.anythink.core.common.BaseTracker;
import com.anythink.core.common.EventTracker;
import com.anythink.core.common.Logger;
import com.anythink.core.common.OfferManager;
import com.anythink.core.common.base.SdkManager;
import com.anythink.core.common.concurrent.task.TaskExecutor;
import com.anythink.core.common.entity.AdData;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.BidResult;
import com.anythink.core.common.entity.EventRecord;
import com.anythink.core.common.entity.Offer;
import com.anythink.core.common.entity.PriceInfo;
import com.anythink.core.common.net.EventReporter;
import com.anythink.core.common.socket.BatchSender;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RevenueTracker extends BaseTracker<EventRecord> {

    /**
     * Lazily created singleton; the Context given on the first getInstance call is the one kept,
     * and later calls ignore their argument.
     */
    private static RevenueTracker instance;

    private RevenueTracker(Context context) {
        super(context);
    }

    /**
     * single mode
     */
    public static synchronized RevenueTracker getInstance(Context context) {
        if (instance == null) {
            instance = new RevenueTracker(context);
        }
        return instance;
    }

    /**
     * Passes no placement unit and a requestTime of -1, so the record is stamped with the time the
     * background task runs.
     */
    public synchronized void trackEvent2(int event, AdData offer) {
        trackWithCallback(event, offer, null, -1);
    }

    /**
     * Type 4 is the only path that triggers repricing and the Adjust and AppsFlyer revenue reports
     * below.
     */
    public synchronized void trackPurchase(AdData offer, PlacementConfig.PlacementUnit placementUnit) {
        trackWithCallback(4, offer, placementUnit, -1);
    }

    /**
     * The work is queued on TaskExecutor, so the synchronized modifier only guards submission, not
     * the run itself; a requestTime of zero or less means the current time is used.
     */
    public synchronized void trackWithCallback(final int type, final AdData adData, final PlacementConfig.PlacementUnit placementUnit, final long requestTime) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // For type 4 the unit's own price info is refreshed with its own price (flag true)
                // first, then other bidding units in the same placement are aligned to this unit's
                // ecpm.
                if (4 == type) {
                    PriceInfo priceInfo = placementUnit != null ? placementUnit.getPriceInfo() : null;
                    if (priceInfo != null) {
                        priceInfo.updatePrice(true, priceInfo.price);
                    }

                    if (adData instanceof Offer) {
                        applyPriceUpdate((Offer) adData, placementUnit);
                    }
                }

                ServerConfig serverConfig = ConfigManager.getInstance(SdkManager.getInstance().getContext()).getServerConfig(SdkManager.getInstance().getAppId());
                EventRecord eventRecord = new EventRecord();
                eventRecord.type = type;
                eventRecord.adData = adData;
                eventRecord.timestamp = requestTime > 0 ? requestTime : System.currentTimeMillis();
                // EventTracker receives the record before the exception checks, so excepted offers
                // still reach it; only the batch add at the end is skipped.
                EventTracker.getInstance(SdkManager.getInstance().getContext()).track(type, eventRecord, serverConfig);

                // The except list is a JSON array string and ids are compared as strings, so offer
                // id 123 matches either "123" or 123 in the array; a parse error is swallowed and
                // the record carries on.
                String exceptArray = serverConfig != null ? serverConfig.getExceptOfferIds() : null;
                if (!TextUtils.isEmpty(exceptArray) && adData instanceof Offer) {
                    try {
                        JSONArray jsonArray = new JSONArray(exceptArray);
                        int length = jsonArray.length();
                        String offerId = String.valueOf(((Offer) adData).getOfferId());

                        for (int i = 0; i < length; i++) {
                            if (TextUtils.equals(offerId, jsonArray.optString(i))) {
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }


                // Keys are event types in string form and each value is substring-matched against
                // the ad type, e.g. key "4" mapped to "banner,native" drops a type-4 record whose
                // ad type is "native".
                Map<String, String> exceptApiMap = serverConfig != null ? serverConfig.getExceptApiMap() : null;

                if (exceptApiMap != null && exceptApiMap.containsKey(String.valueOf(type))) {
                    String itemType = exceptApiMap.get(String.valueOf(type));
                    if (!TextUtils.isEmpty(itemType) && itemType.contains(adData.getAdType())) {
                        return;
                    }
                }


                // The placement's third-party config is a JSON object: key "1" holds an object
                // with the Adjust "token", key "2" an object for AppsFlyer; any exception here is
                // swallowed so the record still reaches addEvent.
                if (4 == type && adData instanceof Offer) {
                    Logger.getInstance();

                    Offer offer = (Offer) adData;
                    try {
                        if (offer != null) {
                            PlacementConfig unitConfig = PlacementStore.getInstance(SdkManager.getInstance().getContext()).getPlacementConfig(offer.getPlacementId());
                            if (unitConfig != null) {
                                String thirdStr = unitConfig.getThirdPartyConfig();

                                if (!TextUtils.isEmpty(thirdStr)) {
                                    JSONObject jsonObject = new JSONObject(thirdStr);
                                    JSONObject adjustJsonObject = jsonObject.optJSONObject("1");
                                    // 记录布点
                                    if (adjustJsonObject != null) {
                                        String adjustToken = adjustJsonObject.optString("token");
                                        if (!TextUtils.isEmpty(adjustToken)) {

                                            String currency = offer.getCurrency();
                                            // The stored price is divided by 1000, so a price of
                                            // 2500 is reported as revenue 2.5.
                                            double price = offer.getPrice() / 1000.0;
                                            String orderId = offer.getOrderId();
                                            try {
                                                AdjustEvent adjustEvent = new AdjustEvent(adjustToken);
                                                adjustEvent.setRevenue(price, currency);
                                                adjustEvent.setOrderId(orderId);
                                                Adjust.trackEvent(adjustEvent);
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }

                                    JSONObject appsFlyerJsonObject = jsonObject.optJSONObject("2");
                                    if (appsFlyerJsonObject != null) {
                                        int rtype = appsFlyerJsonObject.optInt("rtye");
                                        Map<String, Object> eventParams = new HashMap<>();
                                        eventParams.put("af_order_id", offer.getOrderId());
                                        eventParams.put("af_content_id", offer.getPlacementId());
                                        eventParams.put("af_content_type", offer.getAdType());
                                        // A "rtye" value of 2 sends the raw price; any other
                                        // value, including a missing key which optInt reads as 0,
                                        // sends price/1000, e.g. 1500 becomes 1.5.
                                        eventParams.put("af_revenue", rtype == 2 ? offer.getPrice() : offer.getPrice() / 1000.0);
                                        eventParams.put("af_currency", "USD");
                                        AppsFlyerLib.getInstance().trackEvent(SdkManager.getInstance().getContext(), "af_ad_view", eventParams);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                }

                // Reached only when neither except rule matched; the base class batches the record
                // for a later sendEvents call.
                RevenueTracker.super.addEvent(eventRecord);
            }
        });
    }


    @Override
    protected void sendEvents(List<EventRecord> recordList) {
        // Report type 1 sends through BatchSender only, type 2 through both EventReporter and
        // BatchSender, other types through EventReporter alone; with no config EventReporter is
        // used with type 0.
        ServerConfig config = ConfigManager.getInstance(SdkManager.getInstance().getContext()).getServerConfig(SdkManager.getInstance().getAppId());
        BatchSender sender;
        if (config != null) {
            switch (config.getReportType()) {
                case 1:
                    sender = new BatchSender(recordList);
                    sender.configure(1, config.getReportParam());
                    sender.send(null);
                    break;
                case 2:
                    new EventReporter(context, config.getReportType(), recordList).send(0, null);
                    sender = new BatchSender(recordList);
                    sender.configure(2, config.getReportParam());
                    sender.send(null);
                    break;
                default:
                    new EventReporter(context, config.getReportType(), recordList).send(0, null);
                    break;
            }
        } else {
            new EventReporter(context, 0, recordList).send(0, null);
        }
    }

    /**
     * 将同一广告位下其他已缓存的竞价广告源的价格更新为当前广告的价格。
     */
    private void applyPriceUpdate(Offer currentOffer, PlacementConfig.PlacementUnit currentUnit) {
        // Does nothing unless the placement config has both bid price unit ids and units; each
        // listed unit whose cached bid result has a bidding ad source gets its price info updated
        // with the current unit's ecpm and flag false.
        String placementId = currentOffer.getPlacementId();
        PlacementConfig placementConfig = PlacementStore.getInstance(context).getPlacementConfig(placementId);
        if (placementConfig == null) {
            return;
        }
        List<String> bidPriceUnitIds = placementConfig.getBidPriceUnitIds();
        if (bidPriceUnitIds == null || bidPriceUnitIds.size() == 0) {
            return;
        }
        List<PlacementConfig.PlacementUnit> listUnit = placementConfig.getUnits();
        if (listUnit == null || listUnit.size() == 0) {
            return;
        }

        for (PlacementConfig.PlacementUnit placementUnit : listUnit) {
            try {
                // unitId is compared in string form because the id list holds strings.
                if (bidPriceUnitIds.contains(String.valueOf(placementUnit.unitId))) {
                    BidResult bidResult = OfferManager.getInstance().getBidResult(placementId, placementUnit);

                    AdSource adSource = null;
                    if (bidResult != null) {
                        adSource = bidResult.getAdSource();
                    }

                    if (adSource != null && adSource.isBiddingType()) {
                        PriceInfo unitPriceInfo = adSource.getAdapter().getmUnitgroupInfo().getPriceInfo();
                        if (unitPriceInfo != null) {
                            unitPriceInfo.updatePrice(false, currentUnit.ecpm);
                        }
                    }
                }
            } catch (Throwable e) {
                // Errors are caught per unit, so one bad unit does not stop the rest of the loop.
                e.printStackTrace();
            }
        }
    }

}
