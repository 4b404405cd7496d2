/*
 * Tests the mod's network packets in memory. Each packet is encoded into a FriendlyByteBuf and
 * decoded back, and roundTrip also asserts that decode consumed every byte. Other tests build
 * wires by hand to show that decode refuses counts and ids over its limits, and that encode cuts
 * lists and strings so that decode accepts them. They also show that old request versions fall
 * back to the default mode and goal, and that a plan sent to a player reaches SolvePreviewOverlay.
 * The client's player, the current server and the overlay are shared static state, and they are
 * reset after every test.
 */
package com.github.dalvitor.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.dalvitor.client.SolvePreviewOverlay;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The packets on the wire: what encode writes, decode gives back, and what decode refuses. */
class PacketsTest {
    /**
     * This is static because JUnit makes a new instance for each test method by default. Only a
     * static flag can keep Network.register from running twice in one JVM.
     */
    private static boolean registered;
    private Minecraft client;

    @AfterEach
    void resetClientAndServer() {
        // Clears the server, the client player and the overlay set up by the overlay test, so that
        // no later test sees a player or a plan left over from it.
        ServerLifecycleHooks.setCurrentServer(null);
        if (client != null) client.f_91074_ = null;
        SolvePreviewOverlay.clear();
    }

    /** Encodes, decodes, and checks that decode read exactly what encode wrote. */
    private static <T> T roundTrip(T packet, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        encode.accept(packet, buf);
        T back = decode.apply(buf);
        // readByte on an empty buffer throws IndexOutOfBoundsException. Any byte left here means
        // encode wrote more than decode read.
        assertThrows(IndexOutOfBoundsException.class, buf::readByte, "bytes left unread");
        return back;
    }

    @Test
    void roundTripGivesBackTheSameContent() {
        RequestAutoSolvePacket request = new RequestAutoSolvePacket("max", "economy");
        assertEquals(request, roundTrip(request, RequestAutoSolvePacket::encode, RequestAutoSolvePacket::decode));
        ToggleContinuousPacket toggle = new ToggleContinuousPacket();
        assertEquals(toggle, roundTrip(toggle, ToggleContinuousPacket::encode, ToggleContinuousPacket::decode));

        // Negative coordinates and a summary long of five billion, above Integer.MAX_VALUE, check
        // that signs and the full width of a long survive the trip.
        SolvePlanPacket plan = new SolvePlanPacket(List.of(new SolvePlanPacket.Placement(1, -2, "aer", false),
                new SolvePlanPacket.Placement(-3, 0, "motus", true)), new SolvePlanPacket.Summary(2, 1, 2, 3, 4, 5_000_000_000L));
        assertEquals(plan, roundTrip(plan, SolvePlanPacket::encode, SolvePlanPacket::decode));
        SolveTracePacket trace = new SolveTracePacket(List.of(new SolveTracePacket.Step(0, 1, -1, "ignis", 2),
                new SolveTracePacket.Step(1, -2, 2, "lux", -1)), new SolveTracePacket.Summary(2, true, 123_456_789L, 2));
        assertEquals(trace, roundTrip(trace, SolveTracePacket::encode, SolveTracePacket::decode));
        SolveAdvicePacket advice = SolveAdvicePacket.of("dalvitor.advice.h", "aer x2", "dalvitor.advice.act",
                List.of(new SolveAdvicePacket.Line(SolveAdvicePacket.Kind.MISSING, "dalvitor.advice.m", "ordo"),
                        new SolveAdvicePacket.Line(SolveAdvicePacket.Kind.ROUTE, "dalvitor.advice.r", "")));
        assertEquals(advice, roundTrip(advice, SolveAdvicePacket::encode, SolveAdvicePacket::decode));

        // The empty string in diagArgs checks that an empty argument comes back as empty and is
        // not dropped.
        SolverToastPacket toast = new SolverToastPacket(SolverToastPacket.Kind.FAILURE, "t.key", "b.key",
                new String[]{"1"}, new String[]{"x", "y"}, new String[]{"d1", "d2"}, new String[]{"", "arg"});
        SolverToastPacket toastBack = roundTrip(toast, SolverToastPacket::encode, SolverToastPacket::decode);
        // The fields are compared one by one, with assertArrayEquals for the array fields, so that
        // arrays are checked by content.
        assertEquals(List.of(toast.kind(), toast.titleKey(), toast.bodyKey()),
                List.of(toastBack.kind(), toastBack.titleKey(), toastBack.bodyKey()));
        assertArrayEquals(toast.titleArgs(), toastBack.titleArgs());
        assertArrayEquals(toast.bodyArgs(), toastBack.bodyArgs());
        assertArrayEquals(toast.diagKeys(), toastBack.diagKeys());
        assertArrayEquals(toast.diagArgs(), toastBack.diagArgs());

        GateStatePacket gate = new GateStatePacket(false, true, new String[]{"A", "B"});
        GateStatePacket gateBack = roundTrip(gate, GateStatePacket::encode, GateStatePacket::decode);
        assertEquals(List.of(false, true), List.of(gateBack.unlocked(), gateBack.gateConfigured()));
        assertArrayEquals(gate.missingKeys(), gateBack.missingKeys());
    }

    @Test
    void oldRequestVersionsFallBackToTheDefaultModeAndGoal() {
        // A wire holding only the version value 1 carries neither mode nor goal. Version 2 adds a
        // mode id but no goal.
        RequestAutoSolvePacket v1 = RequestAutoSolvePacket.decode(new FriendlyByteBuf().m_130130_(1));
        assertEquals(List.of(SolveMode.DEFAULT, SolveGoal.DEFAULT), List.of(v1.mode(), v1.goal()));
        FriendlyByteBuf wire2 = new FriendlyByteBuf().m_130130_(2).m_130072_("max", 32);
        RequestAutoSolvePacket v2 = RequestAutoSolvePacket.decode(wire2);
        assertEquals(List.of(SolveMode.MAX, SolveGoal.DEFAULT), List.of(v2.mode(), v2.goal()));
        // The buffer is empty after the version 2 decode, so that decode read the version and the
        // mode id and tried to read no goal.
        assertThrows(IndexOutOfBoundsException.class, wire2::readByte);
        // What an old version cannot carry is not taken from the fields either.
        assertEquals(SolveMode.DEFAULT, new RequestAutoSolvePacket(1, "max", "economy").mode());
        assertEquals(SolveGoal.DEFAULT, new RequestAutoSolvePacket(2, "max", "economy").goal());
    }

    @Test
    void decodeRefusesARequestIdLongerThan32Characters() {
        // The id is 33 characters, one over the 32 the test name allows. It is placed once where
        // the mode id goes and once where the goal id goes, so both reads are shown to check it.
        String id33 = "m".repeat(33);
        assertThrows(IllegalStateException.class, () -> RequestAutoSolvePacket.decode(
                new FriendlyByteBuf().m_130130_(3).m_130072_(id33, 33).m_130072_("", 32)));
        assertThrows(IllegalStateException.class, () -> RequestAutoSolvePacket.decode(
                new FriendlyByteBuf().m_130130_(3).m_130072_("max", 32).m_130072_(id33, 33)));
    }

    /** Each wire is well formed after its count, so only the count check can refuse it. */
    @Test
    void decodeRefusesCountsOverTheLimits() {
        // MAX_PLACEMENTS + 1 placements, each written as four values like a Placement. After them
        // come six zero values where the six fields of a Summary are read.
        FriendlyByteBuf plan = new FriendlyByteBuf().m_130130_(SolvePlanPacket.MAX_PLACEMENTS + 1);
        for (int i = 0; i <= SolvePlanPacket.MAX_PLACEMENTS; i++) plan.m_130130_(0).m_130130_(i).m_130072_("aer", 64).writeBoolean(false);
        for (int i = 0; i < 6; i++) plan.m_130130_(0);
        assertThrows(IllegalArgumentException.class, () -> SolvePlanPacket.decode(plan));

        // Each step is five values, like a Step record, and the trailing four values match the
        // four fields of a trace Summary.
        FriendlyByteBuf trace = new FriendlyByteBuf().m_130130_(SolveTracePacket.MAX_STEPS + 1);
        for (int i = 0; i <= SolveTracePacket.MAX_STEPS; i++) trace.m_130130_(i).m_130130_(0).m_130130_(i).m_130072_("aer", 64).m_130130_(0);
        trace.m_130130_(0).writeBoolean(false).m_130130_(0).m_130130_(0);
        assertThrows(IllegalArgumentException.class, () -> SolveTracePacket.decode(trace));

        // Three empty strings come first, then the line count, which here is written as a byte,
        // unlike the plan and trace counts.
        FriendlyByteBuf advice = new FriendlyByteBuf().m_130072_("", 96).m_130072_("", 256).m_130072_("", 96).writeByte(SolveAdvicePacket.MAX_LINES + 1);
        for (int i = 0; i <= SolveAdvicePacket.MAX_LINES; i++) advice.m_130130_(0).m_130072_("k", 96).m_130072_("", 256);
        assertThrows(IllegalArgumentException.class, () -> SolveAdvicePacket.decode(advice));

        // Empty title and body args are followed by 13 diagnostic key and argument pairs, one more
        // than the 12 that encode keeps in the test below.
        FriendlyByteBuf toast = new FriendlyByteBuf().m_130130_(0).m_130072_("", 96).m_130072_("", 96).writeByte(0).writeByte(0).writeByte(13);
        for (int i = 0; i < 13; i++) toast.m_130072_("d", 96).m_130072_("", 128);
        assertThrows(IllegalArgumentException.class, () -> SolverToastPacket.decode(toast));

        // 17 missing keys, one more than the 16 that encode keeps in the test below.
        FriendlyByteBuf gate = new FriendlyByteBuf().writeBoolean(false).writeBoolean(true).writeByte(17);
        for (int i = 0; i < 17; i++) gate.m_130072_("K" + i, 128);
        assertThrows(IllegalArgumentException.class, () -> GateStatePacket.decode(gate));
    }

    /** Encode cuts lists and strings to what decode accepts, so an oversized packet still arrives. */
    @Test
    void encodeCutsToTheLimitsDecodeAccepts() {
        // The first tag of 70 characters must arrive cut to 64, and 300 placements must arrive cut
        // to MAX_PLACEMENTS. Every placement after the first must come back unchanged.
        List<SolvePlanPacket.Placement> placements = new ArrayList<>(List.of(new SolvePlanPacket.Placement(0, 0, "x".repeat(70), false)));
        IntStream.range(1, 300).forEach(i -> placements.add(new SolvePlanPacket.Placement(i, 0, "aer", false)));
        // The summary is null here, so encode and decode must also handle a plan without one.
        SolvePlanPacket plan = roundTrip(new SolvePlanPacket(placements, null), SolvePlanPacket::encode, SolvePlanPacket::decode);
        assertEquals(SolvePlanPacket.MAX_PLACEMENTS, plan.placements().size());
        assertEquals("x".repeat(64), plan.placements().get(0).tag());
        assertEquals(placements.subList(1, SolvePlanPacket.MAX_PLACEMENTS), plan.placements().subList(1, SolvePlanPacket.MAX_PLACEMENTS));

        // 600 steps; only the first MAX_STEPS come back, in their order.
        List<SolveTracePacket.Step> steps = IntStream.range(0, 600).mapToObj(i -> new SolveTracePacket.Step(i, i, 0, "aer", 0)).toList();
        SolveTracePacket trace = roundTrip(new SolveTracePacket(steps, null), SolveTracePacket::encode, SolveTracePacket::decode);
        assertEquals(steps.subList(0, SolveTracePacket.MAX_STEPS), trace.steps());

        List<SolveAdvicePacket.Line> lines = Collections.nCopies(12, new SolveAdvicePacket.Line(SolveAdvicePacket.Kind.INFO, "k", "a"));
        SolveAdvicePacket advice = roundTrip(SolveAdvicePacket.of("h", "", "", lines), SolveAdvicePacket::encode, SolveAdvicePacket::decode);
        assertEquals(lines.subList(0, SolveAdvicePacket.MAX_LINES), advice.lines());

        // Five title args come back as four, the first cut from 200 characters to 128. The body
        // args are null, and 13 diagnostic keys come back as 12.
        String[] args = {"y".repeat(200), "2", "3", "4", "5"};
        String[] diag = new String[13];
        java.util.Arrays.fill(diag, "d");
        SolverToastPacket toast = roundTrip(new SolverToastPacket(SolverToastPacket.Kind.SUCCESS, "t", "", args, null, diag, diag),
                SolverToastPacket::encode, SolverToastPacket::decode);
        assertArrayEquals(new String[]{"y".repeat(128), "2", "3", "4"}, toast.titleArgs());
        assertEquals(12, toast.diagKeys().length);

        // A null key arrives as an empty string and a 200-character key as 128 characters. Twenty
        // keys are cut to sixteen.
        String[] keys = new String[20];
        java.util.Arrays.fill(keys, "K");
        keys[0] = null;
        keys[1] = "z".repeat(200);
        GateStatePacket gate = roundTrip(new GateStatePacket(false, true, keys), GateStatePacket::encode, GateStatePacket::decode);
        assertEquals(16, gate.missingKeys().length);
        assertEquals(List.of("", "z".repeat(128), "K"), List.of(gate.missingKeys()).subList(0, 3));
    }

    /** Closes an issue: the plan the server sends a player is the plan that player's preview overlay holds. */
    @Test
    void planSentToAPlayerReachesThePreviewOverlayWithTheSamePlacements() {
        // The static flag keeps Network.register from running again when this test runs a second
        // time in the same JVM.
        if (!registered) {
            Network.register();
            registered = true;
        }
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Alex");
        // The client's LocalPlayer and the server's ServerPlayer share one profile. The server is
        // made current and holds the player in its list.
        client = new Minecraft();
        client.f_91074_ = new LocalPlayer(profile);
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        ServerPlayer player = new ServerPlayer(server, profile, 0);
        server.m_6846_().add(player);
        // Cleared so that a plan from an earlier test cannot pass for this one.
        SolvePreviewOverlay.clear();

        List<SolvePlanPacket.Placement> placements = List.of(new SolvePlanPacket.Placement(0, -1, "motus", true),
                new SolvePlanPacket.Placement(1, 0, "aer", false));
        SolvePlanPacket.sendTo(player, new SolvePlanPacket(placements, new SolvePlanPacket.Summary(2, 1, 2, 2, 3, 40)));
        // The overlay is read straight after sendTo, so the test relies on the packet having been
        // handled by the time sendTo returns.
        SolvePlanPacket shown = SolvePreviewOverlay.current();
        assertNotNull(shown, "no plan reached the overlay");
        assertEquals(placements, shown.placements());
    }
}
