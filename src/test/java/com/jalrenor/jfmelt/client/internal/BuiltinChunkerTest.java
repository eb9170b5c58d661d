/*
 * Checks BuiltinChunker, which splits SNOWPLOW payloads into fragments within a byte limit. It
 * also normalizes fragment lists before they are used. The tests measure size with
 * ParentSplitOrchestrator.snowplowContentBytes, the same measure the limit is meant to hold to.
 * Normalizing rejects null entries, strips keys the audit shell already echoes, drops fragments
 * left empty, and re-splits fragments that are too big.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.jfmelt.client.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BuiltinChunkerTest {

    /** About 60 KiB of JSON. */
    private static List<String> part(String name) {
        // Three of these lists exceed one fragment's budget while two fit, and the split at 150
        // relies on that.
        return Collections.nCopies(800, name + "-" + "x".repeat(70));
    }

    @Test
    void stringTooBigAloneIsTruncatedToFitWithTheSuffix() throws Exception {
        // One 200,000-character string cannot be split across keys, so it is cut down and marked
        // instead.
        List<SplitFragment> fragments = BuiltinChunker.builtinSplitSnowplow(
                "s", Map.of("blob", "x".repeat(200_000)), null);
        assertEquals(1, fragments.size());
        String blob = (String) fragments.get(0).payload.get("blob");
        assertTrue(blob.endsWith(BuiltinChunker.TRUNCATED_SUFFIX));
        // The truncated fragment stays within 140 KiB of content.
        assertTrue(ParentSplitOrchestrator.snowplowContentBytes(fragments.get(0).payload, null) <= 140 * 1024);
        // Truncation keeps almost the whole budget: at most about 100 characters are lost to the
        // suffix and JSON overhead.
        assertTrue(blob.length() > 140 * 1024 - 100);
    }

    @Test
    void keysArePackedInSortedOrderWithTheShellInEveryFragment() throws Exception {
        // The first map acts as a shell copied into every fragment. The keys of the second map are
        // packed in sorted order whatever their map order, so a and b fill fragment one and c
        // opens fragment two.
        List<SplitFragment> fragments = BuiltinChunker.builtinSplitSnowplow("s", Map.of("id", "x"),
                Map.of("c", part("c"), "a", part("a"), "b", part("b")), null);
        assertEquals(2, fragments.size());
        assertEquals(Map.of("id", "x", "a", part("a"), "b", part("b")), fragments.get(0).payload);
        assertEquals(Map.of("id", "x", "c", part("c")), fragments.get(1).payload);
    }

    @Test
    void normalizationRejectsNullStripsEchoedAuditKeysAndResplitsOversizeFragments() throws Exception {
        Map<String, Object> input = Map.of("a", "1", "b", "2");
        // A single null fragment fails the whole result with INVALID_SPLIT_RESULT.
        SplitInvokeException e = assertThrows(SplitInvokeException.class, () ->
                BuiltinChunker.normalizeAndValidateBuiltin(EventType.AUDIT, "", input, Map.of(), null,
                        Arrays.asList(new SplitFragment(Map.of("a", "1"), null), null)));
        assertEquals(SplitInvokeException.Reason.INVALID_SPLIT_RESULT, e.getReason());

        // event_id, echoed from the shell, and eventName are stripped. The middle fragment then
        // holds nothing and is dropped, leaving two.
        List<SplitFragment> audit = BuiltinChunker.normalizeAndValidateBuiltin(EventType.AUDIT, "", input,
                Map.of("event_id", "id"), null, List.of(
                        new SplitFragment(Map.of("event_id", "id", "a", "1"), null),
                        new SplitFragment(Map.of("eventName", "svc.e"), null),
                        new SplitFragment(Map.of("b", "2"), null)));
        assertEquals(List.of(Map.of("a", "1"), Map.of("b", "2")), audit.stream().map(f -> f.payload).toList());

        Map<String, Object> big = Map.of("a", part("a"), "b", part("b"), "c", part("c"));
        // The first fragment holds about 180 KiB, so it is re-split into two. The small fragment
        // keeps its place after them, giving three.
        List<SplitFragment> snowplow = BuiltinChunker.normalizeAndValidateBuiltin(EventType.SNOWPLOW, "s", big,
                Map.of(), null, List.of(new SplitFragment(Map.of("a", part("a"), "b", part("b"), "c", part("c")), null),
                        new SplitFragment(Map.of("d", "small"), null)));
        assertEquals(3, snowplow.size());
        assertEquals(Map.of("d", "small"), snowplow.get(2).payload);
    }
}
