/*
 * Carries the source the user picked as an enum, for EventBus subscribers to read.
 */
package com.jalrarix.monsterble.event;

/**
 * EventBus event: the user picked an audio source in the source popup.
 */
public class EventSourceSwitch {

    public enum SourceSwitchEvent {
        bluetooth, auxin, fm, am, noaa, usbPlayer, sdPlayer
    }

    /**
     * Set once at construction.
     */
    public final SourceSwitchEvent source;

    public EventSourceSwitch(SourceSwitchEvent source) {
        this.source = source;
    }
}
