// Replacement for the tc4revival mod's ResearchProgression: completing research for a player.
package tc4revival.research;

import java.util.Optional;

public final class ResearchProgression {
    /** What a completion did. */
    public record Completion(String key) {}

    /**
     * Completes the research with no prerequisite or cost check; allowUndefined also takes keys the catalog
     * does not define (markers). Present only when the research was not complete before.
     */
    public Optional<Completion> completeTrusted(PlayerKnowledge knowledge, String key, boolean allowUndefined) {
        if (!allowUndefined && ResearchCatalogs.bundled().find(key).isEmpty()) return Optional.empty();
        return knowledge.completeResearch(key) ? Optional.of(new Completion(key)) : Optional.empty();
    }
}
