/*
 * Contract for a solving algorithm: given a context, an absolute deadline and a seed, it returns a
 * Result. The Result holds either aspect placements keyed by hex coordinate or a SolveFailure,
 * plus the number of expansions used.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.Map;

public interface SolveStrategy {
    Result solve(SolverContext ctx, long deadlineNs, long seed);

    record Result(boolean success, Map<HexCoord, String> placements, SolveFailure failure, int expansions) {
        /**
         * Leaves the expansion count at 0.
         */
        public Result(boolean success, Map<HexCoord, String> placements, SolveFailure failure) {
            this(success, placements, failure, 0);
        }

        public static Result ok(Map<HexCoord, String> p) {
            return new Result(true, p, SolveFailure.none(), 0);
        }

        public static Result ok(Map<HexCoord, String> p, int expansions) {
            return new Result(true, p, SolveFailure.none(), expansions);
        }

        /**
         * Every fail factory gives an empty immutable placement map, so callers can read
         * placements on failure without a null check.
         */
        public static Result fail(SolveFailure.Code code) {
            return new Result(false, Map.of(), SolveFailure.of(code), 0);
        }

        public static Result fail(SolveFailure.Code code, int expansions) {
            return new Result(false, Map.of(), SolveFailure.of(code), expansions);
        }

        public static Result fail(SolveFailure f) {
            return new Result(false, Map.of(), f, 0);
        }

        public static Result fail(SolveFailure f, int expansions) {
            return new Result(false, Map.of(), f, expansions);
        }
    }

    record Placement(HexCoord coord, String aspect) {
        /**
         * Convenience form that builds the HexCoord from q and r.
         */
        public Placement(int q, int r, String aspect) {
            this(new HexCoord(q, r), aspect);
        }

        public int q() { return coord.q(); }

        public int r() { return coord.r(); }
    }
}
