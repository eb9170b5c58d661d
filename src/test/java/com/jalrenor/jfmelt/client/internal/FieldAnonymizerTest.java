/*
 * Checks FieldAnonymizer. fingerprint hashes a value's canonical form, so equal values of
 * different Java types match, and it returns null for null or NaN. anonymizeFields walks maps and
 * lists in place. It replaces the value of every matching key with a fingerprint.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FieldAnonymizerTest {

    @Test
    void equalCanonicalFormsGiveEqualFingerprints() {
        // The string, int, long and double forms of 42 all give the same fingerprint.
        String fortyTwo = FieldAnonymizer.fingerprint("42");
        assertEquals(fortyTwo, FieldAnonymizer.fingerprint(42));
        assertEquals(fortyTwo, FieldAnonymizer.fingerprint(42L));
        assertEquals(fortyTwo, FieldAnonymizer.fingerprint(42.0));
        // 2.50 matches "2.5", so the numeric canonical form drops trailing zeros.
        assertEquals(FieldAnonymizer.fingerprint("2.5"), FieldAnonymizer.fingerprint(2.50));
        assertEquals(FieldAnonymizer.fingerprint("true"), FieldAnonymizer.fingerprint(true));
        Map<String, Object> ab = new LinkedHashMap<>(Map.of("a", 1));
        ab.put("b", List.of(2));
        Map<String, Object> ba = new LinkedHashMap<>(Map.of("b", List.of(2)));
        ba.put("a", 1);
        // Map key order does not matter, because maps with the same entries in different insertion
        // orders give the same fingerprint.
        assertEquals(FieldAnonymizer.fingerprint(ab), FieldAnonymizer.fingerprint(ba));
        // List order does matter.
        assertNotEquals(FieldAnonymizer.fingerprint(List.of(1, 2)), FieldAnonymizer.fingerprint(List.of(2, 1)));
        assertNull(FieldAnonymizer.fingerprint(Double.NaN));
        assertNull(FieldAnonymizer.fingerprint(null));
    }

    @Test
    void matchingKeysAreReplacedAtAnyDepthAndTheirContainersAreHashedWhole() {
        // Mutable maps and lists are used because anonymizeFields rewrites them in place.
        Map<String, Object> inList = new HashMap<>(Map.of("email", "y"));
        Map<String, Object> container = new HashMap<>(Map.of("inner", "z"));
        Map<String, Object> root = new HashMap<>(Map.of("email", "x", "other", "x",
                "list", new ArrayList<>(List.of(inList, "email")),
                "nested", new HashMap<>(Map.of("email", container))));
        FieldAnonymizer.anonymizeFields(root, Set.of("email"));
        assertEquals(FieldAnonymizer.fingerprint("x"), root.get("email"));
        assertEquals("x", root.get("other"));
        assertEquals(FieldAnonymizer.fingerprint("y"), inList.get("email"));
        // A list element that merely equals the key name is a value, not a key, so it is left
        // alone.
        assertEquals("email", ((List<?>) root.get("list")).get(1));
        // A matching key whose value is a map gets the fingerprint of the whole map; the walk does
        // not go inside it.
        assertEquals(FieldAnonymizer.fingerprint(Map.of("inner", "z")), ((Map<?, ?>) root.get("nested")).get("email"));
        // The hashed container itself is not modified.
        assertEquals(Map.of("inner", "z"), container);
    }
}
