package com.jalrenor.jfmelt.client.internal;

/**
 * SDK-specific validation at ingress.
 *
 * <p>Checks field values for control characters and length, and topic names for
 * emptiness, length and invalid sequences.
 */
final class FieldValidator {

    static final int MAX_FIELD_VALUE_LENGTH = 1024;
    static final int MAX_TOPIC_NAME_LENGTH = 256;

    private FieldValidator() {
        // utility class
    }

    /**
     * Validates a topic name against basic constraints.
     *
     * @param topic the topic name to validate
     * @throws TransportException if the topic is null, empty, exceeds the max length or contains ".."
     */
    static void validateTopicName(String topic) throws TransportException {
        if (topic == null || topic.isEmpty()) {
            throw new TransportException("topic name cannot be empty", "");
        }
        // A name of 256 chars passes and one of 257 fails.
        if (topic.length() > MAX_TOPIC_NAME_LENGTH) {
            throw new TransportException("topic name exceeds maximum length of " + MAX_TOPIC_NAME_LENGTH, "");
        }
        // ".." is rejected anywhere in the name, as in "a..b"; single dots pass.
        if (topic.contains("..")) {
            throw new TransportException("topic name contains invalid characters", "");
        }
    }

    /**
     * Validates a field value against the max length constraint and for control characters.
     *
     * @param value     the value to validate
     * @param fieldName the field name for error messages
     * @throws TransportException if the value exceeds the max length or contains control characters
     */
    static void validateFieldValue(String value, String fieldName) throws TransportException {
        // Null counts as valid.
        if (value == null) {
            return;
        }
        // Length counts UTF-16 chars, so each supplementary character counts as two.
        if (value.length() > MAX_FIELD_VALUE_LENGTH) {
            throw new TransportException(
                    fieldName + " exceeds maximum length of " + MAX_FIELD_VALUE_LENGTH, "");
        }
        // Reject newline, carriage return, NUL and tab characters.
        if (containsControlCharacters(value)) {
            throw new TransportException(
                    fieldName + " contains invalid control characters", "");
        }
    }

    /**
     * Only these four are rejected; other control characters such as ESC pass.
     */
    private static boolean containsControlCharacters(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\0' || c == '\t') {
                return true;
            }
        }
        return false;
    }
}
