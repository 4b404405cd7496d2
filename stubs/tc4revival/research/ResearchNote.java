// Replacement for the tc4revival mod's ResearchNote: the usable hexes of a note (holes are absent) and whether its
// anchors are joined.
package tc4revival.research;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tc4revival.aspect.Aspect;
import tc4revival.aspect.TCAspects;

public record ResearchNote(String key, Map<ResearchHex, ResearchNote.Cell> grid) {
    public ResearchNote {
        grid = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(grid));
    }

    /** A hex: its aspect tag (null when empty) and whether it is a printed anchor. */
    public record Cell(String aspect, boolean anchor) {
        public boolean occupied() { return aspect != null; }
    }

    /** The note with one hex replaced. */
    public ResearchNote with(ResearchHex hex, Cell cell) {
        Map<ResearchHex, Cell> g = new LinkedHashMap<>(grid);
        g.put(hex, cell);
        return new ResearchNote(key, g);
    }

    /**
     * Complete when every anchor is reached from one anchor through neighbouring hexes that hold aspects,
     * each step between two related aspects. A note with fewer than two anchors has nothing to join and is
     * never complete.
     */
    public boolean complete() {
        List<ResearchHex> anchors = grid.entrySet().stream().filter(e -> e.getValue().anchor()).map(Map.Entry::getKey).toList();
        if (anchors.size() < 2) return false;
        Set<ResearchHex> seen = new HashSet<>(List.of(anchors.get(0)));
        Deque<ResearchHex> todo = new ArrayDeque<>(seen);
        while (!todo.isEmpty()) {
            ResearchHex h = todo.poll();
            Optional<Aspect> from = aspectAt(h);
            for (int d = 0; d < 6 && from.isPresent(); d++) {
                ResearchHex n = h.neighbor(d);
                Optional<Aspect> to = aspectAt(n);
                if (to.isPresent() && !seen.contains(n) && TCAspects.catalog().areRelated(from.get(), to.get())) {
                    seen.add(n);
                    todo.add(n);
                }
            }
        }
        return seen.containsAll(anchors);
    }

    private Optional<Aspect> aspectAt(ResearchHex h) {
        Cell c = grid.get(h);
        return c == null || c.aspect() == null ? Optional.empty() : TCAspects.catalog().find(c.aspect());
    }
}
