// Replacement for the tc4revival mod's KnowledgeSavedData: the world's store of player knowledge, kept in
// <game folder>/world/data/thaumcraft_knowledge.json so a restarted server reads it back.
package tc4revival.research;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class KnowledgeSavedData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<MinecraftServer, KnowledgeSavedData> BY_SERVER = new WeakHashMap<>();

    private final Map<UUID, PlayerKnowledge> players = new LinkedHashMap<>();
    private final Path file = FMLPaths.GAMEDIR.get().resolve("world/data/thaumcraft_knowledge.json");

    /** The stored form of one player's knowledge. */
    private record Stored(Map<String, Long> points, List<String> known, List<String> markers) {}

    public static synchronized KnowledgeSavedData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new KnowledgeSavedData().load());
    }

    private KnowledgeSavedData load() {
        if (!Files.isRegularFile(file)) return this;
        try {
            Map<String, Stored> stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Stored>>() {}.getType());
            stored.forEach((id, s) -> {
                PlayerKnowledge k = new PlayerKnowledge();
                k.points().putAll(s.points());
                k.known().addAll(s.known());
                s.markers().forEach(k::completeResearch);
                players.put(UUID.fromString(id), k);
            });
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        Map<String, Stored> stored = new LinkedHashMap<>();
        players.forEach((id, k) -> stored.put(id.toString(), new Stored(k.points(),
                List.copyOf(k.known()), List.copyOf(new LinkedHashSet<>(k.researchMarkers())))));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A detached copy of the player's knowledge; empty when the player has no record yet. */
    public synchronized Optional<PlayerKnowledge> snapshot(UUID player) {
        PlayerKnowledge k = players.get(player);
        return k == null ? Optional.empty() : Optional.of(k.copy());
    }

    /**
     * Gets or creates the player's knowledge, stores what bind returns, runs action on it once before
     * returning, and saves the change.
     */
    public synchronized <T> T update(UUID player, UnaryOperator<PlayerKnowledge> bind, Function<PlayerKnowledge, T> action) {
        PlayerKnowledge k = bind.apply(players.computeIfAbsent(player, id -> new PlayerKnowledge()));
        players.put(player, k);
        T result = action.apply(k);
        save();
        return result;
    }
}
