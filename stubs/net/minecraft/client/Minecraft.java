// Stand-in for Minecraft 1.20.1's client (Minecraft): player, screen, font, HUD and window, and the input and
// render passes of the open screen, with Forge's screen events posted around them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Minecraft implements Executor {
    private static final int MOD_SHIFT = 1;
    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gui */
    public final Gui f_91065_ = new Gui();
    /** screen */
    public Screen f_91080_;

    private final Window window = new Window(1280, 720, 2);
    private final TextureManager textures = new TextureManager();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int modifiers;
    private double mouseX;
    private double mouseY;

    public Minecraft() { instance = this; }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** setScreen */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.m_85446_());
    }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getTextureManager */
    public TextureManager m_91097_() { return textures; }

    /** getFrameTime: frames are drawn on whole ticks here */
    public float m_91296_() { return 0f; }

    /** Runs now on the client thread, else on the client thread's next pass. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void runPendingTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /**
     * True only while keyPress runs with the shift bit in mods, unlike the game, which reads the
     * keyboard at any time.
     */
    public boolean shiftDown() { return (modifiers & MOD_SHIFT) != 0; }

    /** Asks the server to close this player's container menu, as the client's close packet does. */
    public void closeContainer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sp = server == null || f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        if (sp != null) sp.closeContainer();
    }

    /** A key press on the open screen, then the character it types (0 for none). */
    public void keyPress(int keyCode, int mods, char typed) {
        modifiers = mods;
        Screen s = f_91080_;
        if (s == null) return;
        // The scan code is always 0 and no Post event follows, unlike the game.
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(s, keyCode, mods))) s.m_7933_(keyCode, 0, mods);
        // Only the Pre event is posted and the screen's charTyped is never called, unlike the
        // game.
        if (typed != 0 && f_91080_ != null) MinecraftForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(f_91080_));
        modifiers = 0;
    }

    public void mousePress(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        Screen s = f_91080_;
        if (s != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, button))) s.m_6375_(x, y, button);
    }

    public void mouseDrag(double x, double y) {
        mouseX = x;
        mouseY = y;
        // The screen's mouseDragged is never called here, nor mouseReleased below; only the events
        // are posted.
        if (f_91080_ != null) MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(f_91080_, x, y));
    }

    public void mouseRelease(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (f_91080_ != null) MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(f_91080_, x, y, button));
    }

    public void mouseScroll(double x, double y, double delta) {
        // No Forge scroll event is posted here, unlike the game.
        if (f_91080_ != null) f_91080_.m_6050_(x, y, delta);
    }

    /** Draws the open screen and the overlays that listen for its render event. */
    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics(window.m_85445_(), window.m_85446_(), (int) window.m_85449_());
        Screen s = f_91080_;
        if (s != null) {
            s.m_88315_(g, (int) mouseX, (int) mouseY, m_91296_());
            // No Render.Pre event is posted before the screen draws, unlike Forge.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, (int) mouseX, (int) mouseY));
        }
        return g;
    }
}
