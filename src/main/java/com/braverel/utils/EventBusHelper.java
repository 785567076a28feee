/*
 * Gives every caller greenrobot EventBus's one default bus.
 */
package com.braverel.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {
    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
