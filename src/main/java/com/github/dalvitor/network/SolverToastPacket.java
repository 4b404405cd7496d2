/*
 * Carries a solver outcome from server to client as translation keys with string arguments, plus
 * optional diagnosis lines. Server code builds it through success, failure, progress or of, which
 * take a Msg.Text's key and stringify its args; the diagnosis overload of failure fills the paired
 * diagKeys and diagArgs arrays. encode writes kind, keys, two capped argument lists and up to
 * MAX_DIAG diagnosis pairs, and decode reads them back in the same order. handle then assembles
 * title, body and diagnostics on the client and posts them by Kind, with a matching sound.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.client.SoundFx;
import com.github.dalvitor.solver.SolverDiagnostics;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: server solver result / failure toast.
 *
 * <p>Each text field is sent as a (translation key, optional positional args)
 * tuple rather than a pre-rendered string, so the client renders it through
 * {@link Minecraft}'s locale at receipt time. This is what makes failure
 * messages follow the player's chosen language without server-side i18n.</p>
 *
 * <p>Failure messages additionally carry an optional list of structured
 * diagnoses ({@link SolverDiagnostics.Diagnosis}) which the client appends to
 * the chat as bullet lines.</p>
 */
public record SolverToastPacket(
        SolverToastPacket.Kind kind,
        String titleKey,
        String bodyKey,
        String[] titleArgs,
        String[] bodyArgs,
        String[] diagKeys,    // each entry is a lang key, rendered on the client
        String[] diagArgs     // for diag entries with arguments (passed as single string fallback)
) {
    /**
     * Kind is written and read back via Kind.class, so the constant order is shared between both
     * sides. handle picks the chat style and sound by this value.
     */
    public enum Kind { SUCCESS, FAILURE, PROGRESS }

    /**
     * These limits bound the title and body argument lists and each diagnosis argument.
     */
    private static final int MAX_ARGS = 4;
    private static final int MAX_ARG_LEN = 128;
    /** Max diagnostic entries packed into a single toast (client-rendered). */
    private static final int MAX_DIAG = 12;

    /**
     * Nulls become "" or empty arrays, so encode and handle can call length and isEmpty without
     * checking.
     */
    public SolverToastPacket {
        titleKey = titleKey == null ? "" : titleKey;
        bodyKey = bodyKey == null ? "" : bodyKey;
        titleArgs = titleArgs == null ? new String[0] : titleArgs;
        bodyArgs = bodyArgs == null ? new String[0] : bodyArgs;
        diagKeys = diagKeys == null ? new String[0] : diagKeys;
        diagArgs = diagArgs == null ? new String[0] : diagArgs;
    }

    /** Constructor for callers without diagnostics. */
    public SolverToastPacket(Kind kind, String titleKey, String bodyKey,
                             String[] titleArgs, String[] bodyArgs) {
        this(kind, titleKey, bodyKey, titleArgs, bodyArgs, new String[0], new String[0]);
    }

    public static SolverToastPacket success(Msg.Text title) {
        return of(Kind.SUCCESS, title, null);
    }

    public static SolverToastPacket failure(Msg.Text title) {
        return of(Kind.FAILURE, title, null);
    }

    public static SolverToastPacket progress(Msg.Text title) {
        return of(Kind.PROGRESS, title, null);
    }

    /** Failure toast carrying diagnoses. */
    public static SolverToastPacket failure(Msg.Text title, SolverDiagnostics.Diagnosis d) {
        // Each displayable finding puts its key and its detail at the same index i, with a null
        // detail stored as "", so keys and args stay paired. The body is left empty, so chat shows
        // the title followed by the bullet lines.
        if (d == null) return of(Kind.FAILURE, title, null);
        List<SolverDiagnostics.Finding> items = d.displayable();
        String[] keys = new String[items.size()];
        String[] args = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            SolverDiagnostics.Finding f = items.get(i);
            keys[i] = f.langKey();
            args[i] = f.detail() == null ? "" : f.detail();
        }
        return new SolverToastPacket(Kind.FAILURE,
                title == null ? "" : title.key(),
                "",
                title == null ? new String[0] : stringify(title.args()),
                new String[0],
                keys,
                args);
    }

    public static SolverToastPacket of(Kind kind, Msg.Text title, Msg.Text body) {
        return new SolverToastPacket(
                kind,
                title == null ? "" : title.key(),
                body == null ? "" : body.key(),
                title == null ? new String[0] : stringify(title.args()),
                body == null ? new String[0] : stringify(body.args()));
    }

    /**
     * String.valueOf turns every arg, null included, into text; for example, {3, null} becomes
     * {"3", "null"}.
     */
    private static String[] stringify(Object[] args) {
        if (args == null || args.length == 0) return new String[0];
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) out[i] = String.valueOf(args[i]);
        return out;
    }

    public static void encode(SolverToastPacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.kind);
        buf.m_130072_(p.titleKey, 96);
        buf.m_130072_(p.bodyKey, 96);
        writeArgs(buf, p.titleArgs);
        writeArgs(buf, p.bodyArgs);
        // Diagnostics: up to MAX_DIAG entries, each ≤ 96-char key + 128-char arg.
        int n = Math.min(p.diagKeys.length, MAX_DIAG);
        // The diagnosis count goes in a single byte, and MAX_DIAG keeps it well inside the signed
        // byte range that decode accepts.
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(p.diagKeys[i] == null ? "" : p.diagKeys[i], 96);
            String diagArg = p.diagArgs[i] == null ? "" : p.diagArgs[i];
            // The argument is trimmed before the write so it never exceeds the write's length
            // limit.
            buf.m_130072_(diagArg.length() > MAX_ARG_LEN ? diagArg.substring(0, MAX_ARG_LEN) : diagArg, MAX_ARG_LEN);
        }
    }

    // Capped to what readArgs accepts, so the stream stays in sync.
    private static void writeArgs(FriendlyByteBuf buf, String[] args) {
        // Only the first four args are sent; for example, six title args lose the last two.
        int n = Math.min(args.length, MAX_ARGS);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            String arg = args[i];
            buf.m_130072_(arg.length() > MAX_ARG_LEN ? arg.substring(0, MAX_ARG_LEN) : arg, MAX_ARG_LEN);
        }
    }

    private static String[] readArgs(FriendlyByteBuf buf) {
        int n = buf.readByte();
        // Unlike the diagnosis count in decode, a bad count here does not throw. It returns no
        // args and reads no strings for them.
        if (n < 0 || n > MAX_ARGS) return new String[0];
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = buf.m_130136_(MAX_ARG_LEN);
        return out;
    }

    public static SolverToastPacket decode(FriendlyByteBuf buf) {
        Kind kind = buf.m_130066_(Kind.class);
        String titleKey = buf.m_130136_(96);
        String bodyKey = buf.m_130136_(96);
        String[] titleArgs = readArgs(buf);
        String[] bodyArgs = readArgs(buf);
        int dn = buf.readByte();
        // A negative (signed byte) count or one over MAX_DIAG cannot come from encode, so decoding
        // ends with an exception.
        if (dn < 0 || dn > MAX_DIAG) {
            throw new IllegalArgumentException("非法诊断行数: " + dn);
        }
        String[] diagKeys = new String[dn];
        String[] diagArgs = new String[dn];
        for (int i = 0; i < dn; i++) {
            diagKeys[i] = buf.m_130136_(96);
            diagArgs[i] = buf.m_130136_(MAX_ARG_LEN);
        }
        return new SolverToastPacket(kind, titleKey, bodyKey, titleArgs, bodyArgs, diagKeys, diagArgs);
    }

    public static void handle(SolverToastPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Every message below goes through mc.f_91074_, so when it is null the whole toast is
            // skipped, sound included.
            if (mc.f_91074_ == null) return;
            // Render locale-aware on the client.
            Component title = packet.titleKey.isEmpty() ? Component.m_237119_()
                    : (packet.titleArgs.length == 0
                        ? Component.m_237115_(packet.titleKey)
                        : Component.m_237110_(packet.titleKey, localized(packet.titleArgs)));
            Component body = packet.bodyKey.isEmpty() ? Component.m_237119_()
                    : (packet.bodyArgs.length == 0
                        ? Component.m_237115_(packet.bodyKey)
                        : Component.m_237110_(packet.bodyKey, localized(packet.bodyArgs)));

            // With a body, the title is copied and gets a newline, the §7 gray code and then the
            // body; without a body, the title stands alone.
            Component full = packet.bodyKey.isEmpty() ? title
                    : title.m_6881_().m_130946_("\n§7").m_7220_(body);
            // Compose diagnostics into the chat — each diag gets its
            // own line with a "•" prefix.
            Component diagBlock = renderDiagnostics(packet);
            // Diagnostics follow on a new line after the title and body; a null block adds
            // nothing.
            Component shown = diagBlock == null ? full : full.m_6881_().m_130946_("\n").m_7220_(diagBlock);

            switch (packet.kind) {
                case SUCCESS -> {
                    mc.f_91074_.m_213846_(prefixed(shown));
                    // Besides the prefixed chat line, the bare title (without body or diagnostics)
                    // is passed to mc.f_91065_, and the success sound plays.
                    mc.f_91065_.m_93063_(title, false);
                    SoundFx.solveDone();
                }
                case FAILURE -> {
                    // Failures leave a red line in chat.
                    mc.f_91074_.m_213846_(Component.m_237113_("§c").m_7220_(shown));
                    SoundFx.solveFail();
                }
                // Progress posts only the prefixed chat line, with no sound.
                case PROGRESS -> mc.f_91074_.m_213846_(prefixed(shown));
            }
        });
        ctx.setPacketHandled(true);
    }

    /** Returns a Component block of diagnostic lines (null if none). */
    private static Component renderDiagnostics(SolverToastPacket packet) {
        if (packet.diagKeys == null || packet.diagKeys.length == 0) return null;
        Component out = Component.m_237119_();
        for (int i = 0; i < packet.diagKeys.length; i++) {
            String key = packet.diagKeys[i];
            // Blank keys are skipped, and an arg is used only if one exists at the same index and
            // is not blank. For example, keys {"a","b"} with args {"x"} render a with x and b with
            // no args.
            if (key == null || key.isEmpty()) continue;
            String arg = (i < packet.diagArgs.length) ? packet.diagArgs[i] : null;
            Component line = (arg == null || arg.isEmpty())
                    ? Component.m_237115_(key)
                    : Component.m_237110_(key, arg);
            out = out.m_6881_().m_130946_("§8 • §7").m_7220_(line);
            if (i < packet.diagKeys.length - 1) out = out.m_6881_().m_130946_("\n");
        }
        // Returns null when the lines render to no text, for example when every key was blank, so
        // handle appends no stray newline.
        return out.getString().isEmpty() ? null : out;
    }

    /** An argument that is a lang key (a failure's reason) is shown translated. */
    private static Object[] localized(String[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Example: for args {"5", k} where k is a known lang key, "5" passes as text and k as
            // a translatable component; unknown strings stay text.
            out[i] = I18n.m_118936_(args[i]) ? Component.m_237115_(args[i]) : args[i];
        }
        return out;
    }

    private static Component prefixed(Component c) {
        // The chat prefix puts the name in gold between gray brackets, and §r resets formatting
        // before the message itself.
        return Component.m_237113_("§7[§6DalviTor§7] §r").m_7220_(c);
    }

    public void sendTo(ServerPlayer player) {
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
    }
}
