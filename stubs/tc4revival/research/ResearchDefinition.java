// Replacement for the tc4revival mod's ResearchDefinition: one research of the book, with its parents, aspect cost,
// flags, unlock triggers and its place in the book.
package tc4revival.research;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public record ResearchDefinition(String key, List<String> parents, List<String> parentsAny, List<String> hiddenParents,
                                 Map<String, Integer> aspects, Set<Flag> flags, Triggers triggers, int x, int y) {

    public enum Flag { HIDDEN, CONCEALED, LOST, VIRTUAL }

    /** What unlocks the research besides its parents: items held, entities scanned, aspects discovered. */
    public record Triggers(Optional<List<Stack>> items, Optional<List<String>> entities, Optional<List<String>> aspects) {}

    public record Stack(ItemKey key) {}

    /** An item id, or "#ns:tag" for an item tag. */
    public record ItemKey(String item) {}

    public boolean has(Flag flag) { return flags.contains(flag); }
}
