// Stand-in for the Nimbus SDK's AdEvent.
package com.valtator.render;

/**
 * Only four events exist in this stub; the SDK's AdEvent has more, such as LOADED.
 */
public enum AdEvent {
    IMPRESSION,
    CLICKED,
    COMPLETED,
    DESTROYED
}
