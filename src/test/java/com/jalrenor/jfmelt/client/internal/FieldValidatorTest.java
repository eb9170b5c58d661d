/*
 * Checks FieldValidator's limits on topic names and field values; each rejected value raises
 * TransportException.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldValidatorTest {

    @Test
    void topicNamesMustBeNonEmptyShortAndFreeOfDoubleDots() {
        // Null, empty, 257-character and double-dot names fail, while 256 characters passes, so
        // 256 is the inclusive maximum.
        for (String bad : Arrays.asList(null, "", "a".repeat(257), "a..b")) {
            assertThrows(TransportException.class, () -> FieldValidator.validateTopicName(bad), bad);
        }
        assertDoesNotThrow(() -> FieldValidator.validateTopicName("a".repeat(256)));
        assertDoesNotThrow(() -> FieldValidator.validateTopicName("events.audit"));
    }

    @Test
    void fieldValuesMustBeShortAndFreeOfLineBreaksNulAndTab() {
        // Newline, carriage return, NUL and tab are rejected, as is anything over 1024 characters.
        for (String bad : List.of("a\nb", "a\rb", "a\0b", "a\tb", "x".repeat(1025))) {
            assertThrows(TransportException.class, () -> FieldValidator.validateFieldValue(bad, "f"));
        }
        // Null, exactly 1024 characters and an ESC character all pass, so only the four listed
        // control characters are banned.
        for (String good : Arrays.asList(null, "x".repeat(1024), "a\u001bb")) {
            assertDoesNotThrow(() -> FieldValidator.validateFieldValue(good, "f"));
        }
    }
}
