/*
 * Turns mediation events into rows in TrackingDb and posts everything stored as one JSON payload
 * to a tracking endpoint. The public track methods build an item from a Mediator, a Partner or raw
 * values and pass it to saveAuctionItem. That method stores the item on the WorkQueueManager
 * queue, and only trackEventImmediate makes it post right away. sendTrackers stores a list of
 * mediators and posts only when none has won. buildPayload gathers all stored auctions, and a post
 * answered with HTTP 200 deletes every stored row; otherwise the rows stay for a later post.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingHelper {

    private static final String tag = "TrackingHelper";


    /**
     * Used both as a key inside the extra3 JSON and as a key in each tracker object of the
     * payload.
     */
    private static final String pfrKey = "pfr";
    private static final String bidderKey = "bidder";

    /**
     * Private so the class is used only through its static methods.
     */
    private TrackingHelper() {
    }


    /**
     * Public entry to buildMediatorItem, used by sendTrackers.
     */
    public static TrackingDb.AuctionItem toAuctionItem(Mediator mediator) {
        return buildMediatorItem(mediator);
    }


    /**
     * True as soon as one mediator's status name equals the WON status name; mediators with a null
     * status are skipped.
     */
    private static boolean hasWonMediator(List<Mediator> mediators) {
        for (int i = 0; i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);
            if (mediator.getStatus() != null &&  (mediator.getStatus().getStatusName().equals(LVDOConstants.LVDOAdStatus.WON.getStatusName()))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Takes a raw List, so its elements are treated as Mediator only when hasWonMediator reads
     * them.
     */
    public static boolean hasWon(List mediators) {
        return hasWonMediator(mediators);
    }

    /**
     * On the work queue, stores one item per mediator, then builds a payload from every stored
     * auction, not only these mediators. Example: three mediators with one WON are stored but not
     * posted; they go out with a later post.
     */
    public static void sendTrackers(final Context ctx, final List<Mediator> mediators) {

        WorkQueueManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks the shared TrackingDb instance, the same monitor its synchronized
                    // methods and saveAuctionItem use, so the store-then-post sequence is not
                    // interleaved; the nested locks are reentrant.
                    synchronized (TrackingDb.getInstance(ctx)) {
                        String sdkRequestEndpoint = null;
                        for (int i = 0; mediators != null && i < mediators.size(); i++) {
                            Mediator mediator = mediators.get(i);
                            // The endpoint comes from the first mediator that returns a non-null
                            // tracker endpoint.
                            if (sdkRequestEndpoint == null) {
                                sdkRequestEndpoint = mediator.getTrackerEndPoint();
                            }

                            TrackingDb trackingDb = TrackingDb.getInstance(ctx);

                            TrackingDb.AuctionItem item = toAuctionItem(mediator);

                            trackingDb.createAuctionItem(item);
                        }

                        JSONObject payload = buildPayload(ctx);

                        int numAuctions = 1;

                        if (!hasWon(mediators) && sdkRequestEndpoint != null) {
                            HttpMessage hm = new HttpMessage(sdkRequestEndpoint);

                            HttpMessage.HttpResponse result = hm.post(payload.toString());

                            ChocolateLogger.d(tag, "trackEventSendImmediate: result: " + result);
                            // Any other status leaves the rows stored, so they are sent again with
                            // the next post.
                            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                                // sent: clear the stored auctions
                                TrackingDb.getInstance(ctx).deleteAllAuctions();

                                ChocolateLogger.i(tag, "posted tracker (" + numAuctions + "): " + sdkRequestEndpoint);
                            }
                        }

                    }
                } catch (Throwable ignored) {
                    // Stored rows are kept, so the next successful post carries them.
                    ChocolateLogger.e(tag, "trackEventSendImmediate() failed, will re-try later.", ignored);

                }
            }
        });
    }

    public static void trackMediator(Context ctx, final Mediator mediator) {
        TrackingDb.AuctionItem item = buildMediatorItem(mediator);

        saveAuctionItem(ctx, false, item);
    }

    /**
     * Uses the mediator's status name as the measure, its prefetch flag as pfr, its partner's
     * fields, and its tracker endpoint as the post URL kept in extra1.
     */
    private static TrackingDb.AuctionItem buildMediatorItem(final Mediator mediator) {

        LVDOConstants.LVDOAdStatus status = mediator.getStatus();
        return buildAuctionItem(
                mediator.getAuctionId(),
                status.getStatusName(), // measure
                "" + mediator.isPrefetch(), // pfr
                mediator.mPartner.getPartnerId(), // partnerId
                "" + mediator.mPartner.getYield(),  // yield
                mediator.mPartner.getBidder(),
                "" + mediator.mPartner.getPriority(), // pri
                "" + mediator.getResponseTime(), // responseTime
                mediator.getAuctionSecret(), // auctionSecret
                mediator.getTrackerEndPoint() // page
        );
    }

    /**
     * Like trackMediator, but the caller chooses the measure and no pfr is recorded.
     */
    public static void trackMediatorMeasure(Context ctx, Mediator mediator, String measure) {
        TrackingDb.AuctionItem item = buildMediatorItemWithMeasure(mediator, measure);

        saveAuctionItem(ctx, false, item);
    }

    /**
     * Stores a partner event under the mediator's auction, with the caller's response time and
     * measure.
     */
    public static void trackPartnerEvent(Context ctx, final Mediator mediator, final Partner partner, int responseTime, String measure) {

        TrackingDb.AuctionItem item = buildPartnerItem(mediator, partner, responseTime, measure);

        saveAuctionItem(ctx, false, item);
    }

    /**
     * Each GDPR event gets its own new auction; its status in extra2 later sets hasGDPR, which
     * adds ifa and apikey to the payload.
     */
    public static void trackGdpr(Context ctx, int status) {

        TrackingDb.AuctionItem item = newGdprItem(status);

        saveAuctionItem(ctx, false,item);
    }

    /**
     * Stores a standalone event under a new random auction id, posted with the next payload.
     */
    public static void trackEvent(Context ctx, String partnerId, String measure, String pfr) {

        TrackingDb.AuctionItem item = newAuctionItem(partnerId, measure, pfr);

        saveAuctionItem(ctx, false, item);
    }

    /**
     * The only entry that passes force=true, so the item is stored and everything stored is posted
     * at once to page.
     */
    public static void trackEventImmediate(Context ctx, String auctionId, String measure, String partnerId, String yieldValue, String bidder, String pri,  String responseTime, String auctionSecret, String page) {
        TrackingDb.AuctionItem item = buildAuctionItem(auctionId, measure, null, partnerId, yieldValue, bidder, pri, responseTime, auctionSecret, page);

        saveAuctionItem(ctx, true, item);
    }


    /**
     * Builds {"auctions":[...]}, with one object per stored auction holding id, optional secret
     * and a trackers array. Empty item fields are left out. When any item has extra2, it adds a
     * top-level "hasGDPR" flag that buildPayload reads.
     */
    private static JSONObject buildAuctionsJson(Context ctx) throws JSONException {
        JSONObject result = new JSONObject();


        JSONArray auctions = new JSONArray();


        List<TrackingDb.Auction> dbAuctions = TrackingDb.getInstance(ctx).getAllAuctions();

        for(int i = 0; i < dbAuctions.size(); i++) {
            TrackingDb.Auction auction = dbAuctions.get(i);

            JSONObject auctionJson = new JSONObject();

            auctionJson.put("id", auction.auctionId);

            String auctionSecret = getSecretOfFirstItem(auction);

            if(!TextUtils.isEmpty(auctionSecret)) {
                auctionJson.put("secret", auctionSecret);
            }

            JSONArray trackers = new JSONArray();
            for(int j = 0; j < auction.items.size(); j++) {
                TrackingDb.AuctionItem item = auction.items.get(j);

                JSONObject tracker = new JSONObject();

                if (!TextUtils.isEmpty(item.measure)) {
                    tracker.put("measure", item.measure);
                }

                if (!TextUtils.isEmpty(item.timestamp)) {
                    tracker.put("timestamp", item.timestamp);
                }

                if (!TextUtils.isEmpty(item.partnerId)) {
                    tracker.put("partner_id", item.partnerId);
                }

                if (!TextUtils.isEmpty(item.pri)) {
                    tracker.put("pri", item.pri);
                }

                if (!TextUtils.isEmpty(item.responseTime)) {
                    tracker.put("response_time", item.responseTime);
                }

                if (!TextUtils.isEmpty(item.yieldValue)) {
                    tracker.put("yield", item.yieldValue);
                }

                if (!TextUtils.isEmpty(item.extra2)) {
                    tracker.put("gdpr_status", Integer.valueOf(item.extra2));
                    result.put("hasGDPR", true);
                }

                // extra3 is parsed as JSON to copy pfr and bidder; if parsing fails, the error is
                // logged and the tracker is kept without them.
                if (!TextUtils.isEmpty(item.extra3)) {
                    try {
                        JSONObject extra3Json = new JSONObject(item.extra3);

                        if (extra3Json.has(pfrKey)) {
                            tracker.put(pfrKey, extra3Json.getString(pfrKey));
                        }
                        if (extra3Json.has(bidderKey)) {
                            tracker.put(bidderKey, extra3Json.getString(bidderKey));
                        }
                    } catch (Exception ignored) {
                        ChocolateLogger.e(tag, "getAuctions (extra3, pfr, bidder): ", ignored);

                    }
                }
                trackers.put(tracker);
            }

            auctionJson.put("trackers", trackers);

            auctions.put(auctionJson);
        }


        result.put("auctions", auctions);

        return result;
    }

    /**
     * On the work queue, stores the item under the shared lock. When force is set, it posts the
     * full payload to the item's extra1 URL and deletes all stored rows on HTTP 200. Post errors
     * are logged, and the stored rows remain.
     */
    private static void saveAuctionItem(final Context ctx, final boolean force, final TrackingDb.AuctionItem item) {

        WorkQueueManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {

                synchronized (TrackingDb.getInstance(ctx)) {
                    TrackingDb.getInstance(ctx).createAuctionItem(item);

                    if (force) {
                        try {
                            String page = item.extra1;

                            JSONObject payload = buildPayload(ctx);

                            HttpMessage hm = new HttpMessage(page);

                            HttpMessage.HttpResponse result = hm.post(payload.toString());

                            ChocolateLogger.d(tag, "saveAuctionItem: result: " + result);
                            if (result.statusCode == HttpURLConnection.HTTP_OK) {

                                // sent: clear the stored auctions
                                TrackingDb.getInstance(ctx).deleteAllAuctions();

                                ChocolateLogger.i(tag, "posted tracker (2): " + page);

                            }
                        } catch (Throwable ignored) {
                            ChocolateLogger.e(tag, "trackEventSendImmediate() failed", ignored);

                        }
                    }
                }
            }
        });
    }

    /**
     * A random UUID keeps each event in its own auction; pfr goes into the extra3 JSON with no
     * bidder.
     */
    private static TrackingDb.AuctionItem newAuctionItem(String partnerId, String measure, String pfr) {
        TrackingDb.AuctionItem result = new TrackingDb.AuctionItem();

        result.auctionId = UUID.randomUUID().toString();
        result.measure = measure;
        result.partnerId = partnerId;
        result.timestamp = LVDOAdUtil.formatCurrentTime();

        result.extra1 = "https://tracking.example/trk";

        result.extra3 = buildPfrBidderExtra(pfr, null);

        return result;
    }

    /**
     * Example: status 1 is stored in extra2 as "1" and later sent as the number 1 under
     * gdpr_status.
     */
    private static TrackingDb.AuctionItem newGdprItem(int status) {
        TrackingDb.AuctionItem result = new TrackingDb.AuctionItem();

        result.auctionId = UUID.randomUUID().toString();
        result.measure = "gdpr";
        result.timestamp = LVDOAdUtil.formatCurrentTime();

        result.extra1 = "https://tracking.example/trk";
        result.extra2 = "" + status;

        return result;
    }


    /**
     * Timestamps the item when it is built, not when the queue stores it; page goes into extra1,
     * and pfr and bidder go into the extra3 JSON.
     */
    private static TrackingDb.AuctionItem buildAuctionItem(String auctionId, String measure, String pfr, String partnerId, String yieldValue, String bidder, String pri, String responseTime, String auctionSecret, String page) {
        TrackingDb.AuctionItem result = new TrackingDb.AuctionItem();

        result.auctionId = auctionId;
        result.measure = measure;
        result.partnerId = partnerId;
        result.yieldValue = yieldValue;
        result.pri = pri;
        result.responseTime = responseTime;
        result.timestamp = LVDOAdUtil.formatCurrentTime();
        result.auctionSecret = auctionSecret;
        result.extra1 = page;

        result.extra3 = buildPfrBidderExtra(pfr, bidder);

        return result;
    }

    /**
     * Adds only non-blank values. Example: pfr "true" with a null bidder gives {"pfr":"true"}, and
     * both blank give "{}". Any exception from put is swallowed, so the text of the object as
     * built is returned.
     */
    private static String buildPfrBidderExtra(String pfr, String bidder) {
        JSONObject o = new JSONObject();

        try {

            if (pfr != null && !pfr.trim().isEmpty()) {
                o.put(pfrKey, pfr);
            }

            if (bidder != null && !bidder.trim().isEmpty()) {
                o.put(bidderKey, bidder);
            }

        }
        catch(Exception ignored) {

        }
        return o.toString();
    }

    private static TrackingDb.AuctionItem buildMediatorItemWithMeasure(final Mediator mediator, String measure) {
        return buildAuctionItem(
                mediator.getAuctionId(), // auctionId
                measure, // measure
                null, // pfr
                mediator.mPartner.getPartnerId(), //partnerId
                "" + mediator.mPartner.getYield(), // yieldValue
                mediator.mPartner.getBidder(), // bidder
                "" + mediator.mPartner.getPriority(), //  pri
                "" + mediator.getResponseTime(), // responseTime
                mediator.getAuctionSecret(), // auctionSecret
                mediator.getTrackerEndPoint() // page
        );
    }


    /**
     * Takes partner, priority, yield and bidder from the given partner, but the auction id, secret
     * and endpoint from the mediator, so the event is grouped under the mediator's auction.
     */
    private static TrackingDb.AuctionItem buildPartnerItem(final Mediator mediator,
                                                           final Partner partner,
                                                           final int responseTime, String measure) {
        return buildAuctionItem(
                mediator.getAuctionId(), // auctionId
                measure, // measure
                null, // pfr
                partner.getPartnerId(), //partnerId
                "" + partner.getYield(), // yieldValue
                partner.getBidder(), // bidder
                "" + partner.getPriority(), //  pri
                "" + responseTime, // responseTime
                mediator.getAuctionSecret(), // auctionSecret
                mediator.getTrackerEndPoint() // page
        );
    }

    /**
     * Wraps the auctions array with the SDK version and adds the ad identifier and API key only
     * when some stored item carries a GDPR status.
     */
    public static JSONObject buildPayload(Context ctx) throws JSONException {
        JSONObject payload = new JSONObject();

        payload.put("version", LVDOConstants.SDK_VERSION);

        JSONObject auctions = buildAuctionsJson(ctx);

        payload.put("auctions", auctions.getJSONArray("auctions"));

        if(auctions.has("hasGDPR")) {
            payload.put("ifa", LVDOAdUtil.getAdIdentifier(ctx));
            payload.put("apikey", "" + LVDOAdUtil.loadApiKey(ctx));
        }
        return payload;
    }

    /**
     * The auction-level secret is taken from the first item; with no items this returns null and
     * the "secret" field is left out.
     */
    private static String getSecretOfFirstItem(TrackingDb.Auction auction) {
        if(auction.items != null && !auction.items.isEmpty()) {
            return auction.items.get(0).auctionSecret;
        }
        return null;
    }
}
