// Replacement for the tc4revival mod's ResearchBrowser: the book's layout model, its nodes with their states, the
// pan bounds, and hit tests with the same transform the book draws with.
package tc4revival.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class ResearchBrowser {
    /** A node's box in book pixels. */
    public static final int NODE_SIZE = 22;

    private ResearchBrowser() {}

    public enum State { LOCKED, AVAILABLE, COMPLETE }

    public record Node(ResearchDefinition research, State state, int x, int y) {}

    /** The pan range that keeps the nodes in the viewport. */
    public record Bounds(double minX, double maxX, double minY, double maxY) {
        public double clampX(double panX) { return Math.max(minX, Math.min(maxX, panX)); }

        public double clampY(double panY) { return Math.max(minY, Math.min(maxY, panY)); }
    }

    public record View(List<Node> nodes, Bounds bounds, int viewportWidth, int viewportHeight) {
        /**
         * The node under a viewport-local point, for the raw pan: a node is drawn at its position less the
         * clamped, floored pan.
         */
        public Optional<Node> hit(double localX, double localY, double panX, double panY) {
            if (localX < 0 || localY < 0 || localX >= viewportWidth || localY >= viewportHeight) return Optional.empty();
            double offX = Math.floor(bounds.clampX(panX));
            double offY = Math.floor(bounds.clampY(panY));
            for (Node n : nodes) {
                double x = n.x() - offX;
                double y = n.y() - offY;
                if (localX >= x && localX < x + NODE_SIZE && localY >= y && localY < y + NODE_SIZE) return Optional.of(n);
            }
            return Optional.empty();
        }
    }

    /** Complete when known; locked while a parent is missing or none of parentsAny is known. */
    public static State stateOf(ResearchDefinition def, Set<String> known) {
        if (known.contains(def.key())) return State.COMPLETE;
        boolean parents = known.containsAll(def.parents());
        boolean any = def.parentsAny().isEmpty() || def.parentsAny().stream().anyMatch(known::contains);
        return parents && any ? State.AVAILABLE : State.LOCKED;
    }

    public static View view(ResearchCatalog catalog, Set<String> known, int viewportWidth, int viewportHeight) {
        List<Node> nodes = new ArrayList<>();
        int maxX = 0;
        int maxY = 0;
        int minX = 0;
        int minY = 0;
        for (ResearchDefinition d : catalog.all()) {
            nodes.add(new Node(d, stateOf(d, known), d.x(), d.y()));
            minX = Math.min(minX, d.x());
            minY = Math.min(minY, d.y());
            maxX = Math.max(maxX, d.x() + NODE_SIZE);
            maxY = Math.max(maxY, d.y() + NODE_SIZE);
        }
        Bounds b = new Bounds(minX, Math.max(minX, maxX - viewportWidth), minY, Math.max(minY, maxY - viewportHeight));
        return new View(List.copyOf(nodes), b, viewportWidth, viewportHeight);
    }
}
