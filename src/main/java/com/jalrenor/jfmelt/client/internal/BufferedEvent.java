package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.EventType;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Value carrier for one buffered event awaiting flush. The fields
 * {@link #eventId} / {@link #schemaVersion} / {@link #schemaHash} /
 * {@link #userMetadata} / {@link #serverEventType} / {@link #actor} are populated
 * only for audit and default to null/0/empty otherwise.
 */
final class BufferedEvent {

  /**
   * Fields hold the references passed in and are not copied here. Changes a caller makes to
   * payload, entities or userMetadata after buffering are seen at flush.
   */
  private final EventType eventType;
  private final String eventName;
  private final String schema;
  private final Map<String, Object> payload;
  private final List<Map<String, Object>> entities;
  private final String tenantId;
  private final String traceId;
  private final String serviceName;
  private final Instant createdAt;

  // Audit-only fields. Null/0/empty for Snowplow.
  private final String eventId;
  /**
   * 0 is the value the non-audit constructors assign.
   */
  private final int schemaVersion;
  private final String schemaHash;
  /**
   * Never null after construction; a null argument is replaced by an empty map.
   */
  private final Map<String, Object> userMetadata;
  private final String serverEventType;
  /**
   * Typed Object because it is lifted unchanged from the request payload, where any value type is
   * allowed.
   */
  private final Object actor;

  /**
   * Construction without entities; entities default to an empty list.
   */
  BufferedEvent(
    EventType eventType,
    String eventName,
    String schema,
    Map<String, Object> payload,
    String tenantId,
    String traceId,
    String serviceName,
    Instant createdAt) {
    // Delegates with an empty list, so getEntities never returns null on this path.
    this(eventType, eventName, schema, payload, Collections.emptyList(), tenantId, traceId, serviceName, createdAt);
  }

  /**
   * Construction with entities. A null list is coalesced to an empty list.
   */
  BufferedEvent(
    EventType eventType,
    String eventName,
    String schema,
    Map<String, Object> payload,
    List<Map<String, Object>> entities,
    String tenantId,
    String traceId,
    String serviceName,
    Instant createdAt) {
    // audit-only fields get their defaults (null eventId, 0 schemaVersion, etc.)
    this(eventType, eventName, schema, payload, entities != null ? entities : Collections.emptyList(), tenantId,
        traceId, serviceName, createdAt, null, 0, null, Collections.emptyMap(), null, null);
  }

  /**
   * The only constructor that sets audit fields. entities is not coalesced here; both callers pass
   * a non-null list.
   */
  private BufferedEvent(
    EventType eventType,
    String eventName,
    String schema,
    Map<String, Object> payload,
    List<Map<String, Object>> entities,
    String tenantId,
    String traceId,
    String serviceName,
    Instant createdAt,
    String eventId,
    int schemaVersion,
    String schemaHash,
    Map<String, Object> userMetadata,
    String serverEventType,
    Object actor) {
    this.eventType = eventType;
    this.eventName = eventName;
    this.schema = schema;
    this.payload = payload;
    this.entities = entities;
    this.tenantId = tenantId;
    this.traceId = traceId;
    this.serviceName = serviceName;
    this.createdAt = createdAt;
    this.eventId = eventId;
    this.schemaVersion = schemaVersion;
    this.schemaHash = schemaHash;
    this.userMetadata = userMetadata != null ? userMetadata : Collections.emptyMap();
    this.serverEventType = serverEventType;
    this.actor = actor;
  }

  /**
   * Audit construction with the full field set; schema is null and entities are empty.
   */
  static BufferedEvent forAudit(
    EventType eventType,
    String eventName,
    Map<String, Object> payload,
    String tenantId,
    String traceId,
    String serviceName,
    Instant createdAt,
    String eventId,
    int schemaVersion,
    String schemaHash,
    Map<String, Object> userMetadata,
    String serverEventType,
    Object actor) {
    // schema is always null and entities always empty here, whatever eventType is passed.
    return new BufferedEvent(
      eventType,
      eventName,
      // schema — audit has none
      null,
      payload,
      // audit has no entities
      Collections.emptyList(),
      tenantId,
      traceId,
      serviceName,
      createdAt,
      eventId,
      schemaVersion,
      schemaHash,
      userMetadata,
      serverEventType,
      actor);
  }

  EventType getEventType() {
    return eventType;
  }

  String getEventName() {
    return eventName;
  }

  String getSchema() {
    return schema;
  }

  Map<String, Object> getPayload() {
    return payload;
  }

  List<Map<String, Object>> getEntities() {
    return entities;
  }

  String getTenantId() {
    return tenantId;
  }

  String getTraceId() {
    return traceId;
  }

  String getServiceName() {
    return serviceName;
  }

  Instant getCreatedAt() {
    return createdAt;
  }

  String getEventId() {
    return eventId;
  }

  int getSchemaVersion() {
    return schemaVersion;
  }

  String getSchemaHash() {
    return schemaHash;
  }

  Map<String, Object> getUserMetadata() {
    return userMetadata;
  }

  String getServerEventType() {
    return serverEventType;
  }

  Object getActor() {
    return actor;
  }

}
