// Replacement for the tc4revival mod's ResearchHex: an axial hex coordinate of a research note.
package tc4revival.research;

public record ResearchHex(int q, int r) {
    private static final int[][] DIRS = {{1, -1}, {1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}};

    public ResearchHex neighbor(int dir) { return new ResearchHex(q + DIRS[dir][0], r + DIRS[dir][1]); }
}
