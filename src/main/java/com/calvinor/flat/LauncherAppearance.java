/*
 * Reads the palette and accent choice from SharedPreferences and offers an editor to change it.
 * read maps the stored id strings back to enum constants, falling back to CHARCOAL and GAME.
 * Editor fills two spinners in enum declaration order, so a spinner position and the matching
 * constant's ordinal are the same number; selection relies on this to turn positions back into
 * constants. Each spinner change rebuilds a sample in the preview, and save writes the chosen ids
 * back.
 */
package com.calvinor.flat;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * User-selectable launcher appearance: a palette style and an accent style.
 */
final class LauncherAppearance {

	/**
	 * Both keys store the enum id strings, not ordinals or labels, so constants can be renamed or
	 * reordered without changing what saved preferences mean.
	 */
	private static final String PALETTE_KEY = "launcher_palette";
	private static final String ACCENT_KEY = "launcher_accent";

	/**
	 * Declaration order is the spinner order, and spinner positions are turned back into constants
	 * through values(), so the two must stay in step.
	 */
	public enum Palette {
		CHARCOAL("charcoal", "Charcoal", R.style.Palette_Charcoal),
		MIDNIGHT("midnight", "Midnight", R.style.Palette_Midnight),
		FOREST("forest", "Forest", R.style.Palette_Forest),
		PLUM("plum", "Plum", R.style.Palette_Plum),
		OLED("oled", "OLED black", R.style.Palette_Oled);

		final String id;
		final String label;
		final int style;

		Palette(String id, String label, int style) {
			this.id = id;
			this.label = label;
			this.style = style;
		}
	}

	public enum Accent {
		GAME("game", "Game default", 0),
		BLUE("blue", "Blue", R.style.Accent_GarrysMod),
		CYAN("cyan", "Cyan", R.style.Accent_Portal),
		ORANGE("orange", "Orange", R.style.Accent_HalfLife),
		MINT("mint", "Mint", R.style.Accent_Mint),
		VIOLET("violet", "Violet", R.style.Accent_Violet),
		ROSE("rose", "Rose", R.style.Accent_Rose);

		final String id;
		final String label;
		final int style;

		Accent(String id, String label, int style) {
			this.id = id;
			this.label = label;
			this.style = style;
		}
	}

	final Palette palette;
	final Accent accent;

	private LauncherAppearance(Palette palette, Accent accent) {
		this.palette = palette;
		this.accent = accent;
	}

	/**
	 * Any missing, empty or unknown stored value keeps the default. For example "plum" gives PLUM,
	 * while "purple" gives CHARCOAL. The loops do not stop at a match, so if two constants shared
	 * an id, the later one would win.
	 */
	public static LauncherAppearance read(SharedPreferences preferences) {
		Palette selectedPalette = Palette.CHARCOAL;
		Accent selectedAccent = Accent.GAME;
		String rawPalette = preferences.getString(PALETTE_KEY, "");
		String rawAccent = preferences.getString(ACCENT_KEY, "");
		for (Palette candidate : Palette.values()) if (candidate.id.equals(rawPalette)) selectedPalette = candidate;
		for (Accent candidate : Accent.values()) if (candidate.id.equals(rawAccent)) selectedAccent = candidate;
		return new LauncherAppearance(selectedPalette, selectedAccent);
	}

	/** Settings editor for the launcher appearance with a live preview. */
	public static final class Editor {
		private final Skin skin;
		final LinearLayout view;
		private final Spinner palette, accent;
		private final FrameLayout preview;
		public Editor(Skin skin, SharedPreferences preferences) {
			this.skin = skin;
			LauncherAppearance current = read(preferences);
			view = new LinearLayout(skin.activity);
			view.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout content = new LinearLayout(skin.activity);
			content.setOrientation(LinearLayout.VERTICAL);
			// The fields start hidden. The toggle row flips their visibility and switches its own
			// label between Show and Hide.
			content.setVisibility(View.GONE);
			final TextView toggle = skin.tag("Show", 0xFF8D99A3);
			view.addView(skin.row("Launcher appearance", "Palette and accent color", toggle, () -> {
				boolean show = content.getVisibility() != View.VISIBLE;
				content.setVisibility(show ? View.VISIBLE : View.GONE);
				toggle.setText(show ? "Hide" : "Show");
			}));
			view.addView(content);
			List<String> paletteLabels = new ArrayList<>(), accentLabels = new ArrayList<>();
			for (Palette option : Palette.values()) paletteLabels.add(option.label);
			for (Accent option : Accent.values()) accentLabels.add(option.label);
			content.addView(skin.label("Palette", 0xFF8D99A3), skin.below(12f));
			palette = skin.spinner(paletteLabels);
			palette.setContentDescription("Launcher palette");
			// Selecting by ordinal is correct only because the label list was built from values()
			// in the same order.
			palette.setSelection(current.palette.ordinal());
			content.addView(palette, skin.below(4f));
			content.addView(skin.label("Accent color", 0xFF8D99A3), skin.below(12f));
			accent = skin.spinner(accentLabels);
			accent.setContentDescription("Launcher accent color");
			accent.setSelection(current.accent.ordinal());
			content.addView(accent, skin.below(4f));
			content.addView(skin.label("Live preview", 0xFF8D99A3), skin.below(16f));
			preview = new FrameLayout(skin.activity);
			// The sample is decorative, so it and its children are hidden from accessibility
			// services.
			preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			content.addView(preview, skin.below(4f));
			// Resetting only changes the spinners. Nothing is stored until save is called, and
			// refreshPreview is called directly as well.
			content.addView(skin.link("Reset appearance", () -> {
				this.palette.setSelection(Palette.CHARCOAL.ordinal());
				this.accent.setSelection(Accent.GAME.ordinal());
				refreshPreview();
			}), skin.below(8f));
			AdapterView.OnItemSelectedListener refresh = new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { refreshPreview(); }
				@Override public void onNothingSelected(AdapterView<?> parent) {}
			};
			palette.setOnItemSelectedListener(refresh);
			accent.setOnItemSelectedListener(refresh);
			// Builds the first preview for the stored selection before any spinner event has
			// fired.
			refreshPreview();
		}
		private LauncherAppearance selection() {
			// Turns spinner positions back into constants by ordinal. This assumes each spinner
			// has a selection inside the enum's range.
			return new LauncherAppearance(Palette.values()[palette.getSelectedItemPosition()],
					Accent.values()[accent.getSelectedItemPosition()]);
		}
		private void refreshPreview() {
			// The preview is drawn with a Skin built from the unsaved selection, while the layout
			// sizes still come from the launcher's own skin.
			Skin previewSkin = skin.preview(selection());
			LinearLayout sample = new LinearLayout(skin.activity);
			sample.setOrientation(LinearLayout.VERTICAL);
			sample.setPadding(skin.dp(14f), skin.dp(14f), skin.dp(14f), skin.dp(14f));
			sample.setBackgroundColor(previewSkin.BG);
			sample.addView(previewSkin.heading(skin.activity.getString(R.string.app_name), 22f));
			ViewGroup card = previewSkin.panel(previewSkin.accent);
			card.addView(previewSkin.label("Ready to play", previewSkin.accent));
			card.addView(previewSkin.text("Your launcher, your colors.", 13f, 0xFFE6EAED), previewSkin.below(4f));
			sample.addView(card, previewSkin.below(10f));
			// The Play button has an empty action and is neither clickable nor focusable, so the
			// sample cannot be used as a real control.
			View primary = previewSkin.primary("Play", () -> {});
			primary.setClickable(false);
			primary.setFocusable(false);
			sample.addView(primary, previewSkin.below(10f));
			// Clears the old sample first, so each refresh shows only one sample.
			preview.removeAllViews();
			preview.addView(sample);
		}
		/**
		 * Only adds the two ids to the caller's editor. Committing or applying the change is left
		 * to the caller.
		 */
		public void save(SharedPreferences.Editor editor) {
			LauncherAppearance selected = selection();
			editor.putString(PALETTE_KEY, selected.palette.id).putString(ACCENT_KEY, selected.accent.id);
		}
	}
}
