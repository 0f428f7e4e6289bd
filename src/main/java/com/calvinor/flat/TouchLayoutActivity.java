/*
 * Runs a touch-screen editor for a game's control layout. It reads the layout config, custom
 * buttons and preview artwork on one background worker, then builds a preview canvas and an
 * inspector panel on the UI thread. Every edit changes the TouchLayout model and ends in edited(),
 * which marks the session changed and re-syncs the inspector and preview through select(). Import
 * and export go through the system document picker, with file I/O on the same worker; while they
 * run, the busy flag blocks editing. Save writes under a storage lock and closes, and
 * onSaveInstanceState keeps the draft so load() can rebuild it after recreation.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Edits the player's touch control layout and custom buttons; export writes only to a picked document. */
public final class TouchLayoutActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult ignores results carrying
	 * any other code.
	 */
	private static final int IMPORT = 1;
	private static final int EXPORT = 2;
	/**
	 * Sprite texture names that loadArtwork stores in icons under these exact keys; drawStick and
	 * artwork() look them up by the same names.
	 */
	private static final String JOYSTICK_BASE = "vgui/touch/joystick_base";
	private static final String JOYSTICK_KNOB = "vgui/touch/joystick_knob";
	private static final String MORE_CLOSE = "vgui/touch/sb_xg";

	private Skin skin;
	/**
	 * One thread, so load, import and export run one at a time in submission order; onDestroy
	 * shuts it down.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Preview bitmaps keyed by custom button name, by texture name, or by one of the shared sprite
	 * names above.
	 */
	private final Map<String, Bitmap> icons = new HashMap<>();
	/**
	 * Cache from a source bitmap to its gray copy; import clears it because the bitmaps it is
	 * keyed by are replaced.
	 */
	private final Map<Bitmap, Bitmap> neutralIcons = new HashMap<>();
	/**
	 * Button name to the texture name made by CustomButtons.textureName; handed to mergeCustom and
	 * to layout.reset.
	 */
	private final Map<String, String> customTextures = new HashMap<>();

	private TouchLayout layout;
	private TouchLayout.Button selected;
	private File file;
	private File user;
	private String profileFile;
	/**
	 * Set by edited() and by import, cleared by a successful save; decides whether cancel asks
	 * before discarding.
	 */
	private boolean changed;
	/**
	 * True while an import or export is in progress; touches, reset, save, cancel and every
	 * inspector listener that checks it do nothing then.
	 */
	private boolean busy;
	/**
	 * Whether the "_move" button is drawn as a joystick in the preview; also passed to
	 * placeSprintForJoystick.
	 */
	private boolean joystick;
	private CheckBox snap;
	private CheckBox visible;
	private CheckBox moreEntry;
	/**
	 * Whether the ⋯ menu should be open; the preview shows it open only if the layout also has a ⋯
	 * anchor.
	 */
	private boolean moreOpen;
	/**
	 * Position and size sliders in the order x, y, width, height, each holding a screen fraction
	 * times 1000.
	 */
	private SeekBar[] fields;
	private TextView[] labels;
	private Spinner picker;

	private Button reset;
	private Button importButton;
	private Button exportButton;
	private List<CustomButtons.Entry> custom;
	/**
	 * Layout text as read from disk (or kept in the bundle); passed to TouchLayoutTransfer.save
	 * together with the new text.
	 */
	private String original;
	private String originalCustom;
	/**
	 * Bundled default layout text, used when the file on disk is blank, by Reset, and to preload
	 * artwork.
	 */
	private String defaults;
	private ControlColorPicker colorPicker;

	/**
	 * Long side over short side of the real display, so at least 1; a 2400x1080 screen gives about
	 * 2.222.
	 */
	private float screenAspect;
	/**
	 * Raised while select() writes values into widgets, so listeners can tell those programmatic
	 * changes from user edits.
	 */
	private boolean updating;
	private boolean showHidden;
	private boolean showZones;

	/**
	 * Builds the header and an empty body right away, then loads on the worker; buildEditor runs
	 * only if the activity is still alive when the load finishes.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Restore a pending export across recreation.
		pendingExport = saved == null ? null : saved.getString("pendingExport");
		// Allocated here so select() can test fields[0] for null before the inspector has been
		// built.
		fields = new SeekBar[4];
		labels = new TextView[4];
		skin = Skin.of(this, getIntent().getStringExtra("franchise"));
		SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
		// An intent extra takes precedence; otherwise the stick shows only when "touch" (default
		// true) and "touch_show_joystick" (default false) are both set.
		joystick = getIntent().getBooleanExtra("touch_show_joystick",
				preferences.getBoolean("touch", true) && preferences.getBoolean("touch_show_joystick", false));
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		// The max(1, …) keeps a zero-sized display from dividing by zero.
		screenAspect = (float) Math.max(size.x, size.y) / Math.max(1, Math.min(size.x, size.y));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(skin.BG);
		Skin.fitSystemBars(root);
		setContentView(root);

		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(skin.dp(12), skin.dp(4), skin.dp(12), skin.dp(4));
		header.addView(skin.secondary("Cancel", this::cancel));
		TextView title = skin.heading("Control layout", 20);
		title.setPadding(skin.dp(14), 0, 0, 0);
		header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		header.addView(reset = skin.secondary("Reset", this::reset));
		save = skin.primary("Save", this::save);
		// Enabled again at the end of buildEditor, once a layout exists to save.
		save.setEnabled(false);
		LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		saveLayout.leftMargin = skin.dp(8);
		header.addView(save, saveLayout);
		root.addView(header);
		help = skin.text("Loading controls…", 12, 0xff8d99a3);
		help.setPadding(skin.dp(14), 0, skin.dp(14), skin.dp(4));
		root.addView(help);
		body = new LinearLayout(this);
		root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		// Disk and asset reads stay off the UI thread; each result is posted back and dropped if
		// the activity is finishing or destroyed.
		worker.execute(() -> {
			try {
				load(saved);
				runOnUiThread(() -> {
					if (!isFinishing() && !isDestroyed()) buildEditor(saved == null ? null : saved.getString("selected"));
				});
			} catch (IOException | RuntimeException failure) {
				runOnUiThread(() -> {
					if (!isFinishing() && !isDestroyed()) {
						// On failure the editor is never built, so the preview stays null, Save
						// stays disabled, and only Cancel remains useful.
						help.setText("Could not open the layout: " + failure.getMessage());
						help.setTextColor(0xffe8604f);
					}
				});
			}
		});
	}

	/**
	 * Runs on the worker. The draft is taken from the bundle first, otherwise from the file on
	 * disk, and from the defaults when that file is blank; for example, a first start with an
	 * empty touch.cfg parses the defaults. Every read from the user directory happens while the
	 * storage lease is held.
	 */
	private void load(Bundle saved) throws IOException {
		// A bundle saved before the editor was built holds none of its state, so everything is
		// read from disk as on a first start.
		if (saved != null && !saved.containsKey("draft")) saved = null;
		GameContentProfile profile = GameContentProfile.forId(getIntent().getStringExtra("profile"));
		// An unknown or missing profile id falls back to the default profile.
		if (profile == null) profile = GameContentProfile.DEFAULT;
		String launch = getIntent().getStringExtra("mod");
		try (Storage.Lease ignored = Storage.lock(this)) {
			// A "mod" extra switches to that mod's own user directory under the storage root.
			user = launch == null ? Storage.user(this, profile)
					: GameMod.read(new File(launch)).userDirectory(Storage.root(this), profile);
			// Recover the user directory before reading from it.
			Storage.recoverUser(user);
			String cfg = text(new File(user, "cfg/config.cfg"));
			// On a first start the profile file name comes from config.cfg; after recreation it
			// comes from the bundle, with "touch.cfg" as the fallback.
			profileFile = saved == null ? TouchLayout.profileFile(cfg) : saved.getString("profileFile", "touch.cfg");
			file = Storage.child(user, "cfg/" + profileFile);
			original = saved == null ? text(file) : saved.getString("original", "");
			defaults = RuntimeAssets.assetText(this, "touch_default.cfg");
			String draft = saved == null ? null : saved.getString("draft");
			if (draft == null) draft = original.trim().isEmpty() ? defaults : original;
			layout = TouchLayout.parse(draft, screenAspect);
			changed = saved != null && saved.getBoolean("changed");
			String disk = text(CustomButtons.file(this));
			originalCustom = saved == null ? disk : saved.getString("originalCustom", disk);
			String customDraft = saved == null ? null : saved.getString("customDraft");
			// A saved JSON draft of the custom buttons takes precedence over the custom buttons
			// file on disk.
			custom = customDraft == null ? CustomButtons.load(CustomButtons.file(this)) : CustomButtons.fromJson(customDraft);
			customChanged = saved != null && saved.getBoolean("customChanged");
			showHidden = saved != null && saved.getBoolean("showHidden");
			showZones = saved != null && saved.getBoolean("showZones");
			moreOpen = saved != null && saved.getBoolean("moreOpen");
		}
		// Artwork is decoded after the lease is released; it reads only assets and the already
		// resolved user directory.
		loadArtwork(layout, custom, icons, customTextures);
		// Runs after mergeCustom inside loadArtwork, so it sees the full button list.
		layout.placeSprintForJoystick(joystick);
	}

	/** Loads preview bitmaps and custom button textures for the given layout into the given maps. */
	private void loadArtwork(TouchLayout layout, List<CustomButtons.Entry> customButtons,
	                        Map<String, Bitmap> artwork, Map<String, String> textures) throws IOException {
		// For each custom entry it draws a preview bitmap, encodes a 256x256 RGBA VTF, and records
		// the resulting texture name under the button name. mergeCustom runs only after that, so
		// the texture map is complete when the buttons are merged.
		CustomButtonIcons customIcons = new CustomButtonIcons(this);
		for (CustomButtons.Entry entry : customButtons) {
			artwork.put(entry.buttonName(), customIcons.bitmap(entry.shape, entry.label));
			byte[] vtf = VtfWriter.rgba8888(256, 256, customIcons.rgba(entry));
			textures.put(entry.buttonName(), CustomButtons.textureName(entry, vtf));
		}
		layout.mergeCustom(customButtons, textures);
		// Thrown after the merge, so a layout made up only of custom buttons still counts; the
		// caller shows this message.
		if (layout.buttons.isEmpty()) throw new IOException("This layout has no usable controls.");
		// Also load artwork for the default layout's buttons.
		List<TouchLayout.Button> artworkButtons = new ArrayList<>(layout.buttons);
		// Reset reuses these maps without loading artwork again, so the default layout's buttons
		// get theirs here in advance.
		artworkButtons.addAll(TouchLayout.parse(defaults, layout.screenAspect).buttons);
		for (TouchLayout.Button button : artworkButtons) {
			// Zones get no art, and a name or texture already present is skipped, so each texture
			// is decoded once.
			if (button.zone() || artwork.containsKey(button.name) || artwork.containsKey(button.texture)) continue;
			try {
				artwork.put(button.texture, texture(button.texture));
			} catch (IOException | RuntimeException ignored) {
				// Buttons without artwork are drawn as plain rectangles.
			}
		}
		// Shared sprites for the joystick and the open ⋯ menu.
		for (String shared : new String[]{JOYSTICK_BASE, JOYSTICK_KNOB, MORE_CLOSE}) {
			try {
				artwork.put(shared, texture(shared));
			} catch (IOException | RuntimeException ignored) {
				// Missing sprites fall back to drawn shapes.
			}
		}
	}

	/** Stock textures come from the bundled previews, others from the user's materials folder. */
	private Bitmap texture(String texture) throws IOException {
		// A "vgui/touch/" texture maps to a bundled asset: "vgui/touch/joystick_base" reads
		// "touch_preview/joystick_base.vtf". Any other texture is read from
		// materials/<texture>.vtf in the user directory.
		try (InputStream vtf = texture.startsWith("vgui/touch/")
				? getAssets().open("touch_preview/" + texture.substring("vgui/touch/".length()) + ".vtf")
				: Files.newInputStream(Storage.child(user, "materials/" + texture + ".vtf").toPath())) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Passes a 16 MiB limit (16,777,216 bytes) to Storage.copy for the file being read.
			Storage.copy(vtf, buffer, 16 * 1024 * 1024);
			VtfPreview preview = VtfPreview.decode(buffer.toByteArray());
			return Bitmap.createBitmap(preview.pixels, preview.width, preview.height, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * A missing file, or a path that is not a regular file, reads as "", so callers treat absence
	 * like an empty file.
	 */
	private static String text(File file) throws IOException {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
	}

	/**
	 * Runs on the UI thread after load, and again after an import once the body has been cleared.
	 * The preview takes the remaining width and the inspector a fixed 212dp scrolling column, with
	 * the picker inserted at its top. It finishes by selecting the named button, or the first
	 * visible one, and reapplying the busy state.
	 */
	private void buildEditor(String selectedName) {
		help.setText("Drag a control to move it, or onto ⋯ to put it in the ⋯ menu. Drag its corner to resize. Changes apply the next time the game starts.");
		preview = new Preview();
		body.addView(preview, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

		ScrollView panelScroller = Skin.scroller(this);
		inspector = new LinearLayout(this);
		inspector.setOrientation(LinearLayout.VERTICAL);
		inspector.setPadding(skin.dp(10), skin.dp(8), skin.dp(12), skin.dp(12));
		inspector.setBackgroundColor(skin.SURFACE);
		panelScroller.addView(inspector);
		body.addView(panelScroller, new LinearLayout.LayoutParams(skin.dp(212), MATCH_PARENT));
		rebuildPicker();

		LinearLayout transfer = new LinearLayout(this);
		importButton = skin.secondary("Import", this::importControls);
		exportButton = skin.secondary("Export", this::exportControls);
		transfer.addView(importButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		LinearLayout.LayoutParams exportLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
		exportLayout.leftMargin = skin.dp(6);
		transfer.addView(exportButton, exportLayout);

		colorPicker = new ControlColorPicker(skin, color -> {
			// The updating guard stops select() from turning its own setColor call into an edit.
			// The call is skipped only when the color is unchanged and COLORIZE is already set,
			// so picking the same color still goes through while that bit is clear.
			if (updating || busy || selected == null || selected.color() == color && (selected.flags & TouchLayout.COLORIZE) != 0) return;
			selected.color(color);
			edited();
		});
		inspector.addView(colorPicker, skin.below(10));
		inspector.addView(skin.secondary("Apply color to all buttons", () -> {
			if (selected == null || busy) return;
			int color = selected.color();
			// Swipe zones keep their color, except the move zone.
			for (TouchLayout.Button button : layout.buttons) if (!button.zone() || button.command.equals("_move")) button.color(color);
			edited();
		}), skin.below(4));
		inspector.addView(transfer, skin.below(8));

		int i = 0;
		String[] names = {"Horizontal position", "Vertical position", "Width", "Height"};
		// Each slider maps 0..1000 onto a 0..1 screen fraction; progress 250 means 25% of the
		// screen width or height.
		while (i < fields.length) {
			labels[i] = skin.text("", 12, 0xff8d99a3);
			inspector.addView(labels[i], skin.below(6));
			SeekBar bar = new SeekBar(this);
			GradientDrawable thumb = new GradientDrawable();
			thumb.setColor(skin.accent);
			thumb.setSize(skin.dp(8), skin.dp(20));
			bar.setThumb(thumb);
			bar.setMax(1000);
			bar.setContentDescription(names[i]);
			// A per-iteration copy, because the listener needs a variable that does not change.
			int field = i;
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar ignored, int progress, boolean user) {
					// The !user check drops progress changes made by setProgress in select(), so
					// only a finger on the bar counts as an edit.
					if (updating || !user || selected == null) return;
					float x = selected.x1, y = selected.y1, w = selected.width(), h = selected.height();
					float value = progress / 1000f;
					// Only the moved field takes the new value; the other three keep the button's
					// current ones. edited() then reads the rect back into all sliders.
					layout.rect(selected, field == 0 ? value : x, field == 1 ? value : y,
							field == 2 ? value : w, field == 3 ? value : h);
					edited();
				}
				@Override public void onStartTrackingTouch(SeekBar ignored) {}
				@Override public void onStopTrackingTouch(SeekBar ignored) {}
			});
			fields[i++] = bar;
			inspector.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, skin.dp(32)));
		}

		visible = skin.check("Show button");
		visible.setOnCheckedChangeListener((ignored, checked) -> {
			if (updating || selected == null) return;
			// The HIDE flag marks a button hidden, so checking "Show button" clears it.
			selected.flags = checked ? selected.flags & ~TouchLayout.HIDE : selected.flags | TouchLayout.HIDE;
			edited();
		});
		inspector.addView(visible, skin.below(6));
		moreEntry = skin.check("In the ⋯ menu");
		moreEntry.setOnCheckedChangeListener((ignored, checked) -> {
			// When setInMore reports no change, nothing is redrawn and the session is not marked
			// as changed.
			if (updating || selected == null || !layout.setInMore(selected, checked)) return;
			// Open or close the menu so the selected button stays visible.
			revealSelected();
			// Picker labels carry a "(⋯ menu)" suffix, so a change in membership needs a new
			// picker.
			rebuildPicker();
			edited();
		});
		inspector.addView(moreEntry);
		inspector.addView(skin.text("Tap ⋯ to open or close its menu. Drop a button on ⋯ to add it, or drag one out of the open menu to take it out. The menu lines its buttons up beside ⋯. The game's layout editor works the same way.", 11, 0xff8d99a3), skin.below(2));
		snap = skin.check("Snap to grid");
		snap.setChecked(layout.snap);
		snap.setOnCheckedChangeListener((ignored, checked) -> {
			layout.snap = checked;
			// Turning snap on re-applies every rect so existing positions snap at once; turning it
			// off leaves them where they are.
			if (checked) for (TouchLayout.Button button : layout.buttons) layout.rect(button, button.x1, button.y1, button.width(), button.height());
			edited();
		});
		inspector.addView(snap);
		CompoundButton zones = skin.check("Show move / look zones");
		zones.setChecked(showZones);
		zones.setOnCheckedChangeListener((ignored, checked) -> {
			// Display-only toggles: they redraw without calling edited(), so they never mark the
			// layout changed, though the bundle keeps them.
			showZones = checked;
			preview.invalidate();
		});
		inspector.addView(zones);
		CompoundButton hidden = skin.check("Show hidden buttons");
		hidden.setChecked(showHidden);
		hidden.setOnCheckedChangeListener((ignored, checked) -> {
			showHidden = checked;
			preview.invalidate();
		});
		inspector.addView(hidden);
		inspector.addView(skin.text("Controls stay visible here while editing, even at low opacity.", 11, 0xff8d99a3), skin.below(8));

		save.setEnabled(true);
		// Falls back to firstButton() when no name was saved or that button no longer exists.
		select(layout.find(selectedName) != null ? layout.find(selectedName) : firstButton());
		// Reapplies the current busy state to the newly built views.
		setBusy(busy);
	}

	/** Recreates the control selector from the current buttons. */
	private void rebuildPicker() {
		// The new picker goes in at index 0 and lists the buttons in layout.buttons order, so a
		// spinner position doubles as a button index in onItemSelected.
		if (picker != null) inspector.removeView(picker);
		List<String> choices = new ArrayList<>();
		for (TouchLayout.Button button : layout.buttons) {
			// Custom buttons are found by matching buttonName() against the layout button's name.
			CustomButtons.Entry custom = this.custom.stream().filter(candidate -> candidate.buttonName().equals(button.name)).findFirst().orElse(null);
			String label = custom == null ? button.label() : "Custom: " + custom.label;
			choices.add(button.inMore() ? label + " (⋯ menu)" : label);
		}
		picker = skin.spinner(choices);
		picker.setContentDescription("Select a control");
		picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
				// Ignores selection events that arrive while select() is writing values into the
				// widgets.
				if (updating) return;
				TouchLayout.Button next = layout.buttons.get(position);
				// Choosing the ⋯ button itself from the list opens its menu.
				if (next != selected && next.moreButton()) moreOpen = true;
				select(next);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		inspector.addView(picker, 0);
	}

	private TouchLayout.Button firstButton() {
		// Prefers the first button that is not a zone, hidden, or in the menu; get(0) relies on
		// the layout having a button, which loadArtwork checks.
		return layout.buttons.stream().filter(button -> !button.zone() && !button.hidden() && !button.inMore())
				.findFirst().orElse(layout.buttons.get(0));
	}

	/**
	 * The one place that copies a button's state into the inspector; edited() calls it with the
	 * current button after every change.
	 */
	private void select(TouchLayout.Button button) {
		boolean sameSelection = selected == button;
		selected = button;
		// A newly selected button must be visible in the preview.
		if (!sameSelection) revealSelected();
		// The inspector is not built yet.
		if (fields[0] == null) return;
		// Raised before any widget is written, so none of the listeners below treats these writes
		// as edits.
		updating = true;
		picker.setSelection(layout.buttons.indexOf(button));
		float[] values = {button.x1, button.y1, button.width(), button.height()};
		String[] names = {"X", "Y", "Width", "Height"};
		for (int i = 0; i < fields.length; i++) {
			// For example, x1 = 0.1234 gives progress 123 and the label "X: 12.3%".
			fields[i].setProgress(Math.round(values[i] * 1000));
			labels[i].setText(String.format(Locale.ROOT, "%s: %.1f%%", names[i], values[i] * 100));
		}
		visible.setChecked(!button.hidden());
		moreEntry.setChecked(button.inMore());
		boolean plainMove = button.command.equals("_move") && (button.flags & TouchLayout.COLORIZE) == 0;
		// A "_move" button without COLORIZE shows 0xffaaff00, the color its knob is drawn with.
		colorPicker.setColor(plainMove ? 0xffaaff00 : button.color());
		updating = false;
		// Runs after updating is cleared, so the enabled states match the freshly shown button.
		applyEnabled();
		preview.invalidate();
	}

	/** Opens or closes the ⋯ menu so the selected button can be seen. */
	private void revealSelected() {
		// A button in the menu opens the menu. A button outside it closes an open menu only when
		// the menu's current arrangement covers that button.
		if (selected == null) return;
		if (selected.inMore()) moreOpen = true;
		else if (moreOpen && layout.coveredByMore(selected, layout.arrangeMore())) moreOpen = false;
	}

	private void applyEnabled() {
		// Skipped while busy, so the blanket disable from setBusy stays in force; moreEntry is
		// null until the inspector exists.
		if (selected == null || moreEntry == null || busy) return;
		// Buttons in the ⋯ menu are placed by the menu, so their position fields are disabled.
		for (SeekBar field : fields) field.setEnabled(!selected.inMore());
		// The "In the ⋯ menu" box is enabled only for buttons that canBeInMore allows.
		moreEntry.setEnabled(selected.canBeInMore());
	}

	private void edited() {
		// Every edit path ends here; calling select with the same button skips revealSelected but
		// refreshes the widgets and redraws the preview.
		changed = true;
		select(selected);
	}

	private void reset() {
		// A null preview means the editor was never built, so there is nothing to reset.
		if (preview == null || busy) return;
		new AlertDialog.Builder(this).setTitle("Reset control layout?")
				.setMessage("Restore the standard button positions, sizes and colors. Your custom buttons stay. Tap Save to apply.")
				.setPositiveButton("Reset", (confirm, choice) -> {
					try {
						// The current custom buttons and their textures go along, so the reset
						// layout keeps them.
						layout.reset(TouchLayout.parse(defaults, screenAspect), custom, customTextures);
						layout.placeSprintForJoystick(joystick);
						rebuildPicker();
						// The menu is closed and the first button selected, so the selection is
						// visible in the restored layout.
						moreOpen = false;
						selected = firstButton();
						edited();
					} catch (IOException failure) {
						error(failure.getMessage());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void save() {
		// Writes on the UI thread while holding the storage lease. Custom buttons are passed as
		// null unless they changed, and the activity closes only after the write succeeds.
		if (layout == null || busy) return;
		try (Storage.Lease ignored = Storage.lock(this)) {
			TouchLayoutTransfer.save(file, original, layout.cfg(profileFile), CustomButtons.file(this),
				originalCustom, customChanged ? custom : null);
			changed = false;
			Toast.makeText(this, "Control layout saved", Toast.LENGTH_SHORT).show();
			finish();
		} catch (IOException failure) {
			error(failure.getMessage());
		}
	}

	/**
	 * Set when an import brings its own custom buttons and kept across recreation; Reset leaves it
	 * unchanged.
	 */
	private boolean customChanged;

	private void importControls() {
		if (layout == null || busy) return;
		// Imported controls only become permanent on Save.
		openPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
				.addCategory(Intent.CATEGORY_OPENABLE), IMPORT);
	}

	private void exportControls() {
		if (layout == null || busy) return;
		try {
			// The JSON is built before the picker opens, so it reflects the layout as it was at
			// the tap; the bundle keeps it if the activity is recreated.
			pendingExport = TouchLayoutTransfer.export(layout, custom);
			openPicker(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
					.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "gmod-controls.json"), EXPORT);
		} catch (IOException failure) {
			error(failure.getMessage());
		}
	}

	/**
	 * Export text waiting for a destination document; null when no export is pending.
	 */
	private String pendingExport;

	private void openPicker(Intent intent, int request) {
		try {
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException | SecurityException failure) {
			// With no picker available the pending export is dropped, because no result will
			// arrive for it.
			pendingExport = null;
			error("Could not open the file picker. " + failure.getMessage());
		}
	}

	@Override public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != IMPORT && request != EXPORT) return;
		if (result != RESULT_OK || data == null || data.getData() == null) {
			// No file was picked, so drop the pending export.
			if (request == EXPORT) pendingExport = null;
			return;
		}
		Uri uri = data.getData();
		// The text is captured before the field is cleared, so the worker still receives it.
		String text = pendingExport;
		if (request == EXPORT) pendingExport = null;
		// The current help text is kept so it can be put back when the operation ends or fails.
		String previous = help.getText().toString();
		setBusy(true);
		help.setText(request == IMPORT ? "Importing controls…" : "Exporting controls…");
		worker.execute(() -> {
			try {
				if (request == EXPORT) {
					// When no export text is pending, this fails with a message asking to try
					// again.
					if (text == null) throw new IOException("The export was interrupted. Tap Export to try again.");
					// Mode "wt" opens the document for writing and truncates it first, so a longer
					// old file leaves no trailing bytes.
					try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
						if (output == null) throw new IOException("Could not write the selected file.");
						output.write(text.getBytes(UTF_8));
					}
					runOnUiThread(() -> {
						if (!isFinishing() && !isDestroyed()) {
							setBusy(false);
							help.setText(previous);
							Toast.makeText(this, "Controls exported", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				TouchLayoutTransfer.Imported imported;
				try (InputStream input = getContentResolver().openInputStream(uri)) {
					imported = TouchLayoutTransfer.read(input, screenAspect);
				}
				// Files without custom buttons keep the current ones.
				List<CustomButtons.Entry> nextCustom = imported.custom == null ? custom : imported.custom;
				// Load artwork on the worker; it is installed only once the import is accepted.
				Map<String, Bitmap> nextIcons = new HashMap<>();
				Map<String, String> nextTextures = new HashMap<>();
				loadArtwork(imported.layout, nextCustom, nextIcons, nextTextures);
				runOnUiThread(() -> {
					if (isFinishing() || isDestroyed()) return;
					// Swaps in the imported state on the UI thread. neutralIcons is cleared
					// because it is keyed by the bitmaps being replaced.
					Runnable install = () -> {
						layout = imported.layout;
						custom = nextCustom;
						// The |= keeps a custom-button change from an earlier import even when
						// this file brings none.
						customChanged |= imported.custom != null;
						icons.clear();
						icons.putAll(nextIcons);
						neutralIcons.clear();
						customTextures.clear();
						customTextures.putAll(nextTextures);
						changed = true;
						moreOpen = false;
						// Rebuild the editor for the imported layout.
						body.removeAllViews();
						// Cleared so rebuildPicker does not try to remove a picker from the new,
						// empty inspector.
						picker = null;
						buildEditor(null);
						setBusy(false);
						help.setText(imported.custom == null
							? "Layout imported. Tap Save to apply. Your custom buttons are kept."
							: "Controls imported. Tap Save to apply the layout and replace your custom buttons.");
						Toast.makeText(this, "Controls imported — tap Save to apply", Toast.LENGTH_SHORT).show();
					};
					List<CustomButtons.Entry> commands = imported.commandButtons();
					// Files without console-command buttons install without asking.
					if (commands.isEmpty()) {
						install.run();
						return;
					}
					StringBuilder warning = new StringBuilder("These buttons run console commands when you tap them. Import only if you trust where the file came from.\n");
					// Each line lists a button's label and the exact command it would run.
					for (CustomButtons.Entry entry : commands) warning.append("\n").append(entry.label).append(":  ")
						.append(entry.consoleCommand);
					new AlertDialog.Builder(this).setTitle("Import command buttons?")
						.setMessage(warning).setPositiveButton("Import", (confirmed, choice) -> install.run())
						.setNegativeButton("Cancel", null).setOnDismissListener(ignored -> {
						// Runs after either choice; the layout differs from the imported one only
						// when the import was cancelled, and only then is busy cleared here, since
						// install clears it itself.
						if (layout != imported.layout) {
							setBusy(false);
							help.setText(previous);
						}
					}).show();
				});
			} catch (IOException | RuntimeException failure) {
				runOnUiThread(() -> {
					if (!isFinishing() && !isDestroyed()) {
						setBusy(false);
						help.setText(previous);
						// Covers failures both in writing an export and in reading or decoding an
						// import.
						error("Could not " + (request == IMPORT ? "import" : "export") + " controls: " + failure.getMessage());
					}
				});
			}
		});
	}

	private void setBusy(boolean next) {
		busy = next;
		// Controls stay disabled while a file is imported or exported.
		enable(body, !next);
		applyEnabled();
		// Save and Reset sit in the header outside the body, so they are handled here separately.
		save.setEnabled(!busy && layout != null);
		reset.setEnabled(!busy && layout != null);
	}

	/**
	 * Walks the view tree depth-first, giving every descendant the same enabled state.
	 */
	private static void enable(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), enabled);
		}
	}

	private void error(String message) {
		new AlertDialog.Builder(this).setTitle("Control layout").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	private void cancel() {
		// Cancel does nothing while a file operation runs; with changes pending it asks before
		// discarding them.
		if (busy) return;
		if (!changed) finish();
		else new AlertDialog.Builder(this).setTitle("Discard layout changes?")
				.setPositiveButton("Discard", (confirm, choice) -> finish())
				.setNegativeButton("Keep editing", null).show();
	}

	/**
	 * Routes the back gesture through the same discard check as the Cancel button.
	 */
	@Override public void onBackPressed() { cancel(); }
	/** Preserve the edit session across an orientation recreation instead of losing the draft. */
	@Override public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Nothing is stored before the editor exists, so after recreation load finds no "draft"
		// and reads from disk again.
		if (preview == null) return;
		// The draft is stored as config text and parsed again by load.
		bundle.putString("draft", layout.cfg(profileFile));
		bundle.putString("original", original);
		bundle.putString("profileFile", profileFile);
		bundle.putBoolean("changed", changed);
		bundle.putString("originalCustom", originalCustom);
		bundle.putString("customDraft", CustomButtons.toJson(custom));
		bundle.putBoolean("customChanged", customChanged);
		bundle.putString("pendingExport", pendingExport);
		bundle.putBoolean("showHidden", showHidden);
		bundle.putBoolean("showZones", showZones);
		bundle.putBoolean("moreOpen", moreOpen);
		bundle.putString("selected", selected == null ? null : selected.name);
	}
	@Override public void onDestroy() {
		// Interrupts any running load, import or export and rejects further tasks.
		worker.shutdownNow();
		super.onDestroy();
	}

	private LinearLayout body;
	private Button save;
	private TextView help;
	private LinearLayout inspector;
	private Preview preview;

	/**
	 * Draws the layout scaled into a screen-shaped rectangle and turns touches into selection,
	 * moves, resizes and ⋯ menu drops. Coordinates are kept as screen fractions and converted
	 * through the screen rectangle set in each onDraw.
	 */
	public final class Preview extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final RectF screen = new RectF();
		/**
		 * Raw pixel position of the last ACTION_DOWN, used to measure the move against the touch
		 * slop.
		 */
		private float downX;
		private float downY;
		private boolean moved;
		private boolean resizing;
		/**
		 * Pointer id of the tracked gesture, or -1 when none is tracked.
		 */
		private int finger = -1;
		/**
		 * Offset from the button's top-left corner to the finger, in screen fractions, so a drag
		 * does not jump the button to the finger.
		 */
		private float dragX;
		private float dragY;
		/**
		 * Last finger position in screen fractions, used for the drop test and the ⋯ highlight.
		 */
		private float fingerX;
		private float fingerY;
		private List<TouchLayout.Button> menu = new ArrayList<>();
		private boolean menuOpen;
		/**
		 * The platform's touch slop in pixels; smaller movements count as a tap.
		 */
		private final int slop = ViewConfiguration.get(TouchLayoutActivity.this).getScaledTouchSlop();

		public Preview() {
			super(TouchLayoutActivity.this);
			setContentDescription("Game screen preview. Select a control to edit its color, position and size.");
		}

		/** The button being dragged, if any. */
		private TouchLayout.Button dragged() {
			// A button counts as dragged only once the finger has moved past the slop.
			return finger != -1 && moved ? selected : null;
		}

		/**
		 * Converts fractions to pixels; with the screen at left 20 and 1000px wide, x1 = 0.1 gives
		 * a left edge of 120.
		 */
		private RectF bounds(TouchLayout.Button button) {
			return new RectF(screen.left + button.x1 * screen.width(),
					screen.top + button.y1 * screen.height(),
					screen.left + button.x2 * screen.width(),
					screen.top + button.y2 * screen.height());
		}

		/** Recomputes the ⋯ menu's buttons and whether it is open. */
		private void arrangeMenu() {
			// Passes the dragged button, or null, to arrangeMore.
			menu = layout.arrangeMore(dragged());
			menuOpen = moreOpen && layout.moreAnchor() != null;
		}

		/** Whether a button is drawn and can be touched. */
		private boolean showing(TouchLayout.Button button) {
			// The selected button is always drawn and touchable, so it can never be lost from view
			// while being edited.
			if (button == selected) return true;
			// Menu buttons show only while the menu is open.
			if (button.inMore()) return menuOpen && menu.contains(button);
			// Buttons under the open menu are hidden.
			if (menuOpen && layout.coveredByMore(button, menu)) return false;
			// The joystick is always shown.
			if (stick(button)) return true;
			// Hidden buttons need showHidden and zones need showZones; a hidden zone needs both.
			return (!button.hidden() || showHidden) && (!button.zone() || showZones);
		}

		private boolean stick(TouchLayout.Button button) {
			// The stick is used only when the joystick is enabled and the "_move" button is not
			// hidden.
			return joystick && button.command.equals("_move") && !button.hidden();
		}

		private boolean stickOnly(TouchLayout.Button button) {
			// Draws the stick alone, without its zone rectangle, unless the button is selected or
			// zones are shown.
			return stick(button) && button != selected && !showZones;
		}

		private RectF stickBounds(RectF drawn) {
			// stickRest works in screen-relative pixels and returns center x, center y and radius;
			// the result is shifted back to view coordinates.
			float[] disk = TouchLayout.stickRest(drawn.left - screen.left, drawn.top - screen.top,
					drawn.right - screen.left, drawn.bottom - screen.top, screen.width(), screen.height());
			float cx = screen.left + disk[0], cy = screen.top + disk[1], r = disk[2];
			return new RectF(cx - r, cy - r, cx + r, cy + r);
		}

		private void drawStick(Canvas canvas, TouchLayout.Button button, RectF art) {
			RectF disk = stickBounds(art);
			// Half the knob's side is 0.362 of the disk radius; a 200px disk gives a radius of 100
			// and a 72.4px square knob.
			float knobWidth = disk.width() / 2f * 0.362f;
			// With COLORIZE set, the knob uses its gray copy tinted with the button color;
			// otherwise the plain art, with a lime oval as the fallback.
			boolean neutral = (button.flags & TouchLayout.COLORIZE) != 0;
			drawArt(canvas, icons.get(JOYSTICK_BASE), null, 0x8c000000, disk);
			Bitmap knob = icons.get(JOYSTICK_KNOB);
			drawArt(canvas, neutral ? neutral(knob) : knob, neutral ? button.color() : null,
				neutral ? (0xbf000000 | (button.color() & 0xffffff)) : 0xbfaaff00,
				new RectF(disk.centerX() - knobWidth, disk.centerY() - knobWidth,
					disk.centerX() + knobWidth, disk.centerY() + knobWidth));
		}

		/** Draws the bitmap, or an oval in the fallback color when it is missing. */
		private void drawArt(Canvas canvas, Bitmap icon, Integer tint, int fallback, RectF rect) {
			paint.setStyle(Paint.Style.FILL);
			if (icon != null) {
				paint.setColor(0xffffffff);
				// MULTIPLY tints the white-painted bitmap; the filter is cleared afterwards so
				// later draws are not tinted.
				if (tint != null) paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
				canvas.drawBitmap(icon, null, rect, paint);
				paint.setColorFilter(null);
			} else {
				paint.setColor(fallback);
				canvas.drawOval(rect, paint);
			}
		}

		private Bitmap artwork(TouchLayout.Button button) {
			// Custom buttons keep their art by name, others by texture. The open ⋯ button shows a close icon.
			Bitmap source = icons.containsKey(button.name) ? icons.get(button.name) : icons.get(button.texture);
			if (menuOpen && button.moreButton() && icons.get(MORE_CLOSE) != null) source = icons.get(MORE_CLOSE);
			// Buttons with COLORIZE set use the gray copy of their art.
			return source != null && (button.flags & TouchLayout.COLORIZE) != 0 ? neutral(source) : source;
		}

		/**
		 * The gray copy is cached per source bitmap. For example, 0x80FF4020 has red 0xFF as its
		 * strongest channel and becomes 0x80FFFFFF, keeping alpha 0x80.
		 */
		private Bitmap neutral(Bitmap source) {
			if (source == null) return null;
			Bitmap cached = neutralIcons.get(source);
			if (cached != null) return cached;
			// Replace each pixel's color with the gray of its brightest channel, keeping its alpha.
			int count = source.getWidth() * source.getHeight();
			int[] pixels = new int[count];
			source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
			for (int index = 0; index < pixels.length; index++) {
				int srcPixel = pixels[index];
				int strongest = Math.max(srcPixel >>> 16 & 255, Math.max(srcPixel >>> 8 & 255, srcPixel & 255));
				pixels[index] = (srcPixel & 0xff000000) | (strongest << 16) | (strongest << 8) | strongest;
			}
			cached = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			neutralIcons.put(source, cached);
			return cached;
		}

		/**
		 * Fits a rectangle of screenAspect into the view with a 12dp inset. With a 928x528 inset
		 * area and aspect 2.0, draw = min(928, 1056) = 928 and drawH = 464, centered in the view.
		 * A 10x10 grid and a center cross follow.
		 */
		@Override public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float inset = skin.dp(12);
			float width = Math.max(1, getWidth() - inset * 2);
			float height = Math.max(1, getHeight() - inset * 2);
			float draw = Math.min(width, height * screenAspect);
			float drawH = draw / screenAspect;
			screen.set((getWidth() - draw) / 2, (getHeight() - drawH) / 2,
				(getWidth() + draw) / 2, (getHeight() + drawH) / 2);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff18262e);
			canvas.drawRect(screen, paint);
			paint.setStrokeWidth(skin.dp(1));
			paint.setColor(0xff22323c);
			for (int i = 1; i < 10; i++) {
				float x = screen.left + screen.width() * i / 10;
				float y = screen.top + screen.height() * i / 10;
				canvas.drawLine(x, screen.top, x, screen.bottom, paint);
				canvas.drawLine(screen.left, y, screen.right, y, paint);
			}
			paint.setColor(0xff5b666f);
			float cx = screen.centerX(), cy = screen.centerY();
			canvas.drawLine(cx - skin.dp(6), cy, cx + skin.dp(6), cy, paint);
			canvas.drawLine(cx, cy - skin.dp(6), cx, cy + skin.dp(6), paint);

			canvas.save();
			// Clipping keeps buttons that hang past the edge from drawing outside the screen
			// rectangle.
			canvas.clipRect(screen);
			// Zones are drawn first, other buttons on top.
			arrangeMenu();
			for (int pass = 0; pass < 2; pass++) for (TouchLayout.Button button : layout.buttons) {
				boolean zone = button.zone();
				// Pass 0 takes only zones and pass 1 only buttons, so zones end up underneath.
				if ((pass == 0) != zone || !showing(button)) continue;
				RectF rect = bounds(button);
				Bitmap icon = artwork(button);
				paint.setStyle(Paint.Style.FILL);
				if (icon != null) {
					paint.setColorFilter(new PorterDuffColorFilter(button.color(), PorterDuff.Mode.MULTIPLY));
					// Hidden buttons shown for editing are drawn at 40% of their alpha: a = 200
					// gives 80.
					paint.setAlpha((int) (button.a * (button.hidden() ? 0.4f : 1f)));
					canvas.drawBitmap(icon, null, rect, paint);
					paint.setColorFilter(null);
					paint.setAlpha(255);
				} else if (stickOnly(button)) {
					drawStick(canvas, button, rect);
				} else {
					// Without artwork, zones are filled at alpha 32 and buttons at alpha 112, so
					// they stay translucent.
					paint.setColor(Color.argb(zone ? 32 : 112, button.r, button.g, button.b));
					canvas.drawRect(rect, paint);
					// Draw the stick over its zone.
					if (stick(button)) drawStick(canvas, button, rect);
					paint.setColor(button.color());
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(rect, paint);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextSize(skin.dp(zone ? 13 : 10));
					paint.setTypeface(Typeface.DEFAULT_BOLD);
					paint.setTextAlign(Paint.Align.CENTER);
					// Shifting by half of ascent plus descent centers the text vertically on the
					// rectangle.
					canvas.drawText(button.label(), rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
				}
				if (button == selected){
					paint.setColor(skin.accent);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(skin.dp(2));
					canvas.drawRect(rect, paint);
					paint.setStyle(Paint.Style.FILL);
					// A 12dp square handle centered on the bottom-right corner, within the 14dp
					// grab range that onTouchEvent tests.
					canvas.drawRect(rect.right - skin.dp(6), rect.bottom - skin.dp(6),
						rect.right + skin.dp(6), rect.bottom + skin.dp(6), paint);
					paint.setStrokeWidth(skin.dp(1));
				}
			}
			// Outlines the area the open menu occupies.
			float[] moreMap = menuOpen ? layout.moreArea(menu) : null;
			if (moreMap != null) {
				paint.setColor(skin.accent);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(skin.dp(1));
				canvas.drawRect(screen.left + moreMap[0] * screen.width(), screen.top + moreMap[1] * screen.height(),
						screen.left + moreMap[2] * screen.width(), screen.top + moreMap[3] * screen.height(), paint);
				paint.setStyle(Paint.Style.FILL);
			}
			TouchLayout.Button more = layout.moreAnchor();
			// Highlights the ⋯ button while a moved, non-resizing button is held over it, showing
			// that a drop there would add it to the menu.
			if (dragged() != null && !resizing && layout.overMore(selected, fingerX, fingerY)) {
				paint.setColor((skin.accent & 0x00ffffff) | 0x8c000000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds(more), paint);
			}
			canvas.restore();

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(skin.EDGE);
			canvas.drawRect(screen, paint);
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			// Ignores all touches while busy; the down event returns false, so no gesture is
			// tracked.
			if (busy) return false;
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				finger = event.getPointerId(0);
				float x = event.getX(), y = event.getY();
				moved = false;
				resizing = false;
				downX = x; downY = y;
				arrangeMenu();
				// Dragging the selected button's corner resizes it.
				if (selected != null && !selected.inMore()) {
					RectF current = bounds(selected);
					// A press within 14dp of the selected button's bottom-right corner resizes it;
					// buttons in the menu cannot be resized.
					resizing = Math.abs(x - current.right) < skin.dp(14) && Math.abs(y - current.bottom) < skin.dp(14);
				}
				TouchLayout.Button grab = resizing ? selected : null;
				// Buttons are hit before zones.
				for (int layer = 0; grab == null && layer < 2; layer++) {
					for (int i = layout.buttons.size() - 1; i >= 0; i--) {
						TouchLayout.Button candidate = layout.buttons.get(i);
						if ((layer == 1) != candidate.zone() || !showing(candidate)) continue;
						// A stick drawn alone is hit through its disk, not through its zone
						// rectangle.
						RectF area = stickOnly(candidate) ? stickBounds(bounds(candidate)) : bounds(candidate);
						if (area.contains(x, y)) { grab = candidate; break; }
					}
				}
				if (grab == null){
					// No hit means the gesture is not tracked, and returning false lets the view
					// drop the rest of it.
					finger = -1;
					return false;
				}
				select(grab);
				dragX = (x - screen.left) / screen.width() - selected.x1;
				dragY = (y - screen.top) / screen.height() - selected.y1;
				return true;
			}
			// -1 when the tracked pointer is not in this event, in which case the move branch is
			// skipped.
			int index = event.findPointerIndex(finger);
			if (action == MotionEvent.ACTION_MOVE && index >= 0 && selected != null) {
				// The |= keeps moved true once the slop is passed, even if the finger drifts back.
				moved |= Math.hypot(event.getX(index) - downX, event.getY(index) - downY) > slop;
				if (!moved) return true;
				float x = (event.getX(index) - screen.left) / screen.width();
				float y = (event.getY(index) - screen.top) / screen.height();
				fingerX = x;
				fingerY = y;
				// Resizing keeps the top-left fixed, so width = fingerX - x1; moving keeps the
				// size and applies the grab offset.
				if (resizing) layout.rect(selected, selected.x1, selected.y1, x - selected.x1, y - selected.y1);
				else layout.rect(selected, x - dragX, y - dragY, selected.width(), selected.height());
				edited();
				return true;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Only a drag that was not a resize and ended with UP counts as a drop; CANCEL
				// neither drops nor taps.
				boolean drop = moved && !resizing && action == MotionEvent.ACTION_UP;
				boolean tap = !moved && action == MotionEvent.ACTION_UP;
				finger = -1;
				moved = false;
				// A tap on the ⋯ button toggles its menu.
				if (selected != null && tap && selected.moreButton()) moreOpen = !moreOpen;
				if (selected != null && drop) drop();
				invalidate();
				// Reports a click for accessibility only when the finger was lifted.
				if (action == MotionEvent.ACTION_UP) performClick();
				return true;
			}
			// Keeps claiming the gesture while a pointer is tracked.
			return finger != -1;
		}

		/** Moves the dropped button into or out of the ⋯ menu. */
		private void drop() {
			// dropMore returns true when the button's menu membership changed, which makes the
			// picker labels stale.
			if (layout.dropMore(selected, fingerX, fingerY, moreOpen)) rebuildPicker();
			revealSelected();
			edited();
		}

		/**
		 * Returns true so the click counts as handled after the default handling runs.
		 */
		@Override public boolean performClick() { super.performClick(); return true; }
	}
}
