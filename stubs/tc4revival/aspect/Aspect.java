// Replacement for the tc4revival mod's Aspect: an aspect tag, its two component tags (none for a primal) and its colour.
package tc4revival.aspect;

import java.util.List;

public record Aspect(String tag, List<String> components, int color) {
    public Aspect {
        components = List.copyOf(components);
    }

    public boolean isPrimal() { return components.isEmpty(); }
}
