// Replacement for the tc4revival mod's AspectCatalog: the aspects by tag and the link rule between them (immutable).
package tc4revival.aspect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class AspectCatalog {
    private final List<Aspect> all;
    private final Map<String, Aspect> byTag = new LinkedHashMap<>();

    public AspectCatalog(List<Aspect> aspects) {
        this.all = List.copyOf(aspects);
        for (Aspect a : all) byTag.put(a.tag(), a);
        for (Aspect a : all) {
            for (String c : a.components()) {
                if (!byTag.containsKey(c)) throw new IllegalArgumentException(a.tag() + " names unknown component " + c);
            }
        }
    }

    public List<Aspect> all() { return all; }

    public Optional<Aspect> find(String tag) { return Optional.ofNullable(byTag.get(tag)); }

    public Aspect require(String tag) {
        Aspect a = byTag.get(tag);
        if (a == null) throw new IllegalArgumentException("Unknown aspect " + tag);
        return a;
    }

    /** Two aspects link when one is a component of the other; an aspect does not link to itself. */
    public boolean areRelated(Aspect a, Aspect b) {
        return a.components().contains(b.tag()) || b.components().contains(a.tag());
    }

    /** The compound made of the two aspects, in either order. */
    public Optional<Aspect> compoundOf(String a, String b) {
        for (Aspect c : all) {
            List<String> cs = c.components();
            if (cs.size() == 2 && (cs.get(0).equals(a) && cs.get(1).equals(b) || cs.get(0).equals(b) && cs.get(1).equals(a))) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }
}
