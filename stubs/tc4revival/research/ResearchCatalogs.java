// Replacement for the tc4revival mod's ResearchCatalogs: the loaded research catalog (the host loads it) and progression.
package tc4revival.research;

public final class ResearchCatalogs {
    private static volatile ResearchCatalog bundled;
    private static final ResearchProgression PROGRESSION = new ResearchProgression();

    private ResearchCatalogs() {}

    /** Throws while no catalog is loaded. */
    public static ResearchCatalog bundled() {
        ResearchCatalog c = bundled;
        if (c == null) throw new IllegalStateException("Research catalog not loaded");
        return c;
    }

    public static void load(ResearchCatalog catalog) { bundled = catalog; }

    public static ResearchProgression progression() { return PROGRESSION; }
}
