/*
 * Two callbacks: a CPM price as a float and a priority as an int.
 */
package com.elviza.android.ads;

/**
 * Hears the bid price (CPM) and priority level that an own ad's VAST response carries.
 */
interface CPMBidderListener {
    void onPriceCPMUpdated(float cpm);

    void onPriorityLevelUpdated(int priority);
}
