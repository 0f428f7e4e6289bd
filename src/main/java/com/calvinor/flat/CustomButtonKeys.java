package com.calvinor.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The keys and mouse buttons a custom button can press, by the engine's button code names. */
final class CustomButtonKeys {

    /** One key: its engine name, a short icon label, its title and its group. */
    static final class Key {
        final String name;
        final String label;
        final String title;
        final String group;

        Key(String name, String label, String title, String group) {
            this.name = name;
            this.label = label;
            this.title = title;
            this.group = group;
        }

        boolean isWheel() {
            return name.startsWith("MOUSE_WHEEL_");
        }

        @Override public String toString() {
            return title;
        }
    }

    private static final List<Key> ALL = new ArrayList<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) add("KEY_" + c, String.valueOf(c), String.valueOf(c), "Letter");
        for (char c = '0'; c <= '9'; c++) add("KEY_" + c, String.valueOf(c), String.valueOf(c), "Number");
        for (int i = 1; i <= 12; i++) add("KEY_F" + i, "F" + i, "F" + i, "Function");
        add("KEY_LSHIFT", "SH", "Shift", "Modifier");
        add("KEY_LCONTROL", "CTRL", "Ctrl", "Modifier");
        add("KEY_LALT", "ALT", "Alt", "Modifier");
        add("KEY_SPACE", "SPC", "Space", "Key");
        add("KEY_ENTER", "ENT", "Enter", "Key");
        add("KEY_TAB", "TAB", "Tab", "Key");
        add("KEY_BACKSPACE", "BKSP", "Backspace", "Key");
        add("KEY_UP", "\u2191", "Up arrow", "Key");
        add("KEY_DOWN", "\u2193", "Down arrow", "Key");
        add("KEY_LEFT", "\u2190", "Left arrow", "Key");
        add("KEY_RIGHT", "\u2192", "Right arrow", "Key");
        add("MOUSE_LEFT", "M1", "Left button", "Mouse");
        add("MOUSE_RIGHT", "M2", "Right button", "Mouse");
        add("MOUSE_MIDDLE", "M3", "Middle button (mouse 3)", "Mouse");
        add("MOUSE_4", "M4", "Mouse 4", "Mouse");
        add("MOUSE_5", "M5", "Mouse 5", "Mouse");
        add("MOUSE_WHEEL_UP", "WH\u2191", "Wheel up", "Mouse");
        add("MOUSE_WHEEL_DOWN", "WH\u2193", "Wheel down", "Mouse");
    }

    private static void add(String name, String label, String title, String group) {
        ALL.add(new Key(name, label, title, group));
    }

    private CustomButtonKeys() {}

    /** Every key in display order. */
    static List<Key> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** The key of that name, or null for null, "" or an unknown name. */
    static Key get(String name) {
        int index = indexOf(name);
        return index < 0 ? null : ALL.get(index);
    }

    static int indexOf(String name) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).name.equals(name)) return i;
        return -1;
    }
}
