// Replacement for the tc4revival mod's ResearchCatalog: the research definitions of the book.
package tc4revival.research;

import java.util.List;
import java.util.Optional;

public final class ResearchCatalog {
    private final List<ResearchDefinition> all;

    public ResearchCatalog(List<ResearchDefinition> all) { this.all = List.copyOf(all); }

    public List<ResearchDefinition> all() { return all; }

    public Optional<ResearchDefinition> find(String key) {
        return all.stream().filter(d -> d.key().equals(key)).findFirst();
    }

    /** The definition as the book ships it; throws for an unknown key. */
    public ResearchDefinition original(String key) {
        return find(key).orElseThrow(() -> new IllegalArgumentException("Unknown research " + key));
    }
}
