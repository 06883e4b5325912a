/*
 * Checks that a tracked auction stays in TrackingDb until its tracker post is accepted. With the
 * server answering 500, init's auction is posted once and stays stored; after the status becomes
 * 200, a screen-on broadcast causes a second post of the same auction, and the store empties.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class TrackingTest extends AdServerTest {
    @Test
    public void anAuctionIsKeptUntilItsTrackerEndpointAnswers200() throws Exception {
        // the server turns the interstitial off, so the prefetch auction is tracked as blocked
        server.trackerStatus = 500;
        ElviZaAds.init(app, "blocked-key");
        waitFor(() -> server.trackerPosts.size() == 1);
        // The failed post leaves exactly one auction stored.
        waitFor(() -> TrackingDb.getInstance(app).getAllAuctions().size() == 1);
        JSONObject auction = server.trackerPosts.get(0).getJSONArray("auctions").getJSONObject(0);
        assertEquals("blked_ad_control", auction.getJSONArray("trackers").getJSONObject(0).getString("measure"));
        // The trailing space makes the id match whole, so a longer id that starts with this one
        // cannot satisfy the check.
        String trackerEndpoint = "POST /trk/" + auction.getString("id") + " ";
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(trackerEndpoint)));

        server.trackerStatus = 200;
        // Screen-on is what prompts the resend of stored auctions here.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> server.trackerPosts.size() == 2);
        waitFor(() -> TrackingDb.getInstance(app).getAllAuctions().isEmpty());
        // The second post carries the same id, so the stored auction was resent rather than
        // replaced by a new one.
        assertEquals(auction.getString("id"),
                server.trackerPosts.get(1).getJSONArray("auctions").getJSONObject(0).getString("id"));
    }
}
