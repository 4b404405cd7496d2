/*
 * Reads private state from the research browser screen by reflection and moves its book view
 * toward a named research node. Fields and the view method are looked up once when the class
 * loads. A failed lookup leaves null, and each reader then returns a fallback (null, -1 or an
 * empty Optional) instead of throwing. tryNavigateTo works through callable strategies in order
 * and stops at the first that reports success, ending with a direct write of the pan fields.
 */
package com.github.dalvitor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;

import tc4revival.research.ResearchBookNavigation;
import tc4revival.research.ResearchBrowser;

/**
 * Reflection support for reading state from a {@code ResearchBrowserScreen}
 * and navigating / focusing on a target research node inside TC:R's internal
 * book renderer.
 */
final class BookPrereqReflectionSupport {
    private static final String BROWSER = "tc4revival.client.ResearchBrowserScreen";
    /**
     * Resolved during class initialization; null when the browser class or the field is absent, so
     * every reader checks for null before use.
     */
    private static final Field NAV_FIELD = firstField(BROWSER, "navigation");
    private static final Field LEFT_FIELD = firstField(BROWSER, "left");
    private static final Field TOP_FIELD = firstField(BROWSER, "top");
    private static final Method NAV_VIEW = firstMethod("tc4revival.research.ResearchBookNavigation", "view");

    private BookPrereqReflectionSupport() {
    }

    /**
     * Catches only reflective failures, so a missing class and a missing field both yield null;
     * setAccessible lets private fields be read.
     */
    private static Field firstField(String cls, String name) {
        try {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * With no params given, as for NAV_VIEW, this finds only the no-argument overload.
     */
    private static Method firstMethod(String cls, String name, Class<?>... params) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static ResearchBookNavigation tryReadNavigation(Screen screen) {
        if (NAV_FIELD == null) return null;
        try { return (ResearchBookNavigation) NAV_FIELD.get(screen); } catch (ReflectiveOperationException e) { return null; }
    }

    /**
     * -1 is the "unknown" result; BookPrereqRenderOverlay treats any negative origin as unknown
     * and falls back to its own placement.
     */
    static int tryReadScreenLeft(Screen screen) {
        if (LEFT_FIELD == null) return -1;
        try { return LEFT_FIELD.getInt(screen); } catch (ReflectiveOperationException e) { return -1; }
    }

    static int tryReadScreenTop(Screen screen) {
        if (TOP_FIELD == null) return -1;
        try { return TOP_FIELD.getInt(screen); } catch (ReflectiveOperationException e) { return -1; }
    }

    @SuppressWarnings("unchecked")
    static Optional<ResearchBrowser.View> safeView(ResearchBookNavigation nav) {
        if (NAV_VIEW == null) return Optional.empty();
        try {
            Object r = NAV_VIEW.invoke(nav);
            if (!(r instanceof Optional<?> opt)) return Optional.empty();
            return (Optional<ResearchBrowser.View>) opt;
        } catch (ReflectiveOperationException e) {
            return Optional.empty();
        }
    }

    /**
     * Try multiple strategies to navigate the open book to a research node,
     * in order from "most direct" to "least". The goal is that by the time we
     * return, the TC:R book pans/centers on {@code researchKey}.
     */
    static void tryNavigateTo(Screen screen, String researchKey) {
        // A null screen, a null key or an empty key does nothing.
        if (screen == null || researchKey == null || researchKey.isEmpty()) return;

        // Read once up front; when it is null, only the screen-method strategy can run.
        ResearchBookNavigation nav = tryReadNavigation(screen);

        // Order matters: a screen method that invokes without throwing ends the search, so the
        // focus and pan steps never run after it.
        if (tryScreenNavigateMethods(screen, researchKey)) return;
        if (nav != null && tryNavFocus(nav, researchKey, "focus", 1)) return;
        if (nav != null) {
            if (tryNavFocus(nav, researchKey, "focusExternal", 1)) return;
            // The two-argument focus gets its second argument from defaultForType, so it is tried
            // only after both one-argument forms fail.
            if (tryNavFocus(nav, researchKey, "focus", 2)) return;
        }
        // The pan fallback reports no success, so nothing follows it.
        if (nav != null) tryPanTo(nav, researchKey);
    }

    /**
     * Tries each name in array order. A method must be declared on the browser class itself with
     * one String parameter, and one that throws is skipped so the next name is tried.
     */
    private static boolean tryScreenNavigateMethods(Screen screen, String researchKey) {
        try {
            Class<?> browserCls = Class.forName(BROWSER);
            String[] names = {
                "navigateTo",
                "jumpTo",
                "focusOn",
                "setFocus",
                "selectNode",
                "focusResearch",
                "focusOnResearch",
                "selectResearch",
                "openResearch",
                "goTo"
            };
            for (String n : names) {
                Method m = firstDeclaredMethodByName(browserCls, n, 1);
                if (m != null && m.getParameterTypes()[0] == String.class) {
                    try { m.invoke(screen, researchKey); return true; } catch (Throwable ignored) {}
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the method's own result when it is a Boolean, so a false return moves tryNavigateTo
     * to its next strategy. A void or other return counts as success, and any throw, including one
     * from a null passed for a primitive parameter, counts as failure.
     */
    private static boolean tryNavFocus(ResearchBookNavigation nav, String researchKey, String name, int paramCount) {
        try {
            Method m = firstDeclaredMethodByName(ResearchBookNavigation.class, name, paramCount);
            if (m == null) return false;
            Class<?>[] pts = m.getParameterTypes();
            // The first parameter must be exactly String; a supertype such as Object is rejected.
            if (pts.length == 0 || pts[0] != String.class) return false;
            Object[] args;
            if (paramCount == 1) {
                args = new Object[] { researchKey };
            } else if (paramCount == 2) {
                args = new Object[] { researchKey, defaultForType(pts[1]) };
            } else {
                args = new Object[] { researchKey };
                if (pts.length != 1) return false;
            }
            Object r = m.invoke(nav, args);
            if (r instanceof Boolean b) return b;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * getDeclaredMethods has no defined order, so with two overloads of the same name and
     * parameter count either may be returned; inherited methods are not searched.
     */
    private static Method firstDeclaredMethodByName(Class<?> cls, String name, int paramCount) {
        try {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
                    m.setAccessible(true);
                    return m;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives false or zero for boolean, int, long, float and double, and null for every other type;
     * for byte, short or char that null makes invoke throw, which tryNavFocus reports as failure.
     */
    private static Object defaultForType(Class<?> t) {
        if (t == boolean.class) return Boolean.FALSE;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0F;
        if (t == double.class) return 0D;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void tryPanTo(ResearchBookNavigation nav, String researchKey) {
        try {
            Method searchableMethod = firstDeclaredMethodByName(ResearchBookNavigation.class, "searchable", 0);
            if (searchableMethod == null) return;
            // The cast is unchecked; a non-Node element fails in the loop with a
            // ClassCastException, which the outer catch absorbs.
            List<ResearchBrowser.Node> nodes = (List<ResearchBrowser.Node>) searchableMethod.invoke(nav);
            if (nodes == null) return;
            ResearchBrowser.Node target = null;
            for (ResearchBrowser.Node node : nodes) {
                // Nodes without research are skipped, and the first matching key wins.
                if (node.research() != null && researchKey.equals(node.research().key())) {
                    target = node;
                    break;
                }
            }
            if (target == null) return;

            // These defaults stay in use when a viewport field is missing, unreadable or not
            // positive.
            int vw = 224;
            int vh = 196;
            Field vwF = firstFieldByName(ResearchBookNavigation.class, "viewportWidth");
            Field vhF = firstFieldByName(ResearchBookNavigation.class, "viewportHeight");
            if (vwF != null) {
                try { vw = vwF.getInt(nav); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
            if (vhF != null) {
                try { vh = vhF.getInt(nav); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
            if (vw <= 0) vw = 224;
            if (vh <= 0) vh = 196;

            Field panXF = firstFieldByName(ResearchBookNavigation.class, "panX");
            Field panYF = firstFieldByName(ResearchBookNavigation.class, "panY");
            if (panXF == null || panYF == null) return;

            // Puts the point 11 units into the node at the middle of the viewport: with target.x
            // 400 and vw 224, newPanX is 400 + 11 - 112 = 299; an odd width gives a half value.
            double newPanX = target.x() + 11 - vw / 2.0;
            double newPanY = target.y() + 11 - vh / 2.0;

            // setDouble throws IllegalArgumentException if the field type cannot take a double,
            // and the outer catch absorbs it.
            panXF.setDouble(nav, newPanX);
            panYF.setDouble(nav, newPanY);

            // Invoked only after both pan values are written, so it sees the new position.
            Method clampPan = firstDeclaredMethodByName(ResearchBookNavigation.class, "clampPan", 0);
            if (clampPan != null) {
                try { clampPan.invoke(nav); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Searches only fields declared on the class itself and returns the first one whose name
     * matches, made accessible.
     */
    private static Field firstFieldByName(Class<?> cls, String name) {
        try {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final Field TRANSFERRING_FIELD = firstField(BROWSER, "transferring");

    /**
     * Sets the {@code transferring} flag on the open
     * {@code ResearchBrowserScreen}.
     */
    static void markBrowserTransferring(Screen screen) {
        // Does nothing when the field could not be resolved or no screen is given.
        if (TRANSFERRING_FIELD == null || screen == null) return;
        try { TRANSFERRING_FIELD.setBoolean(screen, true); } catch (ReflectiveOperationException ignored) {}
    }
}
