package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.EmitEventRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the canonical audit wire payload from an {@link EmitEventRequest}.
 *
 * <p>The request payload's {@code actor} and {@code metadata} entries are lifted out;
 * the remaining entries become {@code destinationPayload}. The envelope carries
 * {@code event_id}, {@code eventName} (namespaced with the service name),
 * {@code eventType}, {@code actor} (if present), {@code serviceName}, {@code traceId},
 * {@code version}, {@code metadata} (if non-empty) and {@code destinationPayload}.
 */
final class AuditPayloadBuilder {

  private static final Logger log = LoggerFactory.getLogger(AuditPayloadBuilder.class);

  private AuditPayloadBuilder() {
  }

  /**
   * Builds the canonical wire payload plus the extracted
   * {@link AuditPayload#userMetadata() metadata}.
   *
   * @param request         the caller's emit request
   * @param eventId         the event identifier
   * @param serviceName     the source service name
   * @param traceId         the resolved trace id
   * @param schemaVersion   audit schema version
   * @param eventTypeMarker wire {@code eventType} string
   * @return {@link AuditPayload} carrying the wire map + the user-supplied metadata
   */
  static AuditPayload build(
      EmitEventRequest request,
      String eventId,
      String serviceName,
      String traceId,
      int schemaVersion,
      String eventTypeMarker) {

    Objects.requireNonNull(request, "request is required");
    Objects.requireNonNull(eventId, "eventId is required");
    Objects.requireNonNull(serviceName, "serviceName is required");
    Objects.requireNonNull(traceId, "traceId is required");
    Objects.requireNonNull(eventTypeMarker, "eventTypeMarker is required");

    // Work on a copy so the caller's payload map is left untouched.
    Map<String, Object> working = new LinkedHashMap<>(request.getPayload());
    // actor is taken out of the destination payload so it appears only once, at envelope level. An
    // absent key and a null value both leave actor out of the envelope.
    Object actor = working.remove(JFMeltConstants.USER_PAYLOAD_KEY_ACTOR);
    // metadata is read before it is removed. It is removed even when extractMetadata discards it,
    // so an invalid metadata value is never sent inside destinationPayload.
    Map<String, Object> userMetadata = extractMetadata(working.get(JFMeltConstants.USER_PAYLOAD_KEY_METADATA));
    working.remove(JFMeltConstants.USER_PAYLOAD_KEY_METADATA);

    // Insertion order sets the wire key order. There are at most 9 entries, within the initial
    // capacity of 10.
    Map<String, Object> serverPayload = new LinkedHashMap<>(10);
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_EVENT_ID, eventId);
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_EVENT_NAME, namespaceEventName(serviceName, request.getEventName()));
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_EVENT_TYPE, eventTypeMarker);
    if (actor != null) {
      serverPayload.put(JFMeltConstants.PAYLOAD_KEY_ACTOR, actor);
    }
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_SERVICE_NAME, serviceName);
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_TRACE_ID, traceId);
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_VERSION, schemaVersion);
    // An empty or discarded metadata map leaves the key out rather than sending an empty object.
    if (!userMetadata.isEmpty()) {
      serverPayload.put(JFMeltConstants.USER_PAYLOAD_KEY_METADATA, Collections.unmodifiableMap(userMetadata));
    }
    serverPayload.put(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD, Collections.unmodifiableMap(working));

    // userMetadata is the same map placed under "metadata" above. Both views are read-only.
    return new AuditPayload(Collections.unmodifiableMap(serverPayload), Collections.unmodifiableMap(userMetadata));
  }

  /**
   * Copies the {@code metadata} value into a {@code Map<String, Object>} if it is a map with
   * only string keys. Otherwise logs a warning (when the value is present) and returns an
   * empty map.
   */
  private static Map<String, Object> extractMetadata(Object raw) {
    // Keys are checked before the unchecked cast; values are not checked and may be any Object.
    if (raw instanceof Map<?, ?> rawMap && allKeysAreStrings(rawMap)) {
      return new LinkedHashMap<>((Map<String, Object>) raw);
    }
    if (raw != null) {
      log.warn("Audit metadata is not a Map<String, Object> (actual type: {}); metadata will be discarded",
          raw.getClass().getSimpleName());
    }
    return new LinkedHashMap<>(0);
  }

  private static boolean allKeysAreStrings(Map<?, ?> map) {
    for (Object key : map.keySet()) {
      if (!(key instanceof String)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Composes the destination {@code eventName} as {@code serviceName.eventName}.
   *
   * <p>Idempotent on already-namespaced names — a caller passing
   * {@code drift.reconcile} for source {@code drift} streams under that
   * exact name rather than {@code drift.drift.reconcile}.
   */
  private static String namespaceEventName(String serviceName, String eventName) {
    // An empty service name leaves eventName unchanged. A null eventName throws at startsWith.
    if (serviceName == null || serviceName.isEmpty()) {
      return eventName;
    }
    String prefix = serviceName + ".";
    // The prefix includes the dot. For service "drift", "drift.reconcile" is kept as is, but
    // "driftx.a" becomes "drift.driftx.a".
    if (eventName.startsWith(prefix)) {
      return eventName;
    }
    return prefix + eventName;
  }

  /**
   * Result of {@link #build}: the canonical wire payload + the extracted user metadata
   * (same entries as {@code serverPayload["metadata"]}). Both maps are unmodifiable.
   *
   * @param serverPayload the canonical wire map
   * @param userMetadata  the user-supplied {@code metadata} sub-map; empty when the emit had no metadata
   */
  record AuditPayload(
      Map<String, Object> serverPayload,
      Map<String, Object> userMetadata) {
  }

}
