// Replacement for the tc4revival mod's TCAspects: the game's 48 aspects (6 primal, 42 compound).
package tc4revival.aspect;

import java.util.ArrayList;
import java.util.List;

public final class TCAspects {
    private TCAspects() {}

    /** tag, then its two components (none for a primal). */
    private static final String[][] TABLE = {
        {"aer", "", ""}, {"aqua", "", ""}, {"ignis", "", ""},
        {"ordo", "", ""}, {"perditio", "", ""}, {"terra", "", ""},
        {"gelum", "ignis", "perditio"}, {"lux", "aer", "ignis"},
        {"motus", "aer", "ordo"}, {"permutatio", "perditio", "ordo"},
        {"potentia", "ordo", "ignis"}, {"tempestas", "aer", "aqua"},
        {"vacuos", "aer", "perditio"}, {"venenum", "aqua", "perditio"},
        {"victus", "aqua", "terra"}, {"vitreus", "terra", "ordo"},
        {"bestia", "motus", "victus"}, {"fames", "victus", "vacuos"},
        {"herba", "victus", "terra"}, {"iter", "motus", "terra"},
        {"limus", "victus", "aqua"}, {"metallum", "terra", "vitreus"},
        {"mortuus", "victus", "perditio"}, {"praecantatio", "vacuos", "potentia"},
        {"sano", "victus", "ordo"}, {"tenebrae", "vacuos", "lux"},
        {"vinculum", "motus", "perditio"}, {"volatus", "aer", "motus"},
        {"alienis", "vacuos", "tenebrae"}, {"arbor", "aer", "herba"},
        {"auram", "praecantatio", "aer"}, {"corpus", "mortuus", "bestia"},
        {"exanimis", "motus", "mortuus"}, {"spiritus", "victus", "mortuus"},
        {"vitium", "praecantatio", "perditio"}, {"cognitio", "ignis", "spiritus"},
        {"sensus", "aer", "spiritus"}, {"humanus", "bestia", "cognitio"},
        {"instrumentum", "humanus", "ordo"}, {"lucrum", "humanus", "fames"},
        {"messis", "herba", "humanus"}, {"perfodio", "humanus", "terra"},
        {"fabrico", "humanus", "instrumentum"}, {"machina", "motus", "instrumentum"},
        {"meto", "messis", "instrumentum"}, {"pannus", "instrumentum", "bestia"},
        {"telum", "instrumentum", "ignis"}, {"tutamen", "instrumentum", "terra"},
    };

    private static final AspectCatalog CATALOG = build();

    private static AspectCatalog build() {
        List<Aspect> aspects = new ArrayList<>();
        for (String[] row : TABLE) {
            List<String> components = row[1].isEmpty() ? List.of() : List.of(row[1], row[2]);
            // Distinct colours: hues spread evenly around the wheel in table order.
            int color = java.awt.Color.HSBtoRGB(aspects.size() / (float) TABLE.length, 0.65f, 0.95f) & 0xFFFFFF;
            aspects.add(new Aspect(row[0], components, color));
        }
        return new AspectCatalog(aspects);
    }

    public static AspectCatalog catalog() { return CATALOG; }
}
