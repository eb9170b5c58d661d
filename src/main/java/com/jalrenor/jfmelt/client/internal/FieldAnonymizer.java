package com.jalrenor.jfmelt.client.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jfrog.security.crypto.JFrogBase58;

/**
 * Anonymizes eligible field values as JFrog Base58-encoded SHA-256 fingerprints
 * of their canonical forms.
 *
 * <ul>
 *   <li>Walks nested maps/lists to support nested fields</li>
 *   <li>Canonical byte forms:
 *       {@code Long}/{@code Integer} via {@code toString}, {@code Double} via
 *       BigDecimal-stripped representation, booleans, strings, and Maps/Lists via
 *       compact JSON with keys sorted recursively</li>
 *   <li>Default list is empty</li>
 *   <li>Per-request {@code anonymizeFields} are merged with defaults</li>
 * </ul>
 */
final class FieldAnonymizer {

    private static final ObjectMapper COMPACT_MAPPER = new ObjectMapper();

    /**
     * With empty defaults, nothing is anonymized unless a request names keys.
     */
    static final List<String> DEFAULT_ANONYMIZE_FIELD_KEYS = Collections.emptyList();

    private FieldAnonymizer() {
    }

    /**
     * Builds the set of field keys to anonymize by merging default and per-request keys.
     */
    static Set<String> mergeAnonymizeKeys(
            List<String> defaultKeys,
            List<String> requestKeys) {
        // Duplicates collapse, and defaults come first in iteration order.
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (defaultKeys != null) {
            merged.addAll(defaultKeys);
        }
        if (requestKeys != null) {
            merged.addAll(requestKeys);
        }
        return merged;
    }

    /**
     * Replaces values of all matching field keys with their SHA-256 fingerprints.
     *
     * @param root           the event root map (mutated in place)
     * @param anonymizeKeys  field names to anonymize (top-level, nested maps, or nested lists)
     */
    static void anonymizeFields(Map<String, Object> root, Set<String> anonymizeKeys) {
        if (root == null || anonymizeKeys == null || anonymizeKeys.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            Object value = entry.getValue();
            // A matching key's value is hashed whole, maps and lists included; other map and list
            // values are descended into.
            if (anonymizeKeys.contains(entry.getKey())) {
                String fp = fingerprint(value);
                // Values with no canonical form (null, NaN, infinity, failed JSON) are left
                // unchanged.
                if (fp != null) {
                    // This mutates the caller's map in place, so the map must support
                    // Entry.setValue.
                    entry.setValue(fp);
                }
            } else if (value instanceof Map) {
                anonymizeFields(cast(value), anonymizeKeys);
            } else if (value instanceof List) {
                walkList(castList(value), anonymizeKeys);
            }
        }
    }

    /**
     * Walks a list looking for matching field keys in any nested maps or lists.
     */
    private static void walkList(List<Object> list, Set<String> anonymizeKeys) {
        // Scalar list elements have no key, so they are never hashed.
        for (Object element : list) {
            if (element instanceof Map) {
                anonymizeFields(cast(element), anonymizeKeys);
            } else if (element instanceof List) {
                walkList(castList(element), anonymizeKeys);
            }
        }
    }

    /**
     * Computes the SHA-256 hash of a value's canonical byte form and returns the
     * result as a JFrog Base58-encoded string. Returns null if the value has no
     * canonical form (null, NaN, infinite, or not serializable).
     */
    static String fingerprint(Object value) {
        byte[] canonical = canonicalBytes(value);
        if (canonical == null) {
            return null;
        }
        byte[] digest = sha256(canonical);
        return JFrogBase58.encode(digest);
    }

    /**
     * Converts a value to its canonical byte representation.
     *
     * <ul>
     *   <li>{@code Long}/{@code Integer} → {@code toString(value)} bytes</li>
     *   <li>{@code Double}/{@code Float} → BigDecimal-stripped representation</li>
     *   <li>{@code String} → UTF-8 bytes</li>
     *   <li>{@code Boolean} → UTF-8 bytes of "true" or "false"</li>
     *   <li>{@code List} → recursively sorted compact JSON UTF-8 bytes</li>
     *   <li>{@code Map} → recursively sorted compact JSON UTF-8 bytes</li>
     * </ul>
     *
     * @return canonical byte form, or null for null, NaN, infinite or non-serializable values
     */
    static byte[] canonicalBytes(Object value) {
        if (value == null) {
            return null;
        }
        // Types are not distinguished: "42", 42, 42L and 42.0 produce the same bytes and
        // fingerprint, as do true and "true".
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (value instanceof Integer) {
            return Integer.toString((Integer) value).getBytes(StandardCharsets.UTF_8);
        }
        if (value instanceof Long) {
            return Long.toString((Long) value).getBytes(StandardCharsets.UTF_8);
        }
        if (value instanceof Double) {
            return doubleCanonicalBytes((Double) value);
        }
        if (value instanceof Float) {
            // Widening keeps the float's binary value: 0.1f becomes 0.10000000149011612, so it
            // does not match Double 0.1.
            return doubleCanonicalBytes(((Float) value).doubleValue());
        }
        if (value instanceof List<?>) {
            return compactJson(sortListRecursive((List<?>) value));
        }
        if (value instanceof Map<?, ?>) {
            return compactJson(sortMapRecursive((Map<?, ?>) value));
        }
        // Other types fall back to their string form
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts a double to canonical bytes:
     * whole-number doubles within long range become {@code Long.toString()};
     * others use the BigDecimal-stripped representation.
     */
    private static byte[] doubleCanonicalBytes(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return null;
        }
        // Whole values in long range print as longs: 3.0 gives "3", and -0.0 gives "0".
        if (v == Math.floor(v) && Double.isFinite(v)) {
            if (v >= Long.MIN_VALUE && v <= Long.MAX_VALUE) {
                return Long.toString((long) v).getBytes(StandardCharsets.UTF_8);
            }
            // Outside long range: use BigDecimal with stripped trailing zeros
            return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        // Trailing zeros are stripped and exponents expanded: 2.50 gives "2.5", 1.5e-7 gives
        // "0.00000015", and 1e20 above gives "100000000000000000000".
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Recursively sorts map keys (which is a deep copy of the input)
     */
    private static TreeMap<String, Object> sortMapRecursive(Map<?, ?> m) {
        // Keys are stringified and ordered as strings, so "10" sorts before "9".
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            sorted.put(String.valueOf(e.getKey()), sortValueRecursive(e.getValue()));
        }
        return sorted;
    }

    /**
     * Recursively sorts Map/List elements inside a List.
     */
    private static List<Object> sortListRecursive(List<?> list) {
        // List order is kept, so [1,2] and [2,1] fingerprint differently.
        List<Object> result = new ArrayList<>(list.size());
        for (Object elem : list) {
            result.add(sortValueRecursive(elem));
        }
        return result;
    }

    /**
     * Recursively sorts a value — if it's a Map or List, sorts nested entries.
     */
    private static Object sortValueRecursive(Object val) {
        if (val instanceof Map<?, ?>) {
            return sortMapRecursive((Map<?, ?>) val);
        }
        if (val instanceof List<?>) {
            return sortListRecursive((List<?>) val);
        }
        return val;
    }

    private static byte[] compactJson(Object value) {
        try {
            // The default ObjectMapper writes without indentation. A shared instance is usable
            // across threads once configured.
            return COMPACT_MAPPER.writeValueAsString(value).getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            // A serialization failure yields null, which leaves the field unanonymized.
            return null;
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            // A new digest per call avoids sharing a MessageDigest, which is not thread-safe.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object obj) {
        return (Map<String, Object>) obj;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object obj) {
        return (List<Object>) obj;
    }

}
