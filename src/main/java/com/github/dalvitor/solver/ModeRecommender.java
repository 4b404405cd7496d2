package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Heuristic mode recommender based on board size and anchor count.
 *
 * <ul>
 *   <li>Default when there is no note with anchors</li>
 *   <li>Flash for a single anchor, or tiny boards with many anchors</li>
 *   <li>Max for tiny boards with few anchors</li>
 *   <li>Pro for small boards</li>
 *   <li>Ultra for larger boards</li>
 * </ul>
 *
 * <p>This is a pure static decision model: no config or state dependency, easy to unit test.
 */
public final class ModeRecommender {
    private ModeRecommender() {
    }

    /**
     * Recommendation result with summary reasons.
     */
    public record Recommendation(SolveMode mode, List<String> reasons) {
        public Recommendation {
            // A null list becomes empty. List.copyOf makes the reasons immutable and throws on
            // null elements.
            reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }
    }

    /**
     * Recommend the best solving mode for the given note.
     *
     * @param board the note's board statistics
     * @param anchorComponents the number of disconnected anchor components
     * @return recommendation with reasoning
     */
    public static Recommendation recommend(NoteStats.Board board, int anchorComponents) {
        List<String> reasons = new ArrayList<>();

        if (board == null || board.anchors() <= 0) {
            // Reasons are message keys, not display text.
            return new Recommendation(SolveMode.DEFAULT, List.of("dalvitor.recommend.no_note"));
        }

        int anchorCount = board.anchors();

        // Single anchor: Flash.
        if (anchorCount <= 1) {
            return new Recommendation(SolveMode.FLASH, List.of("dalvitor.recommend.single_anchor"));
        }

        int totalHexes = board.size();

        // Tiny boards (<= 6 hexes total): Max when anchors are few, otherwise Flash.
        if (totalHexes <= 6) {
            reasons.add("dalvitor.recommend.tiny");
            if (anchorCount <= 4) {
                reasons.add("dalvitor.recommend.exact_cheap");
                return new Recommendation(SolveMode.MAX, reasons);
            }
            reasons.add("dalvitor.recommend.flash_enough");
            return new Recommendation(SolveMode.FLASH, reasons);
        }

        // Small boards (<= 18 hexes): Pro.
        if (totalHexes <= 18) {
            reasons.add("dalvitor.recommend.small");
            return new Recommendation(SolveMode.PRO, reasons);
        }

        // Larger boards (> 18): Ultra, with reasons depending on anchor count.
        if (anchorCount > 10) {
            reasons.add("dalvitor.recommend.many_anchors");
        } else {
            reasons.add("dalvitor.recommend.medium");
        }

        // Note when the anchors fall into many disconnected components.
        if (anchorComponents >= 3) {
            reasons.add("dalvitor.recommend.many_components");
        }

        reasons.add("dalvitor.recommend.ultra_strong");
        return new Recommendation(SolveMode.ULTRA, reasons);
    }

    /**
     * Check if the given mode differs from the recommendation for the board.
     *
     * @param current current mode selection
     * @param board board statistics
     * @return true if the board has more than one anchor and the current mode is not the recommended one
     */
    public static boolean isMismatch(SolveMode current, NoteStats.Board board) {
        // Null inputs never count as a mismatch.
        if (current == null || board == null) {
            return false;
        }

        // Don't bother for single anchors
        if (board.anchors() <= 1) {
            return false;
        }

        // Only the mode is compared, so the reasons do not affect the result.
        Recommendation rec = recommend(board, board.components());
        return rec.mode() != current;
    }
}
