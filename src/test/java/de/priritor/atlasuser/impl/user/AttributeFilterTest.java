/*
 * Tests the AttributeFilter predicates against one fixed attribute map: presence checks, numeric
 * comparisons that look only at the values that parse as numbers, and exact string equality.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.user.AttributeFilter;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AttributeFilterTest {

    /**
     * Holds one edge case per key: an empty value set, a blank value, a set with one non-number
     * and one number, and two names that differ in case.
     */
    private static final Map<String, Set<String>> USER = Map.of(
            "empty", Set.of(),
            "blank", Set.of(" "),
            "count", Set.of("x", "7"),
            "name", Set.of("alice", "Bob"));

    @Test
    void presenceFilters() {
        // present needs every named key to exist; a key with an empty value set still counts as
        // present.
        assertTrue(AttributeFilter.present("empty", "name").test(USER));
        assertFalse(AttributeFilter.present("name", "missing").test(USER), "every attribute must pass");
        assertTrue(AttributeFilter.notPresent("missing", "empty").test(USER));
        // notPresent is false for "blank", so presence is about the key and not its content, while
        // notEmpty treats the blank value as empty.
        assertFalse(AttributeFilter.notPresent("blank").test(USER));
        assertTrue(AttributeFilter.notEmpty("name").test(USER));
        assertFalse(AttributeFilter.notEmpty("blank").test(USER));
        assertFalse(AttributeFilter.notEmpty("missing").test(USER));
    }

    @Test
    void longFiltersCompareTheValuesThatAreNumbers() {
        // In {"x", "7"} only "7" is compared: equalTo(7) holds, greater(7) fails because it is
        // strict, and greaterOrEqual(7) holds.
        assertTrue(AttributeFilter.equalTo(7, "count").test(USER));
        assertTrue(AttributeFilter.greater(6, "count").test(USER));
        assertFalse(AttributeFilter.greater(7, "count").test(USER));
        assertTrue(AttributeFilter.greaterOrEqual(7, "count").test(USER));
        assertTrue(AttributeFilter.lower(8, "count").test(USER));
        assertFalse(AttributeFilter.lower(7, "count").test(USER));
        assertTrue(AttributeFilter.lowerOrEqual(7, "count").test(USER));
        // If no value is a number, or the key is missing, every numeric comparison is false.
        assertFalse(AttributeFilter.equalTo(7, "name").test(USER), "no value is a number");
        assertFalse(AttributeFilter.lower(100, "missing").test(USER));
    }

    @Test
    void stringFilterNeedsAnEqualValue() {
        assertTrue(AttributeFilter.equalTo("Bob", "name").test(USER));
        // String equality is case-sensitive: "bob" does not match "Bob".
        assertFalse(AttributeFilter.equalTo("bob", "name").test(USER));
        assertFalse(AttributeFilter.equalTo("Bob", "missing").test(USER));
    }
}
