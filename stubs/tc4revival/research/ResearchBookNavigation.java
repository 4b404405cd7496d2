// Replacement for the tc4revival mod's ResearchBookNavigation: the open book's pan and viewport over the research
// catalog, seen with the client's knowledge.
package tc4revival.research;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import tc4revival.client.ClientKnowledge;

public final class ResearchBookNavigation {
    private double panX;
    private double panY;
    private int viewportWidth;
    private int viewportHeight;

    public ResearchBookNavigation(int viewportWidth, int viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public double panX() { return panX; }

    public double panY() { return panY; }

    /** The book as the player sees it now; empty while the catalog is not loaded. */
    public Optional<ResearchBrowser.View> view() {
        try {
            Set<String> known = ClientKnowledge.snapshot().map(PlayerKnowledge::researchMarkers).orElse(Set.of());
            return Optional.of(ResearchBrowser.view(ResearchCatalogs.bundled(), known, viewportWidth, viewportHeight));
        } catch (IllegalStateException notLoaded) {
            return Optional.empty();
        }
    }

    /** Every node of the book, for search and focus. */
    List<ResearchBrowser.Node> searchable() { return view().map(ResearchBrowser.View::nodes).orElse(List.of()); }

    /** Pulls the pan back into the book's bounds. */
    void clampPan() {
        view().ifPresent(v -> {
            panX = v.bounds().clampX(panX);
            panY = v.bounds().clampY(panY);
        });
    }
}
