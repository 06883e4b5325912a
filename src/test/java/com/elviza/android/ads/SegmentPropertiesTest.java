/*
 * Runs the custom segment property store through set, get, delete-one and delete-all on the
 * Application context, reading the whole set back as a JSON object after each change.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SegmentPropertiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setGetDeleteOneAndAll() {
        ElviZaAds.setCustomSegmentProperty(app, "tier", "gold");
        ElviZaAds.setCustomSegmentProperty(app, "city", "Oslo");
        assertEquals("gold", ElviZaAds.getCustomSegmentProperty(app, "tier"));
        // The JSON text lists tier before city, the order the keys were set, so the stored object
        // keeps insertion order.
        assertEquals("{\"tier\":\"gold\",\"city\":\"Oslo\"}", ElviZaAds.getAllCustomSegmentProperties(app).toString());

        ElviZaAds.deleteCustomSegmentProperty(app, "tier");
        // A deleted key reads back as null.
        assertNull(ElviZaAds.getCustomSegmentProperty(app, "tier"));
        assertEquals("{\"city\":\"Oslo\"}", ElviZaAds.getAllCustomSegmentProperties(app).toString());

        ElviZaAds.deleteAllCustomSegmentProperties(app);
        // With no properties left the whole-set getter returns null, not an empty object.
        assertNull(ElviZaAds.getAllCustomSegmentProperties(app));
    }
}
