// Replacement for the tc4revival mod's PlayerKnowledge: a player's aspect points, discovered aspects and completed
// research; players start knowing the six primals.
package tc4revival.research;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import tc4revival.aspect.Aspect;
import tc4revival.aspect.TCAspects;

public final class PlayerKnowledge {
    private final Map<String, Long> points = new LinkedHashMap<>();
    private final Set<String> known = new LinkedHashSet<>();
    private final Set<String> markers = new LinkedHashSet<>();

    public PlayerKnowledge() {
        for (Aspect a : TCAspects.catalog().all()) if (a.isPrimal()) known.add(a.tag());
    }

    /** A detached copy. */
    public PlayerKnowledge copy() {
        PlayerKnowledge k = new PlayerKnowledge();
        k.points.putAll(points);
        k.known.clear();
        k.known.addAll(known);
        k.markers.addAll(markers);
        return k;
    }

    public long pool(Aspect a) { return points.getOrDefault(a.tag(), 0L); }

    public void addPoints(String tag, long delta) { points.merge(tag, delta, Long::sum); }

    public boolean knows(Aspect a) { return known.contains(a.tag()); }

    /** Marks the aspect discovered; true when it was not known before. */
    public boolean discover(Aspect a) { return known.add(a.tag()); }

    /** Discovered aspects with their points. */
    public Map<Aspect, Integer> knownAspects() {
        Map<Aspect, Integer> out = new LinkedHashMap<>();
        for (String tag : known) TCAspects.catalog().find(tag).ifPresent(a -> out.put(a, (int) pool(a)));
        return out;
    }

    public Set<String> researchMarkers() { return Collections.unmodifiableSet(markers); }

    /** Adds a completed research key; true when it was new. */
    public boolean completeResearch(String key) { return markers.add(key); }

    public boolean forgetResearch(String key) { return markers.remove(key); }

    Map<String, Long> points() { return points; }

    Set<String> known() { return known; }
}
