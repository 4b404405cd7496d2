// Replacement for the tc4revival mod's AddonResourceRequirements: no add-on here declares original resources.
package tc4revival.resources;

import java.nio.file.Path;
import java.util.List;

public final class AddonResourceRequirements {
    private AddonResourceRequirements() {}

    public record Requirement(String legacyModId) {}

    public record Scan(List<String> missing, List<String> warnings) {}

    public static List<Requirement> installed() { return List.of(); }

    /** Every requirement is missing here. */
    public static Scan scan(Path gameDir, List<Requirement> requirements) {
        return new Scan(requirements.stream().map(Requirement::legacyModId).toList(), List.of());
    }
}
