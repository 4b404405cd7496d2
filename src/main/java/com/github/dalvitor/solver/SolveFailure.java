/*
 * Immutable failure value that pairs a Code with optional detail text. It feeds localized messages
 * through langKey and langArgs, and readable text through describe. A null detail is stored as
 * empty, so every method can test or concatenate it without null checks. Equality and hashing
 * cover both code and detail.
 */
package com.github.dalvitor.solver;

import java.util.Locale;

public final class SolveFailure {
    /**
     * Shared instance returned by none(). It carries INVALID_CONTEXT with an empty detail, so
     * equals treats it as equal to of(INVALID_CONTEXT).
     */
    private static final SolveFailure NONE = new SolveFailure(Code.INVALID_CONTEXT, "");

    private final Code code;
    private final String detail;

    private SolveFailure(Code code, String detail) {
        this.code = code;
        this.detail = detail == null ? "" : detail;
    }

    public static SolveFailure of(Code code) {
        return new SolveFailure(code, "");
    }

    public static SolveFailure of(Code code, String detail) {
        return new SolveFailure(code, detail);
    }

    public static SolveFailure none() {
        return NONE;
    }

    public Code code() { return code; }

    public String detail() { return detail; }

    public boolean hasDetail() {
        return !detail.isEmpty();
    }

    public String langKey() {
        return code.langKey();
    }

    public Object[] langArgs() {
        // An empty detail yields no arguments; otherwise the detail is the single format argument.
        return detail.isEmpty() ? new Object[0] : new Object[] { detail };
    }

    public String describe() {
        // For example, NO_PATH with detail "x" gives "NO_PATH: x", and with no detail just
        // "NO_PATH".
        return detail.isEmpty() ? code.name() : code.name() + ": " + detail;
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof SolveFailure f && code == f.code && detail.equals(f.detail);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only code and detail.
        return code.hashCode() * 31 + detail.hashCode();
    }

    public enum Code {
        NOTE_EMPTY,
        ANCHORS_INSUFFICIENT,
        ALREADY_CONNECTED,
        ANCHOR_ASPECT_UNKNOWN,
        TIMEOUT,
        EXPANSION_LIMIT,
        NO_TARGET_COMPONENT,
        NO_PATH,
        MAX_TOO_MANY_ANCHORS,
        MAX_STATE_SPACE_TOO_LARGE,
        MAX_STATE_EXPLOSION,
        MAX_NOT_CONNECTABLE,
        ALL_STRATEGIES_FAILED,
        NO_FEASIBLE_PLAN,
        CANCELLED,
        INSUFFICIENT_ASPECTS,
        INTERNAL_ERROR,
        KNOWLEDGE_UNAVAILABLE,
        INVALID_CONTEXT,
        NO_RESEARCH_TABLE_OPEN,
        NO_NOTE_IN_TABLE,
        NOTE_ALREADY_COMPLETE,
        SOLVE_IN_PROGRESS,
        TABLE_CLOSED,
        NOTE_REMOVED,
        STEP_EXECUTION_FAILED,
        RESEARCH_NOT_UNLOCKED;

        public String langKey() {
            // Locale.ROOT keeps the key the same under every default locale. For example, NO_PATH
            // becomes "dalvitor.msg.fail.no_path", so renaming a constant also changes its key.
            return "dalvitor.msg.fail." + name().toLowerCase(Locale.ROOT);
        }
    }
}
