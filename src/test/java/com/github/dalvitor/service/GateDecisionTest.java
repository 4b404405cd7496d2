/*
 * Checks GateDecision.unlocked and missing against a State built from a set of done research keys.
 * One done entry is enough to unlock, and entries are trimmed. Blank and null entries never count,
 * even against a done empty key. An empty or null list leaves the result to the third argument,
 * and missing keeps both order and duplicates.
 */
package com.github.dalvitor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The research gate: which configured research unlocks the automatic research, and what is still missing. */
class GateDecisionTest {

    private static GateDecision.State done(String... keys) {
        return new GateDecision.State(Set.of(keys));
    }

    @Test
    void anyOneDoneRequiredResearchUnlocks() {
        assertTrue(GateDecision.unlocked(done("b"), List.of("a", "b"), false));
        // Entries are given but none is done, so true as the third argument does not unlock. That
        // argument only decides for an empty or null list.
        assertFalse(GateDecision.unlocked(done("c"), List.of("a", "b"), true));
    }

    @Test
    void entriesAreTrimmedAndBlankOrNullEntriesNeverUnlock() {
        assertTrue(GateDecision.unlocked(done("a"), List.of("  a "), false));
        // A done set holding the empty key must still not be unlocked by a blank or null entry.
        assertFalse(GateDecision.unlocked(done(""), Arrays.asList(null, "", "   "), true));
    }

    @Test
    void emptyOrNullRequiredListLeavesItToAllowWhenEmpty() {
        assertTrue(GateDecision.unlocked(done(), List.of(), true));
        assertFalse(GateDecision.unlocked(done("a"), List.of(), false));
        assertTrue(GateDecision.unlocked(done(), null, true));
        assertFalse(GateDecision.unlocked(done("a"), null, false));
    }

    @Test
    void missingListsTheUndoneTrimmedEntriesInOrder() {
        List<String> required = Arrays.asList("c", " a ", "", null, " b", "c");
        // c is listed twice because both entries are undone. " a " trims to the done key a and is
        // left out, and " b" comes back trimmed, while "" and null drop out.
        assertEquals(List.of("c", "b", "c"), GateDecision.missing(done("a"), required));
    }
}
