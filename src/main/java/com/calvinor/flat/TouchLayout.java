/*
 * Parses a touch-control config into editable buttons while keeping every original line, lets
 * callers move, resize and regroup buttons into an overflow menu, and writes the file back.
 * Parsing makes two passes: the first reads the grid count and snap setting, which rect needs, and
 * the second builds buttons and pairs each raw line with the button it defines. The lines and
 * buttons lists are shared state. When cfg saves, it regenerates each button's line from the
 * Button fields and copies every other line verbatim, so any code that adds or removes buttons
 * must keep both lists in step. Rectangles are fractions of the screen from 0 to 1, and heights
 * are scaled by screenAspect.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Model of a touch layout config built from touch_addbutton commands. */
final class TouchLayout {
	/**
	 * Matched case-insensitively by moreButton.
	 */
	static final String MORE_COMMAND = "gmod_touch_more";

	static final int HIDE = 1;
	static final int MORE = 8192;
	static final int COLORIZE = 4096;
	/** Bits stripped from the flags when loading and saving. */
	private static final int RUNTIME_FLAGS = 0x4C04;
	/**
	 * Buttons carrying this bit never join the more menu and are never treated as covered by it.
	 */
	private static final int NOEDIT = 2;

	/**
	 * Mutable rectangle with colour and flags. parse guarantees x1 < x2 and y1 < y2. After rect
	 * runs, aspect holds height / (width * screenAspect).
	 */
	public static final class Button {
		final String name;
		String texture;
		String command;
		float x1;
		float y1;
		float x2;
		float y2;
		float aspect;
		/**
		 * Opaque white is kept when the config line has fewer than twelve arguments.
		 */
		int r = 255;
		int g = 255;
		int b = 255;
		int a = 255;
		int flags;

		public Button(String name, String texture, String command) {
			this.name = name;
			this.texture = texture;
			this.command = command;
		}

		/** Zones have no texture. */
		public boolean zone() {
			// A button with an empty texture is a zone. Zones keep their parsed height, while
			// textured buttons get a height derived from their width.
			return texture.isEmpty();
		}

		public boolean hidden() {
			return (flags & HIDE) != 0;
		}

		public boolean moreButton() {
			return command.equalsIgnoreCase(MORE_COMMAND);
		}

		public boolean canBeInMore() {
			// Excludes zones, the menu anchor itself, the move and look controls, and NOEDIT
			// buttons.
			return !zone() && !moreButton() && !command.equals("_move")
					&& !command.equals("_look") && (flags & NOEDIT) == 0;
		}

		public boolean inMore() {
			// The MORE bit is ignored on a button that is not eligible, so a stray flag never
			// pulls a zone into the menu.
			return (flags & MORE) != 0 && canBeInMore();
		}

		public float width() {
			return x2 - x1;
		}

		public float height() {
			return y2 - y1;
		}

		/** Opaque ARGB color. */
		public int color() {
			// Alpha is dropped and forced to 0xFF. For example, r=255, g=128, b=0 gives
			// 0xFFFF8000.
			return 0xFF000000 | (r << 16) | (g << 8) | b;
		}

		public void color(int rgb) {
			// Takes only the low 24 bits of rgb. It sets COLORIZE, which RUNTIME_FLAGS does not
			// strip, so the colour change is saved.
			r = rgb >>> 16 & 255;
			g = rgb >>> 8 & 255;
			b = rgb & 255;
			flags |= COLORIZE;
		}

		public String label() {
			return switch (name) {
				case "move" -> "Move zone";
				case "look" -> "Look zone";
				case "spawnmenu" -> "Spawn menu";
				case "contextmenu" -> "Context menu";
				case "lastinv" -> "Last weapon";
				case "invnext" -> "Next weapon";
				case "invprev" -> "Previous weapon";
				case "attack" -> "Fire";
				case "attack2" -> "Secondary fire";
				case "duck" -> "Crouch";
				case "score" -> "Scoreboard";
				case "thirdperson" -> "Third person";
				case "voice" -> "Voice chat";
				case "edit" -> "Layout editor";
				case "more" -> "\u22ef menu";
				case "speed" -> "Sprint";
				// "custom_3" becomes "Custom button 3", and any other name gets its first
				// character upper-cased. parse rejects empty names for the buttons it reads.
				default -> name.startsWith("custom_") ? "Custom button " + name.substring(7)
						: Character.toUpperCase(name.charAt(0)) + name.substring(1);
			};
		}

		/** Serializes the button as a touch_addbutton command. */
		public String cfg() {
			// Locale.ROOT keeps the decimal point independent of the device locale. The argument
			// order matches the indices parse reads, 1 through 13.
			return String.format(Locale.ROOT,
					"touch_addbutton %s %s %s %.6f %.6f %.6f %.6f %d %d %d %d %d %.6f",
					quote(name), quote(texture), quote(command),
					x1, y1, x2, y2, r, g, b, a, flags & ~RUNTIME_FLAGS, aspect);
		}
	}

	/**
	 * Holds one raw config line and the button it defined, or null. cfg emits the button's
	 * regenerated text instead of this text whenever a button is present.
	 */
	public static final class Line {
		final String text;
		final Button button;

		public Line(String text, Button button) {
			this.text = text;
			this.button = button;
		}
	}

	private final List<Line> lines = new ArrayList<>();
	final List<Button> buttons = new ArrayList<>();
	int gridCount = 50;
	boolean snap;
	final float screenAspect;

	private TouchLayout(float screenAspect) {
		this.screenAspect = screenAspect;
	}

	/** Parse the complete file, but preserve every line. */
	public static TouchLayout parse(String config, float screenAspect) throws IOException {
		// Heights are multiplied by screenAspect, so a zero, negative, NaN or infinite value would
		// produce meaningless rectangles.
		if (!Float.isFinite(screenAspect) || screenAspect <= 0)
			throw new IOException("Invalid preview dimensions.");
		TouchLayout layout = new TouchLayout(screenAspect);
		// First pass. When a setting repeats, the last line wins. The grid count is held at 2 or
		// more because rect divides by it.
		for (String rawLine : config.split("\\R")) {
			List<String> args = tokens(rawLine);
			if (args.size() >= 2) {
				if (args.get(0).equals("touch_grid_count"))
					layout.gridCount = Math.max(2, integer(args.get(1)));
				if (args.get(0).equals("touch_grid_enable"))
					layout.snap = integer(args.get(1)) != 0;
			}
		}
		for (String rawLine : config.split("\\R")) {
			List<String> args = tokens(rawLine);
			Button button = null;
			if (!args.isEmpty() && args.get(0).equals("touch_addbutton")) {
				// Eight tokens are the minimum: the command, name, texture, command string and
				// four coordinates.
				if (args.size() < 8 || args.get(1).isEmpty()) throw new IOException("Invalid touch button in the saved layout.");
				button = new Button(args.get(1), args.get(2), args.get(3));
				float minX = number(args.get(4)), minY = number(args.get(5));
				float maxX = number(args.get(6)), maxY = number(args.get(7));
				if (maxX <= minX || maxY <= minY) throw new IOException("Invalid bounds for " + button.name + ".");
				// Colour is read only when all four channels are present. Flags come from token 13
				// and aspect from token 14, defaulting to 1.
				if (args.size() >= 12) {
					button.r = channel(args.get(8)); button.g = channel(args.get(9));
					button.b = channel(args.get(10)); button.a = channel(args.get(11));
				}
				if (args.size() >= 13) button.flags = integer(args.get(12)) & ~RUNTIME_FLAGS;
				float aspect = args.size() >= 14 ? number(args.get(13)) : 1f;
				if (aspect <= 0) throw new IOException("Invalid aspect for " + button.name + ".");
				// Non-zone height comes from width. With minX .1, maxX .2, screenAspect 1.6 and
				// aspect 1, the height is .16, which is square in pixels.
				if (!button.zone()) maxY = minY + (maxX - minX) * screenAspect * aspect;
				layout.rect(button, minX, minY, maxX - minX, maxY - minY);
				// The check runs before the add, so a repeated name fails instead of replacing the
				// earlier button.
				if (layout.find(button.name) != null) throw new IOException("Duplicate touch button " + button.name + ".");
				layout.buttons.add(button);
			}
			// Blank, comment and unrelated lines are kept too, so cfg can reproduce them in place.
			layout.lines.add(new Line(rawLine, button));
		}
		if (layout.buttons.isEmpty()) throw new IOException("The saved layout has no touch controls.");
		layout.migrateMore();
		return layout;
	}

	/**
	 * Acts only when a button named "more" really carries the more command. Because MORE is not a
	 * runtime flag, it is saved, and the early return makes the migration run once per layout.
	 */
	private void migrateMore() {
		Button more = find("more");
		if (more == null || !more.moreButton()) return;
		if (more.texture.equals("vgui/touch/sb_xg")) more.texture = "vgui/touch/sb_menuplus";
		if ((more.flags & MORE) != 0) return;
		more.flags |= MORE;

		String[] names = {"console", "kill", "cleanup", "thirdperson"};
		String[] commands = {"toggleconsole", "kill", "gmod_cleanup", "gmod_touch_thirdperson"};
		float[] xs = {.70f, .76f, .82f, .88f};
		for (int i = 0; i < names.length; i++) {
			Button button = find(names[i]);
			if (button == null || !button.command.equalsIgnoreCase(commands[i])) continue;
			// && binds tighter than ||. A stock button is either hidden, or sits within .002 of
			// its default x with y1 at the top edge.
			boolean stock = button.hidden() || Math.abs(button.x1 - xs[i]) < .002f && button.y1 < .002f;
			if (stock) button.flags = (button.flags | MORE) & ~HIDE;
		}
	}

	/**
	 * Moves the stock sprint button between its default slot and the slot beside
	 * the joystick. Returns true only when the target slot is free.
	 */
	public boolean placeSprintForJoystick(boolean stickJoins) {
		// Each preset holds minX, minY and maxX. The height is kept from the button's current
		// proportions.
		float[][] targets = {
			{.100000f, .755556f, .180000f},
			{.120000f, .750000f, .200000f},
		};
		float[] joystickSlot = {.720000f, .589000f, .800000f};
		Button speed = find("speed");
		if (speed == null || !speed.command.equalsIgnoreCase("+speed") || speed.hidden() || speed.inMore())
			return false;

		// Without the stick, a sprint button at the joystick slot goes back to the first preset.
		// With the stick, a button at either preset moves to the joystick slot. Any other position
		// leaves preferred null.
		float[] preferred = !stickJoins && nearPreset(speed, joystickSlot) ? targets[0] : null;
		for (float[] target : targets) {
			if (stickJoins && nearPreset(speed, target)) preferred = joystickSlot;
		}
		if (preferred == null) return false;

		float minX = preferred[0], minY = preferred[1], maxX = preferred[2];
		// Scales the height by the width ratio, so the button keeps its shape.
		float height = speed.height() * (maxX - minX) / speed.width();
		float maxY = minY + height;
		// A .001 inset means buttons that only touch edges do not count as overlapping. Zones,
		// hidden buttons and menu entries are ignored.
		for (Button button : buttons) {
			if (button == speed || button.zone() || button.hidden() || button.inMore()) continue;
			if (button.x1 < maxX - .001f && button.x2 > minX + .001f
					&& button.y1 < maxY - .001f && button.y2 > minY + .001f)
				return false;
		}
		speed.x1 = minX; speed.y1 = minY; speed.x2 = maxX; speed.y2 = maxY;
		return true;
	}

	private static boolean nearPreset(Button button, float[] target) {
		return Math.abs(button.x1 - target[0]) < .002f
				&& Math.abs(button.y1 - target[1]) < .002f
				&& Math.abs(button.x2 - target[2]) < .002f;
	}

	/** Returns the resting centre and radius of the on-screen stick inside the given zone. */
	public static float[] stickRest(float minX, float minY, float maxX, float maxY,
			float aspect, float viewAspect) {
		// The radius is the smaller of 15% of the smaller aspect and 48% of the zone's shorter
		// side. Returns {x, y, radius}. y sits .38 * base above the bottom but never above the
		// zone's vertical centre.
		float base = Math.min(aspect, viewAspect);
		float size = Math.min(.15f * base, .48f * Math.min(maxX - minX, maxY - minY));
		float cx = 0.5f * (minX + maxX);
		float leftSafe = Math.min(minX + .36f * base, cx);
		float rightSafe = Math.max(maxX - .36f * base, cx);
		return new float[] {cx < aspect / 2 ? leftSafe : rightSafe,
				Math.max(maxY - base * .38f, .5f * (minY + maxY)), size};
	}

	/**
	 * Returns the first visible more button in list order, or null.
	 */
	public Button moreAnchor() {
		for (Button button : buttons)
			if (button.moreButton() && !button.hidden()) return button;
		return null;
	}

	/** Lays out the buttons of the more menu next to its anchor and returns them. */
	public List<Button> arrangeMore() { return arrangeMore(null); }

	/**
	 * virtualEntry is left out, so the menu is laid out as though that button were already gone.
	 * Each placed button copies the anchor's size and aspect.
	 */
	public List<Button> arrangeMore(Button virtualEntry) {
		List<Button> arranged = new ArrayList<>();
		List<Button> ordered = new ArrayList<>();
		Button anchor = moreAnchor();
		if (anchor == null) return arranged;
		for (Button button : buttons)
			if (button.inMore() && !button.hidden() && button != virtualEntry) ordered.add(button);

		float width = anchor.width(), height = anchor.height();
		// left is true when the anchor's centre lies right of mid-screen, so columns grow
		// leftward. bottom is true when the centre lies above mid-height, so rows grow toward
		// larger y.
		boolean left = anchor.x1 + anchor.x2 > 1f, bottom = anchor.y1 + anchor.y2 < 1f;
		// The .001 absorbs float error; for example .3 / .1 can evaluate just under 3.
		// verticalSlots counts the anchor's own row plus the rows of room beyond it.
		int sideRoom = (int) (((left ? anchor.x1 : 1f - anchor.x2) / width) + .001f);
		int verticalSlots = 1 + (int) (((bottom ? 1f - anchor.y2 : anchor.y1) / height) + .001f);
		int count = ordered.size();

		/* Rows span at most half the screen, and widen when the menu would
		 * otherwise need more rows than fit. */
		int perColumn = Math.max(1, Math.min(sideRoom, Math.max(1, (int) ((.5f / width) + .001f))));
		// Example: sideRoom 6 and width .1 give perColumn 5. With 12 buttons that needs 3 rows, so
		// if only 2 fit, perColumn becomes min(6, 6) = 6.
		if (sideRoom > 0 && ((count + perColumn - 1) / perColumn) > verticalSlots)
			perColumn = Math.min(sideRoom, (count + verticalSlots - 1) / verticalSlots);

		// With no side room nothing is placed. Buttons past the last row are not repositioned or
		// returned.
		for (int i = 0; i < count && sideRoom > 0; i++) {
			int v = i / perColumn, h = i % perColumn;
			int actualColumns = Math.min(perColumn, count - v * perColumn);
			if (v >= verticalSlots) break;
			// When growing left, h=0 takes the farthest column, so a short last row stays flush
			// with the anchor. For example, with 3 columns h 0,1,2 map to columns 3,2,1.
			int column = left ? actualColumns - h : h + 1;
			Button button = ordered.get(i);
			button.x1 = left ? anchor.x1 - width * column : anchor.x2 + width * (column - 1);
			button.y1 = bottom ? anchor.y1 + height * v : anchor.y1 - height * v;
			button.x2 = button.x1 + width;
			button.y2 = button.y1 + height;
			button.aspect = anchor.aspect;
			arranged.add(button);
		}
		return arranged;
	}

	public boolean coveredByMore(Button button, List<Button> candidates) {
		// Anchors, menu members, move and look controls, and NOEDIT buttons are never reported as
		// covered. Overlap uses the same .001 inset as placeSprintForJoystick.
		if (button == moreAnchor() || button.inMore() || button.command.equals("_move")
				|| button.command.equals("_look") || (button.flags & NOEDIT) != 0) return false;
		for (Button candidate : candidates) {
			if (button.x1 < candidate.x2 - .001f && button.x2 > candidate.x1 + .001f
					&& button.y1 < candidate.y2 - .001f && button.y2 > candidate.y1 + .001f)
				return true;
		}
		return false;
	}

	/**
	 * Returns {minX, minY, maxX, maxY} enclosing the anchor and the arranged buttons, or null
	 * without an anchor.
	 */
	public float[] moreArea(List<Button> arranged) {
		Button anchor = moreAnchor();
		if (anchor == null) return null;
		float[] bounds = {anchor.x1, anchor.y1, anchor.x2, anchor.y2};
		for (Button button : arranged) {
			bounds[0] = Math.min(bounds[0], button.x1);
			bounds[1] = Math.min(bounds[1], button.y1);
			bounds[2] = Math.max(bounds[2], button.x2);
			bounds[3] = Math.max(bounds[3], button.y2);
		}
		return bounds;
	}

	public boolean overMore(Button button, float x, float y) {
		Button anchor = moreAnchor();
		// Uses strict bounds, so a point exactly on the anchor's edge does not count.
		return anchor != null && !button.inMore() && button.canBeInMore()
				&& x > anchor.x1 && x < anchor.x2 && y > anchor.y1 && y < anchor.y2;
	}

	/**
	 * Returns true only when menu membership changed.
	 */
	public boolean dropMore(Button button, float x, float y, boolean reserveMenu) {
		if (overMore(button, x, y)) return setInMore(button, true);
		if (!button.inMore()) return false;
		// The area is computed without the dragged button. A drop inside it keeps the button in
		// the menu, and the second arrangeMore call puts every entry back in place.
		float[] menu = reserveMenu ? moreArea(arrangeMore(button)) : null;
		if (menu != null && x > menu[0] && x < menu[2] && y > menu[1] && y < menu[3]) {
			arrangeMore();
			return false;
		}
		return setInMore(button, false);
	}

	public boolean setInMore(Button button, boolean value) {
		if (!button.canBeInMore()) return false;
		// Only a newly added button is moved. Joining the menu also clears HIDE.
		if (value && (button.flags & MORE) == 0) {
			button.flags = (button.flags | MORE) & ~HIDE;
			/* Move the button and its line to the end, so it comes last in the
			 * menu and in the saved file. */
			buttons.remove(button);
			buttons.add(button);
			Line selected = null;
			// Takes the last line tied to the button. If there is none, a blank-text line is
			// appended so the button is still saved.
			for (Line line : lines) if (line.button == button) selected = line;
			lines.remove(selected);
			lines.add(selected != null ? selected : new Line("", button));
		} else if (!value) {
			button.flags &= ~MORE;
		}
		// Re-arranging after every change keeps the menu positions current.
		arrangeMore();
		return true;
	}

	public Button find(String name) {
		for (Button button : buttons) if (button.name.equals(name)) return button;
		return null;
	}

	/** Clamps the rect to the screen and the minimum size, snaps it to the grid if enabled, and stores it. */
	public void rect(Button button, float x, float y, float width, float height) {
		// With the default 50, the minimum width is .04. With screenAspect 1.6, the minimum height
		// is .064, capped at the full screen.
		float cell = 2 / (float) gridCount;
		float minH = Math.min(1f, cell * screenAspect);
		width = clamp(width, cell, 1f);
		height = clamp(height, minH, 1f);
		// Size is fixed first, so the position clamp keeps the whole rectangle on screen.
		x = clamp(x, 0f, 1f - width);
		y = clamp(y, 0f, 1f - height);
		float maxX = width + x, maxY = height + y;
		if (snap) {
			// Columns snap to gridCount steps and rows to gridCount / screenAspect steps. For
			// example, 50 / 1.6 gives 31.25 rows.
			x = Math.round(x * gridCount) / (float) gridCount;
			maxX = Math.round(maxX * gridCount) / (float) gridCount;
			float rows = gridCount / screenAspect;
			y = Math.round(y * rows) / rows;
			maxY = Math.round(maxY * rows) / rows;
			// Rounding can push the bottom past 1. The bottom then moves to the last whole row (31
			// / 31.25 = .992 in the example) and y shifts by the same amount, so the height is
			// kept.
			if (maxY > 1) {
				float snappedBottom = ((float) Math.floor(rows)) / rows;
				y -= maxY - (maxY = snappedBottom);
			}
			if (maxX > 1) { x -= maxX - 1f; maxX = 1f; }
		}

		// Shifting can drive x or y below zero, so both are held at 0.
		button.x1 = Math.max(0f, x);
		button.y1 = Math.max(0f, y);
		button.x2 = maxX;
		button.y2 = maxY;
		// Recomputed so that cfg writes an aspect consistent with the stored rectangle.
		button.aspect = button.height() / (button.width() * screenAspect);
	}

	/** Adds missing custom buttons, refreshes their command and texture, and drops unlisted ones. */
	public void mergeCustom(List<CustomButtons.Entry> slots, Map<String, String> textures) {
		// A missing slot button is created at its slot rectangle with square pixel size and alpha
		// 155. Every listed slot has its command and texture refreshed. Afterwards, custom_
		// buttons not listed are dropped along with their lines.
		Set<String> live = new HashSet<>();
		int lastSlot = CustomButtons.lastSlot(slots);
		for (CustomButtons.Entry slot : slots) {
			String name = slot.buttonName();
			live.add(name);
			Button button = find(name);
			if (button == null) {
				button = new Button(name, textures.get(name), slot.command());
				button.a = 155;
				float[] rect = CustomButtons.slotRect(slot.slot, lastSlot);
				rect(button, rect[0], rect[1], rect[2] - rect[0], (rect[2] - rect[0]) * screenAspect);
				buttons.add(button);
				lines.add(new Line("", button));
			}
			button.command = slot.command();
			button.texture = textures.get(name);
		}
		buttons.removeIf(button -> button.name.startsWith("custom_") && !live.contains(button.name));
		lines.removeIf(line -> line.button != null && !buttons.contains(line.button));
	}

	/** Replaces all buttons with those of the given layout, then merges the custom slots. */
	public void reset(TouchLayout builtIns, List<CustomButtons.Entry> slots,
			Map<String, String> textures) {
		// Non-button lines such as comments and settings survive. The built-in Button objects are
		// adopted, re-fitted in place, and appended to the end of the file.
		lines.removeIf(line -> line.button != null);
		buttons.clear();
		for (Button button : builtIns.buttons) {
			rect(button, button.x1, button.y1, button.width(), button.height());
			buttons.add(button);
			lines.add(new Line("", button));
		}
		mergeCustom(slots, textures);
	}

	/**
	 * The three setting lines are written first with current values, and the loop skips any old
	 * copies so each appears only once.
	 */
	public String cfg(String activeFile) {
		StringBuilder output = new StringBuilder("// Saved by the launcher control layout editor.\n");
		output.append("touch_config_file ").append(quote(activeFile)).append('\n');
		output.append("touch_grid_count ").append(gridCount).append('\n');
		output.append("touch_grid_enable ").append(snap ? 1 : 0).append('\n');
		for (Line line : lines) {
			List<String> args = tokens(line.text);
			if (!args.isEmpty() && (args.get(0).equals("touch_config_file")
					|| args.get(0).equals("touch_grid_count") || args.get(0).equals("touch_grid_enable")))
				continue;
			output.append(line.button != null ? line.button.cfg() : line.text).append('\n');
		}
		return output.toString();
	}

	/**
	 * The last touch_config_file line wins. The name must be letters, digits, underscores, dots or
	 * dashes, end in .cfg and contain no "..", otherwise touch.cfg is used.
	 */
	public static String profileFile(String config) {
		String file = "touch.cfg";
		for (String rawLine : config.split("\\R")) {
			List<String> args = tokens(rawLine);
			if (args.size() >= 2 && args.get(0).equals("touch_config_file")) file = args.get(1);
		}
		return file.matches("[A-Za-z0-9_.-]+\\.cfg") && !file.contains("..") ? file : "touch.cfg";
	}

	/** Minimal quote/escape-aware tokenizer for Source-style config lines. */
	public static List<String> tokens(String line) {
		// Splits on whitespace. "//" ends the line only at a token start, so a//b stays one token.
		// For example, touch_addbutton "a b" x yields [touch_addbutton, a b, x].
		List<String> result = new ArrayList<>();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && Character.isWhitespace(line.charAt(i))) ++i;
			if (i == line.length() || line.startsWith("//", i)) break;
			StringBuilder token = new StringBuilder();
			boolean quoted = line.charAt(i) == '"';
			if (quoted) ++i;
			while (i < line.length()) {
				char value = line.charAt(i++);
				// An unquoted token ends at whitespace or ';', and the ';' is consumed. A quote
				// with no closing mark runs to the end of the line.
				if (quoted && value == '"' || !quoted && (Character.isWhitespace(value) || value == ';')) break;
				// Only \" is unescaped; any other backslash is kept literally.
				if (quoted && value == '\\' && i < line.length() && line.charAt(i) == '"') value = line.charAt(i++);
				token.append(value);
			}
			result.add(token.toString());
		}
		return result;
	}

	private static String quote(String value) {
		// Escapes only double quotes, matching what tokens unescapes.
		return '"' + value.replace("\"", "\\\"") + '"';
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * NaN and infinities are rejected as well as malformed text, so all bad input surfaces as
	 * IOException.
	 */
	private static float number(String value) throws IOException {
		try {
			float result = Float.parseFloat(value);
			if (Float.isFinite(result)) return result;
		} catch (NumberFormatException ignored) {
		}
		throw new IOException("Invalid number in the saved layout.");
	}

	private static int integer(String value) throws IOException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			throw new IOException("Invalid number in the saved layout.", exception);
		}
	}

	private static int channel(String value) throws IOException {
		// Clamps to 0..255 rather than failing, so 300 becomes 255 and -5 becomes 0.
		return Math.max(0, Math.min(255, integer(value)));
	}
}
