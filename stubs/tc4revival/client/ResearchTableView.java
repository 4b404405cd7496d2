// Replacement for the tc4revival mod's ResearchTableView: where the table draws each hex of a note. Hexes are
// flat-topped, 16 pixels across; pixel(h) is the offset of h's 16x16 cell from the board's first cell.
package tc4revival.client;

import java.util.List;

import tc4revival.research.ResearchHex;

public final class ResearchTableView {
    private static final double ROW = 8 * Math.sqrt(3);

    private ResearchTableView() {}

    public record Point(double x, double y) {}

    public static Point pixel(ResearchHex h) { return new Point(12.0 * h.q(), ROW * (h.r() + h.q() / 2.0)); }

    /** The hex outline inside a 16x16 cell. */
    public static List<Point> cellOutline() {
        double top = 8 - ROW / 2;
        double bottom = 8 + ROW / 2;
        return List.of(new Point(0, 8), new Point(4, top), new Point(12, top), new Point(16, 8),
                new Point(12, bottom), new Point(4, bottom));
    }
}
