/*
 * Callback for every posted event, receiving the sender, the event type and the payload.
 */
package com.ralmetro.ble.libcomx.event;

public interface IEventListener<T> {
    /**
     * @param sender  the object given to the Event constructor
     * @param evtType the event id (the frame type for received frames)
     * @param evtData the payload
     */
    void onEvent(Object sender, int evtType, T evtData);
}
