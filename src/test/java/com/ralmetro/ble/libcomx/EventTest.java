/*
 * Posts once to an Event of type 342 that has two sub-events: one tagged with the test, whose
 * executor only queues the call, and one untagged. The untagged listener runs inside postEvent.
 * The tagged one runs only when the queued Runnable runs, and it gets the Event's sender and type.
 * After clear(this) and untagged.clear(), a post neither queues nor delivers anything.
 */
package com.ralmetro.ble.libcomx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmetro.ble.libcomx.event.Event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventTest {
    @Test
    public void deliveredOnExecutorAndCleared() {
        Object sender = new Object();
        Event<String> evt = new Event<>(sender, 342);
        List<Runnable> executor = new ArrayList<>();
        List<String> got = new ArrayList<>();
        evt.subEvent(this).setExecutor(executor::add)
                .register((s, type, data) -> got.add((s == sender) + " " + type + " " + data));
        Event<String> untagged = evt.subEvent();
        untagged.register2((s, type, data) -> got.add("untagged " + data));

        evt.postEvent("a");
        assertEquals(List.of("untagged a"), got);
        assertEquals(1, executor.size());
        executor.remove(0).run();
        assertEquals(List.of("untagged a", "true 342 a"), got);

        evt.clear(this);
        untagged.clear();
        evt.postEvent("b");
        assertTrue(executor.isEmpty());
        assertEquals(2, got.size());
    }
}
