/*
 * Exports and imports touch control layouts, either as a JSON bundle holding the layout config
 * text with the custom button definitions, or as a plain config file. Both directions send the
 * config through importConfig, which rebuilds it line by line from a fixed set of commands and
 * checks each one's argument count, length and numeric range. read decodes strict UTF-8, checks
 * the JSON header and compares each parsed custom button with its raw JSON. It then confirms that
 * every custom_ button in the layout has a definition. save writes both files only if their
 * contents still match what the caller loaded, and rolls back the custom file when the layout
 * write fails.
 */
package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TouchLayoutTransfer {
    /**
     * 256 KiB, or 262,144 bytes; it caps the exported JSON measured in UTF-8 bytes and is handed
     * to Storage.copy when reading.
     */
    static final int MAX_BYTES = 256 * 1024;
    private static final String FORMAT = "calvinor-control-layout";
    /**
     * Commands accepted with exactly one numeric argument; importConfig writes the parsed value
     * back in normalized form instead of copying the original text.
     */
    private static final Set<String> NUMERIC_SETTINGS = Set.of(
        "touch_enable",
        "touch_draw",
        "touch_opacity",
        "touch_filter",
        "touch_forwardzone",
        "touch_sidezone",
        "touch_pitch",
        "touch_yaw",
        "touch_grid_count",
        "touch_grid_enable",
        "touch_precise_amount",
        "touch_button_info"
    );

    /**
     * Result of read; custom is null when the source was a plain config file rather than a JSON
     * export.
     */
    public static final class Imported {
        final TouchLayout layout;
        final List<CustomButtons.Entry> custom;

        public Imported(TouchLayout layout, List<CustomButtons.Entry> custom) {
            this.layout = layout;
            this.custom = custom;
        }

        /**
         * Returns a new list holding only the entries whose isCommand is true, or an empty list
         * when custom is null.
         */
        public List<CustomButtons.Entry> commandButtons() {
            List<CustomButtons.Entry> buttons = new ArrayList<>();
            if (custom != null) {
                for (CustomButtons.Entry button : custom) {
                    if (button.isCommand()) buttons.add(button);
                }
            }
            return buttons;
        }
    }

    private TouchLayoutTransfer() {}

    public static String export(TouchLayout layout, List<CustomButtons.Entry> custom) throws IOException {
        try {
            // Round-trip through the importer so only validated commands are exported.
            TouchLayout checked = importConfig(layout.cfg("touch.cfg"), layout.screenAspect);
            // The version written here is the one read requires, and customButtons is embedded as
            // a nested object rather than a string, so read can take its buttons array directly.
            String json = new JSONObject()
                .put("format", FORMAT)
                .put("version", 1)
                .put("layout", checked.cfg("touch.cfg"))
                .put("customButtons", new JSONObject(CustomButtons.toJson(custom)))
                .toString(2) + "\n";
            // The limit counts UTF-8 bytes, not chars, so text with many multibyte characters can
            // fail the check even when its String length is under 262,144.
            if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException(
                "The control layout is too large to export.");
            return json;
        } catch (JSONException error) {
            throw new IOException("Could not export the control layout.", error);
        }
    }

    public static Imported read(InputStream input, float screenAspect) throws IOException {
        if (input == null) throw new IOException("Could not open the selected layout.");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        Storage.copy(input, raw, MAX_BYTES);
        // With REPORT, invalid UTF-8 throws CharacterCodingException, an IOException, instead of
        // being silently replaced.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(raw.toByteArray()))
            .toString();
        // Dropping a leading byte order mark lets both the "{" test and the config tokenizer see
        // the real first character.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Plain config files carry no custom button definitions.
        if (!text.trim().startsWith("{")) return new Imported(
            importConfig(text, screenAspect), null);
        try {
            JSONObject root = new JSONObject(text);
            // The version is compared as a double, so 1 and 1.0 both pass; a missing or mistyped
            // key throws JSONException, which becomes the damaged-file message below.
            if (!FORMAT.equals(root.getString("format")) || root.getDouble("version") != 1) {
                throw new IOException("This file is not a supported control layout export.");
            }
            JSONObject custom = root.getJSONObject("customButtons");
            // Button formats 1 and 2 are accepted; only version 2 may carry console commands, as
            // checked further down.
            double version = custom.getDouble("version");
            if (version != 1 && version != 2) throw new IOException(
                "This file uses an unsupported custom button format.");
            JSONArray rawButtons = custom.getJSONArray("buttons");
            // A size mismatch means fromJson did not return exactly one entry per raw item, and
            // the loop below pairs parsed and raw entries by index.
            List<CustomButtons.Entry> buttons = CustomButtons.fromJson(custom.toString());
            if (buttons.size() != rawButtons.length()) throw new IOException(
                "The file contains invalid or duplicate custom buttons.");
            for (int i = 0; i < rawButtons.length(); i++) {
                JSONObject item = rawButtons.getJSONObject(i);
                CustomButtons.Entry button = buttons.get(i);
                // Comparing as doubles makes a fractional id such as 3.5 fail against the integer
                // field; Integer.MAX_VALUE is refused as an id.
                if (item.getDouble("id") != button.id || button.id == Integer.MAX_VALUE ||
                    item.getDouble("slot") != button.slot) {
                    throw new IOException(
                        "The file contains invalid custom button identifiers or slots.");
                }
                // The raw shape and mode strings must equal the parsed ids exactly, so any value
                // fromJson did not keep verbatim is rejected.
                if (!button.shape.id.equals(item.getString("shape"))
                    || !button.mode.id.equals(item.getString("mode"))) {
                    throw new IOException(
                        "The file contains an unsupported custom button shape or mode.");
                }
                // A command button is refused in a version 1 file, and in version 2 its parsed
                // command must equal the raw "command" string.
                if (button.isCommand() && (
                    version < 2 ||
                        !button.consoleCommand.equals(item.getString("command")))) {
                    throw new IOException("The file contains an invalid custom button command.");
                }
            }
            TouchLayout layout = importConfig(root.getString("layout"), screenAspect);
            // Each custom_ button in the layout needs a matching entry by buttonName; entries with
            // no button in the layout are allowed.
            for (TouchLayout.Button button : layout.buttons) {
                if (button.name.startsWith("custom_") && buttons.stream().noneMatch(
                    entry -> entry.buttonName().equals(button.name))) {
                    throw new IOException(
                        "The file is missing a definition for " + button.name + ".");
                }
            }
            return new Imported(layout, buttons);
        } catch (JSONException error) {
            throw new IOException(
                "The selected control layout file is damaged or incomplete.", error);
        }
    }

    // Rebuilds the config from whitelisted, validated commands only.
    private static TouchLayout importConfig(String text, float aspect) throws IOException {
        // The rebuilt text always opens with a touch_removeall line; touch_removeall and
        // touch_config_file lines from the input are only checked for arity and then dropped.
        StringBuilder safe = new StringBuilder("touch_removeall\n");
        // The \R pattern splits on any line break, so \n, \r\n and \r files all work.
        for (String line : text.split("\\R")) {
            List<String> tokens = TouchLayout.tokens(line);
            if (tokens.isEmpty()) continue;
            String name = tokens.get(0);
            if (name.equals("touch_config_file")) {
                require(tokens.size() == 2);
            } else if (name.equals("touch_removeall")) {
                require(tokens.size() == 1);
            } else if (name.equals("touch_addbutton")) {
                // After the command name, 7, 11, 12 or 13 arguments are allowed; any other count
                // rejects the file.
                require(tokens.size() == 8 || tokens.size() == 12 || tokens.size() == 13 ||
                    tokens.size() == 14);
                safe.append(name);
                for (int i = 1; i < tokens.size(); i++) {
                    String token = tokens.get(i);
                    for (int ch = 0; ch < token.length(); ch++) {
                        require(!Character.isISOControl(token.charAt(ch)));
                    }
                    // The first argument may be at most 31 UTF-8 bytes and the second and third at
                    // most 255; later arguments have no length cap here.
                    if (i <= 3) require(token.getBytes(StandardCharsets.UTF_8).length <=
                        (i == 1 ? 31 : 255));
                    // Arguments are written back quoted, with inner quotes escaped. Control
                    // characters were rejected above, so no token can carry a line break into the
                    // rebuilt text. A trailing backslash would escape the closing quote, so such an
                    // argument is refused.
                    require(!token.endsWith("\\"));
                    // For example, the token a"b is written as "a\"b".
                    safe.append(" \"").append(token.replace("\"", "\\\"")).append('"');
                }
                safe.append('\n');
            } else if (NUMERIC_SETTINGS.contains(name)) {
                require(tokens.size() == 2);
                String value;
                try {
                    // parseFloat also accepts forms such as "1e3", "NaN" and "Infinity"; the
                    // finite check below rejects the last two.
                    float numeric = Float.parseFloat(tokens.get(1));
                    require(Float.isFinite(numeric));
                    // The grid settings must also parse as plain integers, so "2.0" passes
                    // parseFloat but fails parseInt and reports an invalid setting; the grid count
                    // must lie in 2..1000.
                    if (name.equals("touch_grid_count") || name.equals("touch_grid_enable")) {
                        int exact = Integer.parseInt(tokens.get(1));
                        if (name.equals("touch_grid_count")) {
                            require(exact >= 2 && exact <= 1000);
                        }
                        value = Integer.toString(exact);
                    } else {
                        // This normalizes the value, for example "0.50" becomes "0.5" and "1"
                        // becomes "1.0".
                        value = Float.toString(numeric);
                    }
                } catch (NumberFormatException error) {
                    throw new IOException("Invalid control setting: " + name, error);
                }
                safe.append(name).append(' ').append(value).append('\n');
            } else if (name.equals("touch_setgridcolor")) {
                // The command name plus four integer components, each in 0..255.
                require(tokens.size() == 5);
                safe.append(name);
                for (int i = 1; i < 5; i++) {
                    try {
                        int value = Integer.parseInt(tokens.get(i));
                        require(value >= 0 && value <= 255);
                        safe.append(' ').append(value);
                    } catch (NumberFormatException error) {
                        throw new IOException("Invalid control grid colour.", error);
                    }
                }
                safe.append('\n');
            } else {
                // Any other command name aborts the whole import, and the message names that
                // command.
                throw new IOException(
                    "This file contains commands outside a control layout: " + name);
            }
        }
        return TouchLayout.parse(safe.toString(), aspect);
    }

    /**
     * Every validation failure shares this one generic message.
     */
    private static void require(boolean valid) throws IOException {
        if (!valid) {
            throw new IOException("The selected control layout contains invalid settings.");
        }
    }

    /**
     * expectedTouch and expectedCustom are the texts the caller loaded, with "" for a file that
     * did not exist. If custom is null, only the touch file is written. Otherwise the custom file
     * is saved first, then the touch file, and a failed touch write restores or deletes the custom
     * file.
     */
    public static void save(File touchFile, String expectedTouch, String touchText, File customFile,
                     String expectedCustom, List<CustomButtons.Entry> custom) throws IOException {
        if (!text(touchFile).equals(expectedTouch)) throw new IOException(
            "The layout changed while this editor was open. Reopen it to load the latest controls.");
        if (custom == null) {
            Storage.atomicText(touchFile, touchText);
            return;
        }
        if (!text(customFile).equals(expectedCustom)) throw new IOException(
            "Your custom buttons changed while this editor was open. Reopen it before importing.");
        // This is recorded before saving, so the rollback knows whether to restore expectedCustom
        // or to delete a file that did not exist before.
        boolean hadCustom = customFile.isFile();
        CustomButtons.save(customFile, custom);
        try {
            Storage.atomicText(touchFile, touchText);
        } catch (IOException error) {
            // Restore the previous custom buttons so both files stay consistent.
            try {
                if (hadCustom) Storage.atomicText(customFile, expectedCustom);
                else Files.deleteIfExists(customFile.toPath());
            } catch (IOException rollback) {
                // A failed rollback is attached as suppressed, so the original write error is
                // still the one thrown.
                error.addSuppressed(rollback);
            }
            throw error;
        }
    }

    /**
     * A missing path reads as "", so an expected value of "" matches a file that is still absent.
     */
    private static String text(File file) throws IOException {
        return file.isFile()
            ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            : "";
    }
}
