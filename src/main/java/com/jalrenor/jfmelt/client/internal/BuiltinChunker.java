package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Built-in best-effort chunker that splits payloads by top-level key so each fragment stays
 * within JFMelt wire limits. A single string value that alone exceeds the budget is truncated;
 * other oversized single values are kept whole.
 */
final class BuiltinChunker {

  /** Appended when a string value must be truncated to fit the budget. */
  static final String TRUNCATED_SUFFIX = "...[truncated]";

  /**
   * Placeholder {@code created_at} value used while sizing Snowplow wire bytes.
   */
  static final String CREATED_AT_SIZE_PLACEHOLDER = "0000000000000";

  private static final Map<String, Object> EMPTY_SHELL = Map.of();

  private BuiltinChunker() {
  }

  /**
   * Splits snowplow payload with an empty shell.
   */
  static List<SplitFragment> builtinSplitSnowplow(
    String schema,
    Map<String, Object> eventPayload,
    List<Map<String, Object>> entities)
    throws SplitInvokeException {
    return builtinSplitSnowplow(schema, new LinkedHashMap<>(0), eventPayload, entities);
  }

  /**
   * Splits snowplow payload; every fragment merges {@code shell} under its composite portion.
   */
  static List<SplitFragment> builtinSplitSnowplow(
    String schema,
    Map<String, Object> shell,
    Map<String, Object> compositePayload,
    List<Map<String, Object>> entities)
    throws SplitInvokeException {

    // The shell is shrunk once, on its own, before packing. Every fragment then carries the same
    // fitted shell, and each key fit below is measured against it.
    Map<String, Object> fittedShell = truncateShellWithinBudget(schema, shell, entities);
    // Sorted keys make the fragments deterministic: keys {c, a, b} are always packed a, b, c.
    List<String> keys = sortedKeys(compositePayload);
    List<SplitFragment> fragments = new ArrayList<>();
    Map<String, Object> current = new LinkedHashMap<>();

    for (String key : keys) {
      Object val = compositePayload.get(key);
      // Fit is tested on a copy, so current stays unchanged when the key does not fit.
      Map<String, Object> candidate = shallowWithKey(current, key, val);
      if (snowplowFitsInBudget(schema, fittedShell, candidate, entities)) {
        current.put(key, val);
        continue;
      }
      // The value alone does not fit even in an empty fragment. A string is cut to fit; any other
      // type is kept whole, and that fragment exceeds the budget.
      if (current.isEmpty()) {
        if (val instanceof String s) {
          val = truncateStringForSnowplow(schema, fittedShell, key, s, current, entities);
        }
        current.put(key, val);
        continue;
      }
      // The current fragment is closed and this key starts the next one.
      fragments.add(shellFragment(fittedShell, current, entities));
      current = new LinkedHashMap<>();
      current.put(key, val);
      // The key may still be too big on its own. Only a string can be cut; other types go through
      // oversized.
      if (!snowplowFitsInBudget(schema, fittedShell, current, entities) && val instanceof String s) {
        current.put(key, truncateStringForSnowplow(schema, fittedShell, key, s, new LinkedHashMap<>(), entities));
      }
    }
    // At least one fragment is always returned, even for an empty payload, so the shell is still
    // sent.
    if (!current.isEmpty() || fragments.isEmpty()) {
      fragments.add(shellFragment(fittedShell, current, entities));
    }
    return fragments;
  }

  /**
   * Merges {@code shell} under {@code composite} and wraps as a {@link SplitFragment}.
   */
  private static SplitFragment shellFragment(
    Map<String, Object> shell,
    Map<String, Object> composite,
    List<Map<String, Object>> entities) {
    return new SplitFragment(
      ParentSplitOrchestrator.mergeSnowplowShell(shell, composite),
      entities);
  }

  /**
   * Shrinks the largest string values in {@code shell} until it fits the snowplow wire budget.
   * Stops when no string value is left to shrink or truncation makes no further progress.
   */
  private static Map<String, Object> truncateShellWithinBudget(
    String schema,
    Map<String, Object> shell,
    List<Map<String, Object>> entities) {
    if (shell == null || shell.isEmpty()) {
      return new LinkedHashMap<>(0);
    }
    // The shell is measured as the payload, with an empty shell, which is how it contributes to
    // every fragment.
    if (snowplowFitsInBudget(schema, EMPTY_SHELL, shell, entities)) {
      return shell;
    }
    Map<String, Object> result = new LinkedHashMap<>(shell);
    while (!snowplowFitsInBudget(schema, EMPTY_SHELL, result, entities)) {
      String largest = largestStringKey(result);
      if (largest == null) {
        break;
      }
      String value = (String) result.get(largest);
      Map<String, Object> others = new LinkedHashMap<>(result);
      others.remove(largest);
      String truncated = truncateStringForSnowplow(schema, EMPTY_SHELL, largest, value, others, entities);
      // The result always carries the 14-character suffix. Once a value is short enough that
      // cutting no longer shortens it, the loop stops instead of spinning.
      if (truncated.length() >= value.length()) {
        break;
      }
      result.put(largest, truncated);
    }
    return result;
  }

  /**
   * Finds the key of the longest top-level {@link String} value.
   */
  private static String largestStringKey(Map<String, Object> map) {
    String best = null;
    int bestLen = -1;
    for (Map.Entry<String, Object> e : map.entrySet()) {
      // Strict > keeps the first of equally long values in map iteration order.
      if (e.getValue() instanceof String s && s.length() > bestLen) {
        best = e.getKey();
        bestLen = s.length();
      }
    }
    return best;
  }

  /**
   * Splits audit payload so that shell + {@code destinationPayload} stays within the audit budget.
   */
  static List<SplitFragment> builtinSplitAudit(
    Map<String, Object> auditShell,
    Map<String, Object> destinationPayload)
    throws SplitInvokeException {

    List<String> keys = sortedKeys(destinationPayload);
    List<SplitFragment> fragments = new ArrayList<>();
    Map<String, Object> current = new LinkedHashMap<>();

    for (String key : keys) {
      Object val = destinationPayload.get(key);
      Map<String, Object> candidate = shallowWithKey(current, key, val);
      if (auditFitsInBudget(auditShell, candidate)) {
        current.put(key, val);
        continue;
      }
      if (current.isEmpty()) {
        if (val instanceof String s) {
          val = truncateStringForAudit(auditShell, key, s, current);
        }
        current.put(key, val);
        continue;
      }
      // Audit fragments carry null entities.
      fragments.add(new SplitFragment(current, null));
      current = new LinkedHashMap<>();
      current.put(key, val);
      if (!auditFitsInBudget(auditShell, current) && val instanceof String s) {
        current.put(key, truncateStringForAudit(auditShell, key, s, new LinkedHashMap<>()));
      }
    }
    if (!current.isEmpty() || fragments.isEmpty()) {
      fragments.add(new SplitFragment(current, null));
    }
    return fragments;
  }

  /**
   * Normalizes fragments and repairs any that exceed JFMelt wire limits using built-in splitting.
   *
   * <p>Missing fragments, or a single fragment that doesn't fit, cause the original input to be
   * split from scratch. Otherwise each fragment is copied, empty ones are dropped and oversized
   * ones are re-split.
   */
  static List<SplitFragment> normalizeAndValidateBuiltin(
    EventType eventType,
    String schema,
    Map<String, Object> originalSplitterInput,
    Map<String, Object> shell,
    List<Map<String, Object>> entities,
    List<SplitFragment> fragments)
    throws SplitInvokeException {

    if (fragments == null || fragments.isEmpty()) {
      return builtinByEventType(eventType, schema, shell, originalSplitterInput, entities);
    }
    // A single fragment that doesn't fit: split the original input instead.
    if (fragments.size() == 1 && !fragmentFitsInBudget(eventType, schema, shell, fragments.get(0))) {
      return builtinByEventType(eventType, schema, shell, originalSplitterInput, entities);
    }
    List<SplitFragment> result = new ArrayList<>();
    for (int i = 0; i < fragments.size(); i++) {
      SplitFragment fragment = fragments.get(i);
      if (fragment == null) {
        throw new SplitInvokeException(
          SplitInvokeException.Reason.INVALID_SPLIT_RESULT,
          "fragment " + i + " is null");
      }
      Map<String, Object> payload = ParentSplitOrchestrator.deepCopyPayload(fragment.payload);
      if (eventType == EventType.AUDIT) {
        // A fragment that held only identity keys becomes empty here and is then dropped.
        ParentSplitOrchestrator.stripAuditIdentityKeys(payload, originalSplitterInput);
      }
      if (payload.isEmpty()) {
        continue;
      }
      SplitFragment frag = new SplitFragment(payload, fragment.entities);
      if (!fragmentFitsInBudget(eventType, schema, shell, frag)) {
        // An oversized fragment is re-split on its own, and its pieces take its place in order.
        List<SplitFragment> repaired = builtinByEventType(eventType, schema, shell, payload, frag.entities);
        result.addAll(repaired);
      } else {
        result.add(frag);
      }
    }
    // If every fragment was dropped as empty, non-empty input is re-split so its content is not
    // lost.
    if (result.isEmpty() && originalSplitterInput != null && !originalSplitterInput.isEmpty()) {
      return builtinByEventType(eventType, schema, shell, originalSplitterInput, entities);
    }
    return result;
  }

  /**
   * Routes to the snowplow or audit built-in chunker for {@code eventType}.
   */
  private static List<SplitFragment> builtinByEventType(
    EventType eventType,
    String schema,
    Map<String, Object> shell,
    Map<String, Object> payload,
    List<Map<String, Object>> entities)
    throws SplitInvokeException {
    if (eventType == EventType.SNOWPLOW) {
      return builtinSplitSnowplow(schema, shell, payload, entities);
    }
    if (eventType == EventType.AUDIT) {
      return builtinSplitAudit(shell, payload);
    }
    throw new SplitInvokeException(
      SplitInvokeException.Reason.INTERNAL_ERROR,
      "unsupported event type for built-in split: " + eventType);
  }

  /**
   * Wire-limit check for snowplow: content ≤ 140 KiB and wire bytes ≤ 1 MiB.
   */
  private static boolean snowplowFitsInBudget(
    String schema,
    Map<String, Object> shell,
    Map<String, Object> payload,
    List<Map<String, Object>> entities) {
    try {
      Map<String, Object> merged = ParentSplitOrchestrator.mergeSnowplowShell(shell, payload);
      int contentBytes = ParentSplitOrchestrator.snowplowContentBytes(merged, entities);
      // 140 KiB content budget
      if (contentBytes > JFMeltConstants.SNOWPLOW_CLIENT_CONTENT_BUDGET_BYTES) {
        return false;
      }
      int wireBytes = ParentSplitOrchestrator.wireBytesSnowplow(schema, merged, entities, CREATED_AT_SIZE_PLACEHOLDER);
      // 1 MiB wire budget
      return wireBytes <= JFMeltConstants.JFBUS_MAX_MESSAGE_BYTES;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Checks whether shell + {@code destinationPayload} stays under 960 KiB wire bytes.
   */
  private static boolean auditFitsInBudget(
    Map<String, Object> shell,
    Map<String, Object> fragmentPayload) {
    try {
      Map<String, Object> full = new LinkedHashMap<>();
      if (shell != null) {
        full.putAll(shell);
      }
      // destinationPayload replaces any key of the same name in the shell.
      full.put(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD, fragmentPayload);
      return ParentSplitOrchestrator.wireBytesAudit(full) <= JFMeltConstants.AUDIT_TARGET_CHUNK_BYTES;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Routes to the event-type-specific wire-fit check for an assembled fragment.
   */
  private static boolean fragmentFitsInBudget(
    EventType eventType,
    String schema,
    Map<String, Object> shell,
    SplitFragment fragment) {
    if (eventType == EventType.SNOWPLOW) {
      return snowplowFitsInBudget(schema, shell, fragment.payload, fragment.entities);
    }
    if (eventType == EventType.AUDIT) {
      return auditFitsInBudget(shell, fragment.payload);
    }
    // Other event types never fit.
    return false;
  }

  /**
   * Binary-searches the longest string prefix that fits the Snowplow wire budget.
   */
  private static String truncateStringForSnowplow(
    String schema,
    Map<String, Object> shell,
    String key,
    String val,
    Map<String, Object> existing,
    List<Map<String, Object>> entities) {
    int lo = 0;
    int hi = val.length();
    while (lo < hi) {
      // Rounding mid up guarantees progress when lo = mid. With lo=3 and hi=4, mid is 4; rounding
      // down gives 3 and the loop never ends. If even an empty prefix fails, the suffix alone is
      // returned and may still be over budget.
      int mid = (lo + hi + 1) / 2;
      String candidate = val.substring(0, mid) + TRUNCATED_SUFFIX;
      Map<String, Object> test = shallowWithKey(existing, key, candidate);
      if (snowplowFitsInBudget(schema, shell, test, entities)) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    return val.substring(0, lo) + TRUNCATED_SUFFIX;
  }

  /**
   * Binary-searches the longest string prefix that fits the audit budget.
   */
  private static String truncateStringForAudit(
    Map<String, Object> auditShell,
    String key,
    String val,
    Map<String, Object> existing) {
    int lo = 0;
    int hi = val.length();
    while (lo < hi) {
      int mid = (lo + hi + 1) / 2;
      String candidate = val.substring(0, mid) + TRUNCATED_SUFFIX;
      Map<String, Object> test = shallowWithKey(existing, key, candidate);
      if (auditFitsInBudget(auditShell, test)) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    return val.substring(0, lo) + TRUNCATED_SUFFIX;
  }

  /**
   * Returns lexicographically sorted top-level keys for deterministic split ordering.
   */
  static List<String> sortedKeys(Map<String, Object> m) {
    if (m == null || m.isEmpty()) {
      return List.of();
    }
    // TreeMap uses String natural order (by UTF-16 code unit), so "B" sorts before "a". A null key
    // throws NullPointerException.
    return new ArrayList<>(new TreeMap<>(m).keySet());
  }

  /**
   * Copies {@code base} and sets one top-level key to {@code value} for fit candidate evaluation.
   */
  static Map<String, Object> shallowWithKey(Map<String, Object> base, String key, Object value) {
    Map<String, Object> out = new LinkedHashMap<>(base != null ? base.size() + 1 : 1);
    if (base != null) {
      out.putAll(base);
    }
    out.put(key, value);
    return out;
  }

}
