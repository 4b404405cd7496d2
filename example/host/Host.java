// The host example's game: plays Minecraft, Forge and tc4revival's part over the stand-ins of stubs/. It builds the
// world of a world file, constructs the mod as Forge does, starts the server, logs the player in at a research table,
// and then performs one typed action a line, printing the chat and action-bar lines the mod produces.
package host;

import com.github.dalvitor.DalviTorResearch;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import tc4revival.aspect.TCAspects;
import tc4revival.client.ResearchBrowserScreen;
import tc4revival.client.ResearchTableScreen;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.ResearchCatalogs;
import tc4revival.research.ResearchNoteNbt;

public final class Host implements Consumer<String>, AutoCloseable {
    private static final int TICK_MILLIS = 50;
    private static final int MOD_SHIFT = 1;
    private static final Map<String, Integer> NAMED_KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259);

    private final World world;
    private final PrintStream out;
    private final FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
    private final Minecraft client = new Minecraft();
    private final MinecraftServer server = new MinecraftServer();
    private final ResearchTableBlockEntity table = new ResearchTableBlockEntity();
    private ServerPlayer player;
    private int chatShown;
    private int barShown;
    private Object screenShown;

    public Host(Path gameDir, Path worldFile, PrintStream out) {
        this.out = out;
        System.setProperty("game.dir", gameDir.toAbsolutePath().toString());
        try {
            world = World.read(worldFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResearchCatalogs.load(world.catalog());
        new DalviTorResearch(context);
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        context.getModEventBus().post(keys);
        keys.mappings().forEach(k -> out.println("[keys] " + k.getName() + " = " + (char) k.getKey().m_84873_()));
        context.getModEventBus().post(new RegisterEvent());
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        login();
        table.items.setStackInSlot(ResearchTableBlockEntity.NOTE_SLOT, world.noteStack(world.onTable()));
        openTable();
        flush();
    }

    private void login() {
        String name = world.player().name();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player = new ServerPlayer(server, profile, world.player().op());
        List<Integer> hands = world.inHands() == null ? List.of() : world.inHands();
        player.setItemInHands(world.noteStack(hands.isEmpty() ? null : hands.get(0)), world.noteStack(hands.size() < 2 ? null : hands.get(1)));
        server.m_6846_().add(player);
        KnowledgeSavedData data = KnowledgeSavedData.get(server);
        if (data.snapshot(player.m_20148_()).isEmpty()) {
            // A player new to this world starts with the points and research of the world file.
            data.update(player.m_20148_(), k -> k, k -> {
                world.aspects().forEach((tag, n) -> {
                    k.addPoints(tag, n);
                    TCAspects.catalog().find(tag).ifPresent(k::discover);
                });
                world.research().forEach(k::completeResearch);
                return null;
            });
        }
        client.f_91074_ = new LocalPlayer(profile);
        chatShown = 0;
        client.f_91074_.m_150110_().f_35937_ = world.player().creative();
    }

    private void openTable() {
        ResearchTableMenu menu = new ResearchTableMenu(table);
        player.f_36096_ = menu;
        client.m_91152_(new ResearchTableScreen(menu));
    }

    /** One typed line. */
    @Override
    public void accept(String line) {
        String[] w = line.trim().split("\\s+");
        out.println("> " + line.trim());
        if (w[0].startsWith("/")) {
            if (player == null) out.println("[host] not logged in");
            else server.performCommand(new CommandSourceStack(server, player), line.trim().substring(1));
        } else {
            switch (w[0]) {
                case "tick" -> tick(Integer.parseInt(w[1]));
                case "key" -> key(w[1], w.length > 2 && w[2].equals("shift"));
                case "press" -> client.mousePress(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
                case "drag" -> client.mouseDrag(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                case "release" -> client.mouseRelease(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
                case "scroll" -> client.mouseScroll(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "open" -> open(w[1]);
                case "close" -> {
                    client.m_91152_(null);
                    if (player != null) player.closeContainer();
                }
                case "put" -> table.items.setStackInSlot(ResearchTableBlockEntity.NOTE_SLOT, world.noteStack(Integer.parseInt(w[1])));
                case "shot" -> shot(Path.of(w[1]));
                case "items" -> items();
                case "logout" -> logout();
                case "login" -> {
                    if (player == null) {
                        login();
                        openTable();
                    }
                }
                default -> out.println("[host] unknown action: " + line.trim());
            }
        }
        client.render();
        flush();
    }

    /** Ticks at the game's 20 per second, so the solver's threads have their real time. */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.currentTimeMillis();
            server.tickServer();
            client.runPendingTasks();
            client.render();
            flush();
            long left = TICK_MILLIS - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A letter or digit key (its GLFW code is its upper-case character) or a named key, with the character it types. */
    private void key(String name, boolean shift) {
        Integer code = NAMED_KEYS.get(name.toLowerCase());
        char typed = 0;
        if (code == null) {
            char c = Character.toUpperCase(name.charAt(0));
            code = (int) c;
            typed = shift ? c : Character.toLowerCase(c);
        }
        client.keyPress(code, shift ? MOD_SHIFT : 0, typed);
    }

    private void open(String what) {
        switch (what) {
            case "table" -> openTable();
            case "book" -> client.m_91152_(new ResearchBrowserScreen());
            case "creative" -> {
                ResourceLocation registry = ResourceLocation.fromNamespaceAndPath("minecraft", "creative_mode_tab");
                BuiltInRegistries.CREATIVE_MODE_TABS.entries().forEach((id, tab) -> listTab(registry, id, tab));
            }
            default -> out.println("[host] nothing to open: " + what);
        }
    }

    private void listTab(ResourceLocation registry, ResourceLocation id, CreativeModeTab tab) {
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(ResourceKey.create(registry, id));
        context.getModEventBus().post(event);
        out.println("[creative] " + id + " \"" + tab.getDisplayName().getString() + "\" (icon " + tab.getIconItem().m_41786_().getString()
                + "): " + event.entries().size() + " items");
        for (ItemStack stack : event.entries()) out.println("[creative]   " + stack.m_41786_().getString());
    }

    /** The notes on the table, in the two hands and in the inventory. */
    private void items() {
        if (player == null) {
            out.println("[host] not logged in");
            return;
        }
        out.println("[items] table: " + describe(table.items.getStackInSlot(ResearchTableBlockEntity.NOTE_SLOT)) + "; hands: "
                + describe(player.m_21205_()) + ", " + describe(player.m_21206_()) + "; inventory: "
                + player.m_150109_().items.stream().map(Host::describe).toList());
    }

    private static String describe(ItemStack stack) {
        if (stack.m_41619_()) return "empty";
        return ResearchNoteNbt.read(stack.m_41783_(), TCAspects.catalog()).note()
                .map(n -> n.key() + (n.complete() ? " (complete)" : "")).orElse(stack.m_41786_().getString());
    }

    private void shot(Path file) {
        try {
            if (file.getParent() != null) java.nio.file.Files.createDirectories(file.getParent());
            ImageIO.write(client.render().image(), "png", file.toFile());
            out.println("[host] saved " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void logout() {
        if (player == null) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.disconnect();
        server.m_6846_().remove(player);
        player = null;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        flush();
        client.m_91152_(null);
        client.f_91074_ = null;
    }

    /** Prints the chat and action-bar lines shown since the last call, and the screen when another opened. */
    private void flush() {
        if (client.f_91080_ != screenShown) {
            screenShown = client.f_91080_;
            out.println("[screen] " + (screenShown == null ? "none" : screenShown.getClass().getSimpleName()));
        }
        LocalPlayer p = client.f_91074_;
        if (p != null) {
            for (; chatShown < p.chat.size(); chatShown++) out.println("[chat] " + p.chat.get(chatShown));
        }
        List<String> bar = client.f_91065_.actionBar;
        for (; barShown < bar.size(); barShown++) out.println("[action bar] " + bar.get(barShown));
    }

    /** The server stops: its stopping event, then its players leave. */
    @Override
    public void close() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        logout();
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
