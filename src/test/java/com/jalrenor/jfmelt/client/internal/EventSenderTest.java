/*
 * Checks EventSender, which buffers events up to a count limit and hands them to a publishing
 * callback. On flush or shutdown the buffer is split into one batch per event type. Stats track
 * pending, sent, dropped and total emitted counts. A batch whose callback throws is counted as
 * dropped while the other batches still go out, and flush still reports success.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.jfmelt.client.BufferStats;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class EventSenderTest {

    /**
     * Records each published batch as the list of its event types, in call order.
     */
    private final List<List<EventType>> batches = new CopyOnWriteArrayList<>();

    /**
     * The callback fails any batch whose first event has the type failing; passing null means no
     * batch fails.
     */
    private EventSender sender(int bufferCount, EventType failing) {
        JFMeltConfigProperties config = new JFMeltConfigProperties();
        config.setMaxEventBufferCount(bufferCount);
        return new EventSender(config, events -> {
            batches.add(events.stream().map(BufferedEvent::getEventType).toList());
            if (events.get(0).getEventType() == failing) {
                throw new TransportException("down", "u");
            }
        });
    }

    private static BufferedEvent event(EventType type) {
        return new BufferedEvent(type, "svc.e", "s", Map.of(), "t", "tr", "svc", Instant.now());
    }

    private static List<Long> counts(BufferStats stats) {
        // The order is pending, sent, dropped, total emitted.
        return List.of(stats.pendingCount(), stats.sentCount(), stats.droppedCount(), stats.totalEmitted());
    }

    @Test
    void fullBufferDropsAndEachEventTypeGoesOutOnItsOwn() {
        EventSender sender = sender(3, null);
        sender.sendEvent(event(EventType.SNOWPLOW));
        sender.sendEvent(event(EventType.AUDIT));
        sender.sendEvent(event(EventType.SNOWPLOW));
        sender.sendEvent(event(EventType.AUDIT));
        // With a limit of 3, the fourth event is dropped, yet it still counts toward the total,
        // giving 3, 0, 1, 4.
        assertEquals(List.of(3L, 0L, 1L, 4L), counts(sender.getStats()));
        assertTrue(sender.flush(Duration.ofSeconds(10)));
        // The two SNOWPLOW events share one batch and the AUDIT event goes alone; the dropped
        // AUDIT event never reaches the callback.
        assertEquals(List.of(List.of(EventType.SNOWPLOW, EventType.SNOWPLOW), List.of(EventType.AUDIT)), batches);
        // After flush, pending falls to 0 and sent rises to 3, while dropped and total are
        // unchanged.
        assertEquals(List.of(0L, 3L, 1L, 4L), counts(sender.getStats()));
        sender.shutdown();
    }

    @Test
    void aFailedGroupIsDroppedWhileTheOthersAreSent() {
        EventSender sender = sender(10, EventType.AUDIT);
        sender.sendEvent(event(EventType.AUDIT));
        sender.sendEvent(event(EventType.SNOWPLOW));
        // flush returns true even though the AUDIT batch threw; that event moves to dropped and
        // the SNOWPLOW event to sent.
        assertTrue(sender.flush(Duration.ofSeconds(10)));
        assertEquals(List.of(0L, 1L, 1L, 2L), counts(sender.getStats()));
        sender.shutdown();
    }

    @Test
    void shutdownDrainsTheBufferAndLaterEventsAreDropped() {
        EventSender sender = sender(10, null);
        sender.sendEvent(event(EventType.SNOWPLOW));
        // shutdown publishes what is still buffered, giving the single batch checked next.
        sender.shutdown();
        assertEquals(1, batches.size());
        sender.sendEvent(event(EventType.SNOWPLOW));
        // An event sent after shutdown is dropped rather than buffered, but it still adds to the
        // total.
        assertEquals(List.of(0L, 1L, 1L, 1L), counts(sender.getStats()));
    }
}
