package com.calvinor.flat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's custom touch buttons: bindings stored in {@code custom_buttons.json}, rendered to 256×256
 * VTFs under {@code <garrysmod>/materials/calvinor_touch_custom/}, and a generated cfg
 * ({@code cfg/gmod_touch_custom.cfg}) that defines them with {@code touch_custom_button}.
 *
 * <p>Layout: buttons persist a stable slot. The first 13 slots fill fixed rows, while later slots use a
 * dense grid that shrinks as more slots are in use. Slots never renumber on delete.
 */
final class CustomButtons {

    public enum Mode {
        HOLD("hold", "Hold"),
        TOGGLE("toggle", "Toggle");
        final String id, title;
        Mode(String id, String title) { this.id = id; this.title = title; }
        /**
         * Any value other than "toggle", including null or a missing field, reads as HOLD.
         */
        public static Mode of(String id) { return "toggle".equals(id) ? TOGGLE : HOLD; }
    }

    /** One custom button: a key (optionally held with a modifier) or a set of console commands. */
    public static final class Entry {
        final int id;
        final int slot;
        /** Primary {@link CustomButtonKeys} id, null for command buttons. */
        final String key;
        /** Modifier {@link CustomButtonKeys} id held with {@link #key}, or null. */
        final String with;
        /**
         * When non-null, this is a command button: the console commands to run, separated by semicolons
         * (e.g. "my_command" or "my_command arg1 arg2; another_command"). Key fields are null.
         */
        final String consoleCommand;
        final String label;
        final Shape shape;
        final Mode mode;

        public Entry(int id, int slot, String key, String label, Shape shape, Mode mode) {
            this(id, slot, key, null, label, shape, mode);
        }

        public Entry(int id, int slot, String key, String with, String label, Shape shape, Mode mode) {
            this(id, slot, key, with, null, label, shape, mode);
        }

        private Entry(int id, int slot, String key, String with, String consoleCommand,
                      String label, Shape shape, Mode mode) {
            this.id = id;
            this.slot = slot;
            this.key = key;
            this.with = with;
            this.consoleCommand = consoleCommand;
            this.label = label;
            this.shape = shape;
            this.mode = mode;
        }

        public static Entry ofCommand(int id, int slot, String consoleCommand,
                               String label, Shape shape, Mode mode) {
            return new Entry(id, slot, null, null, consoleCommand, label, shape, mode);
        }

        /** True for command buttons (run console commands instead of keys). */
        public boolean isCommand() { return consoleCommand != null; }

        /** Stable runtime button name. */
        public String buttonName() { return BUTTON_PREFIX + id; }

        /** The key expression the cfg uses: the key alone or the modifier form "with+key". */
        public String keySpec() { return with == null ? key : with + "+" + key; }

        /** True when any bound key is the scroll wheel. */
        public boolean hasWheel() {
            return isWheel(key) || isWheel(with);
        }

        /**
         * Toggle falls back to Hold when a bound key is the wheel, and for command buttons unless every
         * part is a bare {@code +name} ({@link CustomButtons#canToggle}).
         */
        public Mode effectiveMode() {
            if (mode != Mode.TOGGLE) return Mode.HOLD;
            boolean toggleable = isCommand() ? canToggle(consoleCommand) : !hasWheel();
            return toggleable ? Mode.TOGGLE : Mode.HOLD;
        }

        /** Runtime command written into this button's cfg line. */
        public String command() {
            if (isCommand()) {
                if (effectiveMode() == Mode.TOGGLE) {
                    // Semicolons are dropped and the parts are joined with spaces. This is
                    // unambiguous only because canToggle allowed nothing but single-word +name
                    // parts. Example: "+attack; +jump" on button 3 becomes
                    // "gmod_touch_command_toggle custom_3 +attack +jump".
                    return "gmod_touch_command_toggle " + buttonName() + " "
                            + String.join(" ", commandParts(consoleCommand));
                }
                return consoleCommand;
            }
            if (effectiveMode() == Mode.TOGGLE) {
                return "gmod_touch_key_toggle " + keySpec() + " " + buttonName();
            }
            return "+gmod_touch_key " + keySpec();
        }
    }

    /**
     * Runtime names are this prefix plus the id, matching the custom_* names the cfg header refers
     * to.
     */
    static final String BUTTON_PREFIX = "custom_";
    static final String TEXTURE_PREFIX = "calvinor_touch_custom/";
    static final String MATERIAL_DIR = "materials/calvinor_touch_custom";
    static final String CFG = "cfg/gmod_touch_custom.cfg";
    /** Slots below this fill fixed rows; later slots share a dense grid. */
    static final int INITIAL_SLOTS = 13;
    /** Buttons per row among the initial slots. */
    static final int[] ROW_COLUMNS = {5, 4, 4};
    static final int MAX_LABEL = 4;
    /** Longest runtime command line, in UTF-8 bytes. */
    static final int MAX_COMMAND_BYTES = 255;
    static final String COLOR = "255 255 255 155";
    private static final Pattern BARE_PLUS = Pattern.compile("\\+\\S+");

    /** Semicolon-separated command parts, trimmed, without empty segments. */
    public static List<String> commandParts(String command) {
        List<String> parts = new ArrayList<>();
        if (command == null) return parts;
        for (String part : command.split(";")) {
            String clean = part.trim();
            if (!clean.isEmpty()) parts.add(clean);
        }
        return parts;
    }

    /** True when any command part is a {@code +name} command. */
    public static boolean holdsCommands(String command) {
        for (String part : commandParts(command)) {
            // A lone "+" does not count as a +name command.
            if (part.length() > 1 && part.charAt(0) == '+') return true;
        }
        return false;
    }

    /** True only when every command part is a bare {@code +name}. */
    public static boolean canToggle(String command) {
        List<String> parts = commandParts(command);
        if (parts.isEmpty()) return false;
        for (String part : parts) {
            // BARE_PLUS needs the whole part to be "+" followed by non-space characters, so
            // "+attack 1" is not toggleable.
            if (!BARE_PLUS.matcher(part).matches()) return false;
        }
        return true;
    }

    /** Editor message explaining why a command can't be used, or null when it is usable. */
    public static String commandError(String command) {
        String clean = command == null ? "" : command.trim();
        List<String> parts = commandParts(clean);
        if (parts.isEmpty()) {
            return "Type a console command.";
        }
        // The command is written inside double quotes in the cfg line, so a quote would end the
        // field early.
        if (clean.indexOf('"') >= 0) {
            return "Quotation marks (\") can't be used in a button's command.";
        }
        // A final backslash would read as an escaped closing quote in the saved touch layout.
        if (clean.endsWith("\\")) {
            return "A button's command can't end with a backslash (\\).";
        }
        for (int i = 0; i < clean.length(); ) {
            int cp = clean.codePointAt(i);
            // Control characters include line breaks, which would split the generated cfg line.
            if (Character.isISOControl(cp)) {
                return "Use a single line.";
            }
            i += Character.charCount(cp);
        }
        if (clean.getBytes(StandardCharsets.UTF_8).length > MAX_COMMAND_BYTES) {
            return "Use at most 255 characters.";
        }
        return null;
    }

    public static String defaultCommandLabel(String command) {
        List<String> parts = commandParts(command);
        String name = parts.isEmpty() ? "" : parts.get(0).split("\\s+")[0];
        while (name.startsWith("+") || name.startsWith("-")) name = name.substring(1);
        StringBuilder out = new StringBuilder();
        int cps = 0;
        // Only the first four code points are considered. Control characters use up a position but
        // are not copied. Example: "+attack; +jump" gives "ATTA", and "-" or an empty command
        // gives "CMD".
        for (int i = 0; i < name.length() && cps < MAX_LABEL;) {
            int cp = name.codePointAt(i);
            if (!Character.isISOControl(cp)) {
                out.appendCodePoint(Character.toUpperCase(cp));
            }
            cps++;
            i += Character.charCount(cp);
        }
        return out.length() == 0 ? "CMD" : out.toString();
    }

    public static String normalizeCommandLabel(String requested, String command) {
        return normalize(requested, defaultCommandLabel(command));
    }

    private static boolean isWheel(String keyId) {
        CustomButtonKeys.Key k = CustomButtonKeys.get(keyId);
        return k != null && k.isWheel();
    }

    private CustomButtons() {}

    public static File file(Context context) {
        return new File(context.getFilesDir(), "custom_buttons.json");
    }

    /**
     * Default label for a bind. Single keys keep their glyph; combos are {@code modifier+KEY}, and a
     * combo that overflows four code points degrades to the key alone instead of truncating it.
     */
    public static String defaultLabel(String key, String with) {
        CustomButtonKeys.Key k = CustomButtonKeys.get(key);
        if (k == null) {
            return "?";
        }
        CustomButtonKeys.Key w = CustomButtonKeys.get(with);
        if (w == null) {
            return k.label;
        }
        String combo = w.label + "+" + k.label;
        // Example: labels "W" and "A" give "W+A", 3 code points. "SH" and "TAB" would give 6, so
        // the label falls back to "TAB".
        return combo.codePointCount(0, combo.length()) <= MAX_LABEL ? combo : k.label;
    }

    public static String normalizeLabel(String requested, String key) {
        return normalizeLabel(requested, key, null);
    }

    public static String normalizeLabel(String requested, String key, String with) {
        return normalize(requested, defaultLabel(key, with));
    }

    /**
     * Returns null when the label is too long or has control characters. Callers turn null into an
     * error. An empty request gets the fallback, which is never null.
     */
    private static String normalize(String requested, String fallback) {
        String label = requested == null ? "" : requested.trim();
        if (label.isEmpty()) {
            return fallback;
        }
        if (label.codePointCount(0, label.length()) > MAX_LABEL) {
            return null;
        }
        for (int i = 0; i < label.length(); ) {
            int cp = label.codePointAt(i);
            if (Character.isISOControl(cp)) {
                return null;
            }
            i += Character.charCount(cp);
        }
        return label;
    }

    public static Entry validate(Entry bind) {
        // Ids must be positive. nextId starts at 1, and buttonName relies on the id staying
        // stable.
        if (bind.id <= 0) {
            throw new IllegalArgumentException("Bad custom button id " + bind.id);
        }
        if (bind.isCommand()) {
            String command = commandError(bind.consoleCommand);
            if (command != null) {
                throw new IllegalArgumentException(command);
            }
            if (bind.slot < 0) {
                throw new IllegalArgumentException("Bad slot " + bind.slot);
            }
            String label = normalizeCommandLabel(bind.label, bind.consoleCommand);
            if (label == null) {
                throw new IllegalArgumentException("Use a label of 1 to " + MAX_LABEL + " characters.");
            }
            Entry normalized = Entry.ofCommand(bind.id, bind.slot, bind.consoleCommand.trim(), label,
                    bind.shape == null ? Shape.CIRCLE : bind.shape,
                    bind.mode == null ? Mode.HOLD : bind.mode);
            // Toggle adds a prefix to the user command; validate the final runtime line.
            if (normalized.command().getBytes(StandardCharsets.UTF_8).length > MAX_COMMAND_BYTES) {
                throw new IllegalArgumentException("The command is too long for a toggle button.");
            }
            return normalized;
        }
        if (CustomButtonKeys.get(bind.key) == null) {
            throw new IllegalArgumentException("Unknown key " + bind.key);
        }
        // An empty modifier is stored as null so keySpec emits the key alone.
        String with = bind.with == null || bind.with.isEmpty() ? null : bind.with;
        if (with != null && CustomButtonKeys.get(with) == null) {
            throw new IllegalArgumentException("Unknown key " + with);
        }
        // The key is known to be non-null here, so equals is safe even when with is null.
        if (bind.key.equals(with)) {
            throw new IllegalArgumentException("Pick two different keys.");
        }
        if (bind.slot < 0) {
            throw new IllegalArgumentException("Bad slot " + bind.slot);
        }
        String label = normalizeLabel(bind.label, bind.key, with);
        if (label == null) {
            throw new IllegalArgumentException("Use a label of 1 to " + MAX_LABEL + " characters.");
        }
        return new Entry(bind.id, bind.slot, bind.key, with, label,
                bind.shape == null ? Shape.CIRCLE : bind.shape,
                bind.mode == null ? Mode.HOLD : bind.mode);
    }

    public static String toJson(List<Entry> binds) {
        try {
            JSONArray array = new JSONArray();
            boolean commands = false;
            for (Entry b : binds) {
                JSONObject object = new JSONObject()
                        .put("id", b.id)
                        .put("slot", b.slot);
                if (b.isCommand()) {
                    object.put("command", b.consoleCommand);
                    commands = true;
                } else {
                    object.put("key", b.key);
                    if (b.with != null) object.put("with", b.with);
                }
                // shape and mode must be non-null here; entries that came through validate always
                // have them.
                object.put("label", b.label)
                        .put("shape", b.shape.id)
                        .put("mode", b.mode.id);
                array.put(object);
            }
            // Only layouts with command buttons are written as version 2.
            return new JSONObject().put("version", commands ? 2 : 1).put("buttons", array)
                    .toString(2) + "\n";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the stored JSON. A malformed top-level document is reported so callers do not mistake a
     * damaged user layout for an empty one; individual invalid entries remain skippable.
     */
    public static List<Entry> fromJson(String json) throws IOException {
        List<Entry> binds = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).optJSONArray("buttons");
            // A document without a "buttons" array loads as an empty layout rather than an error.
            if (array == null) {
                return binds;
            }
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                try {
                    Entry b = object.has("command")
                            ? Entry.ofCommand(object.optInt("id"), object.optInt("slot", -1),
                                    object.optString("command"), object.optString("label"),
                                    Shape.of(object.optString("shape")),
                                    Mode.of(object.optString("mode")))
                            : new Entry(object.optInt("id"), object.optInt("slot", -1),
                                    object.optString("key"),
                                    object.optString("with", null), object.optString("label"),
                                    Shape.of(object.optString("shape")),
                                    Mode.of(object.optString("mode")));
                    b = validate(b);
                    // If two entries share an id, the first one is kept and later ones are
                    // silently dropped.
                    if (ids.add(b.id)) binds.add(b);
                } catch (IllegalArgumentException ignored) {
                    // one bad entry must not discard the rest of the user's layout
                }
            }
            return binds;
        } catch (JSONException e) {
            throw new IOException("Custom buttons file is damaged: " + e.getMessage(), e);
        }
    }

    public static List<Entry> load(File file) throws IOException {
        if (!file.isFile()) {
            // A missing file means no buttons, not a failure.
            return new ArrayList<>();
        }
        return fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static void save(File file, List<Entry> binds) throws IOException {
        Storage.atomicText(file, toJson(binds));
    }

    /**
     * The result is the highest id + 1, or 1 for an empty list. Ids below the maximum that were
     * freed are not reused, so a new button does not take an old button's name.
     */
    public static int nextId(List<Entry> binds) {
        int high = 0;
        for (Entry b : binds) {
            high = Math.max(high, b.id);
        }
        return high + 1;
    }

    /** The lowest slot no binding occupies. */
    public static int nextSlot(List<Entry> binds) {
        Set<Integer> used = new HashSet<>();
        for (Entry b : binds) {
            used.add(b.slot);
        }
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * An empty list gives 0, which only affects dense-grid sizing.
     */
    public static int lastSlot(List<Entry> binds) {
        int high = 0;
        for (Entry b : binds) {
            high = Math.max(high, b.slot);
        }
        return high;
    }

    /**
     * Screen rectangle (left, top, right, bottom) of a slot. The initial slots fill fixed rows; later
     * slots share a grid whose cell size depends on the highest slot in use.
     */
    public static float[] slotRect(int slot, int requestedLastSlot) {
        float left;
        float top;
        if (slot >= INITIAL_SLOTS) {
            // Every button in one cfg gets the same last slot (lastSlot), so they all share one
            // column count. Removing the highest slot can reflow the whole dense grid.
            int last = Math.max(slot, requestedLastSlot);
            int index = slot - INITIAL_SLOTS;
            // Column count grows with the square root of the slots past the initial rows and never
            // drops below 4. Example: with only slot 13 in use, n = 1, sqrt(1 × 0.26 × 2.22222222
            // / 0.35) ≈ 1.28, so ceil gives 2 and the floor lifts it to 4 columns.
            int columns = Math.max(4, (int) Math.ceil(
                    Math.sqrt((double) (last - INITIAL_SLOTS + 1) * 0.26f * 2.22222222f / 0.35f)));
            float wrappedHorizontal = 0.26f / columns;
            float rise = 0.35f / (2.22222222f * (((last - INITIAL_SLOTS) / columns) + 1));
            // The smaller of the horizontal and vertical pitch wins, so the grid fits both the
            // 0.26-wide and 0.35-tall area. With 4 columns and one row, pitch = min(0.065, 0.1575)
            // = 0.065, and width = 0.065 × 0.84615386 ≈ 0.055 (the cap).
            float pitch = Math.min(wrappedHorizontal, rise);
            float width = Math.max(0.040f, Math.min(0.055f, pitch * 0.84615386f));
            // The min clamps keep a cell's right and bottom edges inside the grid area. The first
            // dense slot lands at left 0.42, top 0.468.
            left = 0.42f + Math.min(0.26f - width, (index % columns) * pitch);
            top = 0.468f + Math.min(0.35f - (width * 2.22222222f), (index / columns) * pitch * 2.22222222f);
            // Height is width × 16/9, so a cell is as tall as it is wide on a 16:9 screen.
            return new float[] { left, top, left + width, top + width * 16.0f / 9.0f };
        }
        // A negative slot is drawn as slot 0.
        int current = Math.max(0, slot);
        int row = 0;
        // The loop never advances past the last row, and slots here are below 13 = 5 + 4 + 4.
        // Example: slot 7 leaves row 0 with current 2 and stops in row 1, giving left 0.523 and
        // top 0.168.
        while (row < ROW_COLUMNS.length - 1 && current >= ROW_COLUMNS[row]) {
            current -= ROW_COLUMNS[row];
            row++;
        }
        float horizontal = 0.405f;
        float vertical = 0.018f;
        float horizontalPitch = 0.059f;
        float verticalPitch = 0.150f;
        float width = 0.055f;
        float height = 0.098f;
        left = horizontal + current * horizontalPitch;
        top = vertical + row * verticalPitch;
        return new float[] { left, top, left + width, top + height };
    }

    /** Content-addressed texture name: equal texture bytes keep a stable name. */
    public static String textureName(Entry bind, byte[] rgba) {
        CRC32 crc = new CRC32();
        crc.update(rgba);
        return TEXTURE_PREFIX + "c" + bind.id + "_" + String.format(Locale.ROOT, "%08x", crc.getValue());
    }

    /** Supplies the RGBA pixels drawn for a button. */
    public interface IconSource {
        byte[] rgba(Entry bind);
    }

    public static String cfg(List<Entry> binds, List<String> textures) {
        StringBuilder out = new StringBuilder();
        out.append("// Generated by the GDroid launcher (Custom buttons) before every launch; edits are lost.\n");
        out.append("// custom_* buttons the touch editor saved in touch.cfg keep their place and color.\n");
        out.append("touch_custom_begin\n");
        int last = lastSlot(binds);
        for (int i = 0; i < binds.size(); i++) {
            Entry b = binds.get(i);
            float[] rect = slotRect(b.slot, last);
            out.append(String.format(Locale.ROOT,
                    "touch_custom_button \"%s\" \"%s\" \"%s\" %.3f %.3f %.3f %.3f %s 0 1\n",
                    b.buttonName(), textures.get(i), b.command(), rect[0], rect[1], rect[2], rect[3], COLOR));
        }
        out.append("touch_custom_end\n");
        return out.toString();
    }

    public static void install(Context context, File garrysmodDir) throws IOException {
        List<Entry> binds;
        try {
            // A damaged layout gives an empty list, which removes the cfg and all generated
            // materials.
            binds = load(file(context));
        } catch (IOException broken) {
            // A damaged file installs no buttons.
            binds = Collections.emptyList();
        }
        // With no buttons, install returns before touching icons, so null is never dereferenced.
        install(garrysmodDir, binds, binds.isEmpty() ? null : new CustomButtonIcons(context));
    }

    /** Packages the cfg and VTFs for {@code buttons}, pruning every generated material it does not keep. */
    public static void install(File garrysmodDir, List<Entry> buttons, IconSource icons) throws IOException {
        File cfg = new File(garrysmodDir, CFG);
        File materials = new File(garrysmodDir, MATERIAL_DIR);
        if (buttons.isEmpty()) {
            if (cfg.exists()) Storage.delete(cfg);
            if (materials.exists()) Storage.delete(materials);
            return;
        }
        Storage.mkdir(materials);
        List<String> textures = new ArrayList<>();
        Set<String> kept = new HashSet<>();
        for (Entry b : buttons) {
            byte[] rgba = icons.rgba(b);
            byte[] vtf = VtfWriter.rgba8888(256, 256, rgba);
            // The CRC covers the encoded VTF, not the raw pixels. Including the id keeps two
            // buttons with identical icons in separate files.
            String texture = textureName(b, vtf);
            String stem = texture.substring(TEXTURE_PREFIX.length());
            File vtfFile = new File(materials, stem + ".vtf");
            // The name is derived from the content, so a file of that name and equal size is current.
            if (!vtfFile.isFile() || vtfFile.length() != vtf.length) {
                File tmp = new File(materials, stem + ".vtf.tmp");
                Files.write(tmp.toPath(), vtf);
                if (!tmp.renameTo(vtfFile)) {
                    throw new IOException("Could not write " + vtfFile);
                }
            }
            Storage.atomicText(new File(materials, stem + ".vmt"), VtfWriter.touchVmt(texture));
            kept.add(stem + ".vtf");
            kept.add(stem + ".vmt");
            textures.add(texture);
        }
        // Anything not produced in this pass is deleted, including leftover .tmp files and the
        // files of removed buttons or old icon hashes.
        File[] existing = materials.listFiles();
        if (existing != null) {
            for (File file : existing) {
                if (!kept.contains(file.getName())) {
                    Storage.delete(file);
                }
            }
        }
        Storage.mkdir(cfg.getParentFile());
        // The cfg is written last, after every material it names exists. textures is index-aligned
        // with buttons, which cfg() relies on.
        Storage.atomicText(cfg, cfg(buttons, textures));
    }

    public enum Shape {
        CIRCLE("circle", "Circle"),
        SQUARE("square", "Rounded"),
        SHARP("sharp", "Square");
        /**
         * The id is what the JSON stores; the title is not saved, so only ids must stay fixed for
         * stored layouts.
         */
        final String id, title;
        Shape(String id, String title) { this.id = id; this.title = title; }
        public static Shape of(String id) {
            for (Shape sh : values()) {
                if (sh.id.equals(id)) return sh;
            }
            // Unknown or missing shape ids read as CIRCLE.
            return CIRCLE;
        }
    }
}
