package com.jalrenor.jfmelt.client.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jalrenor.jfmelt.client.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sizing, shell/composite partitioning and the invocation of the caller's split function for
 * oversize events. Sizes are the JSON bytes that {@link JFBusTransport} puts on the wire.
 */
final class ParentSplitOrchestrator {

    /** Serializes exactly as {@link JFBusTransport} does. */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    /** Audit envelope keys that a fragment of destinationPayload may echo back. */
    private static final Set<String> AUDIT_IDENTITY_KEYS = Set.of(
            JFMeltConstants.PAYLOAD_KEY_EVENT_ID, JFMeltConstants.PAYLOAD_KEY_EVENT_NAME,
            JFMeltConstants.PAYLOAD_KEY_EVENT_TYPE, JFMeltConstants.PAYLOAD_KEY_ACTOR,
            JFMeltConstants.PAYLOAD_KEY_SERVICE_NAME, JFMeltConstants.PAYLOAD_KEY_TRACE_ID,
            JFMeltConstants.PAYLOAD_KEY_VERSION, JFMeltConstants.USER_PAYLOAD_KEY_METADATA,
            JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD);

    private ParentSplitOrchestrator() {
    }

    /** Scalar top-level entries (the shell) and map/list entries (the composite) of a payload. */
    record ScalarShellPartition(Map<String, Object> shell, Map<String, Object> composite) {}

    /** What the split function was given, and what it returned. */
    record ParentSplitInvokeResult(Map<String, Object> splitterInput, Map<String, Object> shell,
                                   List<Map<String, Object>> entities,
                                   List<SplitFragment> rawFragments) {}

    /** Shell entries overlaid by the composite ones; a new map. */
    static Map<String, Object> mergeSnowplowShell(Map<String, Object> shell,
                                                  Map<String, Object> composite) {
        Map<String, Object> merged = new LinkedHashMap<>();
        if (shell != null) {
            merged.putAll(shell);
        }
        if (composite != null) {
            merged.putAll(composite);
        }
        return merged;
    }

    /** JSON bytes of the payload plus those of the entities, when there are any. */
    static int snowplowContentBytes(Map<String, Object> payload, List<Map<String, Object>> entities)
            throws IOException {
        int bytes = MAPPER.writeValueAsBytes(payload).length;
        if (entities != null && !entities.isEmpty()) {
            bytes += MAPPER.writeValueAsBytes(entities).length;
        }
        return bytes;
    }

    /** Bytes of the Snowplow envelope as {@link JFBusTransport} serializes it. */
    static int wireBytesSnowplow(String schema, Map<String, Object> payload,
                                 List<Map<String, Object>> entities, String createdAt)
            throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put(JFMeltConstants.ENVELOPE_KEY_CREATED_AT, createdAt);
        envelope.put(JFMeltConstants.ENVELOPE_KEY_SCHEMA, schema);
        envelope.put(JFMeltConstants.ENVELOPE_KEY_EVENT_PAYLOAD, payload);
        if (entities != null && !entities.isEmpty()) {
            envelope.put(JFMeltConstants.ENVELOPE_KEY_ENTITIES, entities);
        }
        return MAPPER.writeValueAsBytes(envelope).length;
    }

    /** Bytes of the audit payload, which is sent without an envelope. */
    static int wireBytesAudit(Map<String, Object> payload) throws IOException {
        return MAPPER.writeValueAsBytes(payload).length;
    }

    static ScalarShellPartition partitionSnowplowScalarShell(Map<String, Object> payload) {
        Map<String, Object> shell = new LinkedHashMap<>();
        Map<String, Object> composite = new LinkedHashMap<>();
        if (payload != null) {
            payload.forEach((key, value) ->
                    (value instanceof Map || value instanceof List ? composite : shell).put(key, value));
        }
        return new ScalarShellPartition(shell, composite);
    }

    /** The audit payload less its destinationPayload. */
    static Map<String, Object> extractAuditShell(Map<String, Object> serverPayload) {
        Map<String, Object> shell = new LinkedHashMap<>(serverPayload);
        shell.remove(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD);
        return shell;
    }

    /** Copies nested maps and lists; other values are shared. A null payload gives an empty map. */
    static Map<String, Object> deepCopyPayload(Map<String, Object> payload) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (payload != null) {
            payload.forEach((key, value) -> copy.put(key, deepCopyValue(value)));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object deepCopyValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            return deepCopyPayload((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(element -> copy.add(deepCopyValue(element)));
            return copy;
        }
        return value;
    }

    /**
     * Removes the audit envelope keys that a fragment echoes, unless the splitter input itself
     * holds them.
     */
    static void stripAuditIdentityKeys(Map<String, Object> payload,
                                       Map<String, Object> originalSplitterInput) {
        for (String key : AUDIT_IDENTITY_KEYS) {
            if (originalSplitterInput == null || !originalSplitterInput.containsKey(key)) {
                payload.remove(key);
            }
        }
    }

    /**
     * Hands the oversize event to the split function. For audit, the function gets
     * destinationPayload and the rest is the shell; for Snowplow it gets the whole payload and the
     * scalar entries are the shell.
     *
     * @throws SplitInvokeException when sizing fails, or the function throws or returns nothing
     */
    @SuppressWarnings("unchecked")
    static ParentSplitInvokeResult invokeParentSplit(SplitFunction splitFunction, EventType eventType,
                                                     String eventName, String schema,
                                                     Map<String, Object> preparedPayload,
                                                     List<Map<String, Object>> entities,
                                                     String createdAtMs)
            throws SplitInvokeException {
        Map<String, Object> splitterInput;
        Map<String, Object> shell;
        SplitSizeInfo size;
        try {
            if (eventType == EventType.AUDIT) {
                Object destination = preparedPayload.get(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD);
                splitterInput = destination instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : new LinkedHashMap<>();
                shell = extractAuditShell(preparedPayload);
                entities = null;
                size = new SplitSizeInfo(MAPPER.writeValueAsBytes(splitterInput).length,
                        wireBytesAudit(preparedPayload), JFMeltConstants.AUDIT_TARGET_CHUNK_BYTES,
                        JFMeltConstants.JFBUS_MAX_MESSAGE_BYTES);
            } else {
                splitterInput = preparedPayload;
                shell = partitionSnowplowScalarShell(preparedPayload).shell();
                size = new SplitSizeInfo(snowplowContentBytes(preparedPayload, entities),
                        wireBytesSnowplow(schema, preparedPayload, entities, createdAtMs),
                        JFMeltConstants.SNOWPLOW_CLIENT_CONTENT_BUDGET_BYTES,
                        JFMeltConstants.JFBUS_MAX_MESSAGE_BYTES);
            }
        } catch (IOException e) {
            throw new SplitInvokeException(SplitInvokeException.Reason.INTERNAL_ERROR,
                    "failed to measure event '" + eventName + "': " + e.getMessage(), e);
        }

        List<SplitFragment> fragments;
        try {
            fragments = splitFunction.split(new SplitEventRequest(eventType, eventName, schema,
                    splitterInput, entities, size));
        } catch (Exception e) {
            throw new SplitInvokeException(SplitInvokeException.Reason.SPLIT_FUNCTION_FAILED,
                    "split function threw for event '" + eventName + "': " + e, e);
        }
        if (fragments == null || fragments.isEmpty()) {
            throw new SplitInvokeException(SplitInvokeException.Reason.EMPTY_SPLIT_RESULT,
                    "split function returned no fragments for event '" + eventName + "'");
        }
        return new ParentSplitInvokeResult(splitterInput, shell, entities, fragments);
    }
}
