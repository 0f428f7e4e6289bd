package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages launcher-backed values while preserving unrelated Source config code.
 */
final class LaunchSettings {

	/**
	 * Keys are exposed for callers; this class itself writes literal "touch_show_joystick" in
	 * config().
	 */
	static final String UI_SCALE_KEY = "ui_scale_percent";
	static final String SHOW_JOYSTICK_KEY = "touch_show_joystick";
	static final int DEFAULT_UI_SCALE = 100, MIN_UI_SCALE = 50, MAX_UI_SCALE = 200;
	private static final Pattern PITCH = setting("touch_pitch");
	private static final Pattern TOUCH_ENABLE = setting("touch_enable");

	/**
	 * Clamps to 50..200, e.g. 30 becomes 50 and 250 becomes 200.
	 */
	public static int uiScalePercent(int raw) { return Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE, raw)); }

	private static Pattern setting(String key) {
		// Case-insensitive, and ^ and $ match per line. Group 1 is indentation, key and separator,
		// group 2 a number that may be quoted, and group 3 trailing blanks and an optional //
		// comment. A line with any other text after the value is not matched.
		return Pattern.compile("(?im)^([ \\t]*" + Pattern.quote(key) + "[ \\t]+)\\\"?([-+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+))\\\"?([ \\t]*(?://[^\\r\\n]*)?)$");
	}

	/** Generates the launcher-owned config with frame limit, touch, joystick and UI scale settings. */
	public static String config(int fps, int touchOpacity, int scalePercent, boolean showJoystick) {
		return "// Generated from the GDroid launcher settings.\n" +
			"fps_max " + fps + "\n" +
			"touch_opacity " + (Math.max(0, Math.min(100, touchOpacity)) / 100f) + "\n" +
			"touch_show_joystick " + (showJoystick ? "1" : "0") + "\n" +
			"vgui_ui_scale " + (uiScalePercent(scalePercent) / 100f) + "\n" +
			"vr_mainmenu 0\n";
	}

	public static String read(File file) throws IOException {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static Float value(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		Float value = null;
		// The last finite match wins, so a later line overrides an earlier one. A very long digit
		// run can parse to infinity and is skipped.
		while (matcher.find()) {
			float parsed = Float.parseFloat(matcher.group(2));
			if (Float.isFinite(parsed)) value = parsed;
		}
		return value;
	}

	private static String with(Pattern pattern, String key, String text, String values) {
		Matcher matcher = pattern.matcher(text);
		StringBuffer output = new StringBuffer();
		boolean replaced = false;
		// Every matching line is rewritten, not just the first, and the value is always written
		// quoted.
		while (matcher.find()) {
			matcher.appendReplacement(output, Matcher.quoteReplacement(
				matcher.group(1) + "\"" + values + "\"" + matcher.group(3)));
			replaced = true;
		}
		matcher.appendTail(output);
		if (!replaced) {
			// Keep new settings out of explanatory comments; a missing trailing
			// newline must not turn a comment line into an active setting.
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
			// Reached only when no line matched, so the key is appended once at the end.
			output.append(key).append(" \"").append(values).append("\"\n");
		}
		return output.toString();
	}

	public static Float pitch(String text) { return value(PITCH, text); }

	public static String withPitch(String text, float value) { return with(PITCH, "touch_pitch", text, String.valueOf(value)); }

	/**
	 * Flips the sign of touch_pitch in config.cfg and the active touch profile so
	 * that inverted pitch is stored as a negative value. A zero pitch is left alone;
	 * if no pitch is set and inversion is wanted, -90 is written to config.cfg.
	 */
	public static void applyPitchInversion(File gameDir, boolean inverted) throws IOException {
		File config = new File(gameDir, "cfg/config.cfg");
		String rootText = read(config);
		File target = new File(gameDir, "cfg/" + TouchLayout.profileFile(rootText));
		File[] targets = target.isFile() ? new File[]{config, target} : new File[]{config};
		boolean existingPitch = false;
		for (File file : targets) {
			// Reuses the text already read, so config.cfg is read once.
			String text = file == config ? rootText : read(file);
			Float pitch = pitch(text);
			if (pitch == null) continue;
			existingPitch = true;
			// Zero has no sign to flip, and a sign that already matches the request is left as is.
			if (pitch == 0f || (pitch < 0f) == inverted) continue;
			Storage.atomicText(file, withPitch(text, -pitch));
		}
		// Only when neither file has a pitch line.
		if (!existingPitch && inverted) Storage.atomicText(config, withPitch(rootText, -90f));
	}

	/** Writes touch_enable to config.cfg when it differs from the value recorded in the marker file. */
	public static void applyTouchEnable(File gameDir, boolean enabled) throws IOException {
		File marker = new File(gameDir, "cfg/.calvinor_touch_enable_v1");
		String value = enabled ? "1\n" : "0\n";
		// config.cfg is rewritten only when the requested value differs from the recorded one, so
		// a value changed in game survives until the launcher setting changes.
		if (read(marker).equals(value)) return;
		File config = new File(gameDir, "cfg/config.cfg");
		Storage.atomicText(config, with(TOUCH_ENABLE, "touch_enable", read(config),
			enabled ? "1" : "0"));
		// Recorded after the config write, so if that write fails the next call tries again.
		Storage.atomicText(marker, value);
	}

	public static Float touchEnable(String text) { return value(TOUCH_ENABLE, text); }
}
