/*
 * Checks that the text-selection bridge posts exactly one WebSelectEvent on the shared Otto bus,
 * carrying the title, selected text and URL it was called with. A Receiver subscribed on the bus
 * collects the events and is unregistered in finally, so it does not stay registered after the
 * test.
 */
package com.mx.garralia.web.js;

import static org.junit.Assert.assertEquals;

import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.web.js.impl.JsSelectText;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsSelectTextTest {
    public static class Receiver {
        final List<WebSelectEvent> events = new ArrayList<>();

        @Subscribe
        public void onWebSelectEvent(WebSelectEvent event) {
            events.add(event);
        }
    }

    @Test
    public void theSelectedTextOfAPageReachesTheNotesAsContentWithItsPageUrl() {
        Receiver receiver = new Receiver();
        BusProvider.getInstance().register(receiver);
        try {
            // The bridge is looked up by name through JsFactory rather than constructed, so the
            // name registration is covered too.
            JsSelectText bridge = (JsSelectText) JsFactory.getInstance().getJsObject("mx_select_text");
            bridge.selectText("A page", "the chosen words", "http://a.example/page");
        } finally {
            BusProvider.getInstance().unregister(receiver);
        }
        // The asserts can run after unregistering because Otto delivers to subscribers during
        // post(), so the event is already in the list.
        assertEquals(1, receiver.events.size());
        assertEquals("A page", receiver.events.get(0).getTitle());
        assertEquals("the chosen words", receiver.events.get(0).getContent());
        assertEquals("http://a.example/page", receiver.events.get(0).getUrl());
    }
}
