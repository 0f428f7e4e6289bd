/*
 * Shows one scrolling screen with several kinds of content: Garry's Mod Workshop addons grouped
 * into collections, hand-added local addons, downloaded server content and each game's
 * custom-folder mods. Each has switches, delete buttons and a multi-select mode. Scans (refresh)
 * and writes (runAddon, toggleMod) run one at a time on a single background thread and post back
 * to the main thread, where render rebuilds every row from the latest scan results. A write ends
 * by calling refresh with its outcome as the status, so every change is followed by a rescan.
 * Selection is held as string keys that survive row rebuilds and recreation.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Point-and-click mod manager for the games' custom/ folders and the
 * Garry's Mod addons.
 */
public final class ModManagerActivity extends Activity {
    /**
     * Boolean intent extra; when true the header text adds when addon changes reach the running
     * game.
     */
    static final String EXTRA_IN_GAME = "in_game";
    /** Asks for the delete confirmation of one addon (an id from the intent). */
    static final String EXTRA_REMOVE_ADDON = "remove_addon";

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Request code of the Workshop browser. */
    private static final int REQUEST_BROWSE = 731;

    /**
     * Worker tasks post their results through this handler, so scan results reach the fields and
     * views only on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a scan and a write never overlap and run in the order submitted; once
     * onDestroy shuts it down, refresh and runAddon refuse to start.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Skin skin;
    private AddonIcons icons;
    private LinearLayout modList;
    private TextView status;
    private Button permissionButton;
    private Button toggleAllButton;
    /**
     * Enable-all or disable-all plan built from the last scan; null before the first scan finishes
     * or while storage access is missing, which keeps its button disabled.
     */
    private ModToggleAll toggleAll;
    private Button selectButton;
    private LinearLayout selectionBar;
    private TextView selectionCount;
    private TextView selectAll;
    private Button enableSelected;
    private Button disableSelected;
    private Button deleteSelected;

    /** Pads the list so its last rows clear the selection bar. */
    private View selectionSpace;
    /**
     * Results of the last scan; render reads only these, so rows can be rebuilt without
     * rescanning.
     */
    private List<ModManager.GameSection> displayedSections = Collections.emptyList();
    /**
     * Garry's Mod content and user folders from the last successful scan, passed to every
     * GmodAddons write; null until a scan has finished.
     */
    private File addonsRoot;
    private File gmodUser;
    private List<GmodAddons.Addon> addons = Collections.emptyList();
    private List<GmodAddons.Addon> localAddons = Collections.emptyList();
    private long serverCacheBytes;
    /** Workshop collections currently expanded; survives recreation. */
    private final Set<String> expandedCollections = new HashSet<>();

    /** True while the multi-select mode offers its checkboxes and action bar. */
    private boolean selecting;
    /** Keys ({@link #addonKey} or {@link #modKey}) of the selected rows. */
    private final Set<String> selected = new LinkedHashSet<>();
    /** What each key selects; rebuilt with every render. */
    private final Map<String, GmodAddons.Addon> selectableAddons = new LinkedHashMap<>();
    /**
     * Same mapping for game-folder mods, keyed by modKey.
     */
    private final Map<String, ModManager.ModEntry> selectableMods = new LinkedHashMap<>();
    /** Refresh the checkboxes of the current rows (re-created with every render). */
    private final List<Runnable> checkMarks = new ArrayList<>();

    /** Invalidates scans started before the screen was destroyed or before a write ran. */
    private int refreshGeneration;
    /**
     * True from the start of a write until its completion posts back; while set, toggles, dialogs,
     * selection changes and new writes are refused or shown disabled.
     */
    private boolean operationInProgress;
    /**
     * True while a scan runs; like operationInProgress it blocks selection changes, dialogs and
     * addon writes.
     */
    private boolean scanning;
    /**
     * Set in onDestroy so posted scan results and later refresh calls return without touching
     * views.
     */
    private boolean destroyed;
    /** Key of the control to focus again once the rows are recreated. */
    private String focusedMod;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A restored selection may name rows that no longer exist; render prunes those keys once
        // the first scan arrives.
        if (state != null) {
            // Restore the expanded collections and the selection.
            ArrayList<String> expanded = state.getStringArrayList("expandedCollections");
            if (expanded != null) expandedCollections.addAll(expanded);
            selecting = state.getBoolean("selecting");
            ArrayList<String> chosen = state.getStringArrayList("selected");
            if (chosen != null) selected.addAll(chosen);
        }
        // Only the static controls are built here; the rows appear when the scan started by
        // onResume renders.
        buildViews();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Bundle string lists must be ArrayLists, so both sets are copied.
        state.putStringArrayList("expandedCollections",
                new ArrayList<>(expandedCollections));
        state.putBoolean("selecting", selecting);
        state.putStringArrayList("selected", new ArrayList<>(selected));
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A running write keeps control; its completion refreshes.
        if (!operationInProgress) refresh(null);
    }

    @Override
    public void onDestroy() {
        // Order matters: the flag and the generation bump make any result the worker has already
        // posted return early, then shutdownNow stops queued tasks and attempts to interrupt the
        // running one.
        destroyed = true;
        refreshGeneration++;
        worker.shutdownNow();
        icons.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leave the mode, not the screen.
        if (selecting) endSelection();
        else super.onBackPressed();
    }

    private void buildViews() {
        // The franchise extra picks the Skin; it is forwarded unchanged to the Workshop browser
        // and the download screen.
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        icons = new AddonIcons(this, skin);
        // In game, also say when the changes take effect.
        String explanation = getIntent().getBooleanExtra(EXTRA_IN_GAME, false)
                ? "Garry's Mod addons (srceng/garrysmod/addons, including "
                        + "Workshop downloads) and asset packs in custom/ "
                        + "folders. Long-press one, or tap Select, to switch "
                        + "several on or off or delete them at once. Addon "
                        + "changes reach the game when you go back: models, "
                        + "materials and sounds at once, addon scripts from "
                        + "the next map you start."
                : "Garry's Mod addons (srceng/garrysmod/addons, including "
                        + "Workshop downloads) and asset packs in custom/ "
                        + "folders. Long-press one, or tap Select, to switch "
                        + "several on or off or delete them at once.";
        ViewGroup root = skin.screen("Mod manager", explanation);
        root.addView(skin.secondary("Browse Workshop", () -> startActivityForResult(
                new Intent(this, WorkshopBrowserActivity.class)
                        .putExtra("franchise", getIntent().getStringExtra("franchise")),
                REQUEST_BROWSE)), skin.below(16));

        // The status line, the permission button and the two global buttons share one accent
        // panel.
        ViewGroup actions = skin.panel(skin.accent);
        actions.addView(status = skin.text("", 14, 0xffe6eaed));
        // Made visible only by refresh, when storage access is missing.
        permissionButton = skin.primary("Grant storage access", this::requestStorageAccess);
        permissionButton.setVisibility(View.GONE);
        actions.addView(permissionButton, skin.below(12));
        LinearLayout buttonRow = new LinearLayout(this);
        // Disabled until a scan provides toggleAll; refresh then sets its label to the direction
        // that plan chose.
        toggleAllButton = skin.secondary("Enable all", this::toggleAllMods);
        toggleAllButton.setEnabled(false);
        buttonRow.addView(toggleAllButton, new LinearLayout.LayoutParams(0, WRAP, 1));
        // Doubles as Cancel while selecting; updateSelection keeps its text and enabled state in
        // step.
        selectButton = skin.secondary("Select", () -> {
            if (selecting) endSelection();
            else startSelection(Collections.emptyList());
        });
        selectButton.setEnabled(false);
        LinearLayout.LayoutParams selectParams =
                new LinearLayout.LayoutParams(0, WRAP, 1);
        selectParams.leftMargin = skin.dp(12);
        buttonRow.addView(selectButton, selectParams);
        actions.addView(buttonRow, skin.below(12));
        root.addView(actions, skin.below(20));

        modList = new LinearLayout(this);
        modList.setOrientation(LinearLayout.VERTICAL);
        root.addView(modList);
        selectionSpace = new View(this);
        selectionSpace.setVisibility(View.GONE);
        root.addView(selectionSpace, new LinearLayout.LayoutParams(
                MATCH, skin.dp(120)));
        // Must run last, because it moves the screen built above into a new frame.
        buildSelectionBar();
    }

    /**
     * The bottom-pinned action bar of the selection mode, layered over the
     * content so the list keeps scrolling behind it; {@link #selectionSpace}
     * keeps the last row clear of it.
     */
    private void buildSelectionBar() {
        // Precondition: the content frame already holds the screen as its first child. It is
        // detached and re-parented under a FrameLayout so the bar can be laid over its bottom
        // edge.
        ViewGroup content = findViewById(android.R.id.content);
        View window = content.getChildAt(0);
        content.removeView(window);
        FrameLayout stage = new FrameLayout(this);
        stage.addView(window, new FrameLayout.LayoutParams(MATCH, MATCH));

        selectionBar = new LinearLayout(this);
        selectionBar.setOrientation(LinearLayout.VERTICAL);
        // Layer 0 fills the bar; layer 1 is pinned to the top edge and made 2dp tall, drawing an
        // accent rule along it.
        LayerDrawable panel = new LayerDrawable(new Drawable[] {
                new ColorDrawable(skin.SURFACE),
                new ColorDrawable(skin.accent),
        });
        panel.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        panel.setLayerHeight(1, skin.dp(2));
        selectionBar.setBackground(panel);
        selectionBar.setClickable(true);
        selectionBar.setVisibility(View.GONE);
        // A full-bleed frame still keeps its controls off the physical edges
        // and the gesture strip.
        selectionBar.setOnApplyWindowInsetsListener((view, insets) -> {
            // From API 30 the typed insets also cover a display cutout; older versions use the
            // system-window insets. Top padding stays zero because the bar sits at the bottom, and
            // the insets are returned unconsumed for other views.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, 0, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), 0,
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Caps the bar's content at 680dp wide; columnParams below centres it.
        Skin.Column column = new Skin.Column(this, skin.dp(680));
        column.setPadding(skin.dp(20), skin.dp(8), skin.dp(20), skin.dp(12));
        LinearLayout countRow = new LinearLayout(this);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        countRow.addView(selectionCount = skin.label("", 0xffe6eaed),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        countRow.addView(selectAll = skin.link("All", this::toggleSelectAll));
        countRow.addView(skin.link("Cancel", this::endSelection));
        column.addView(countRow);
        LinearLayout actions = new LinearLayout(this);
        enableSelected = skin.secondary("Enable", () -> setSelectedEnabled(true));
        disableSelected = skin.secondary("Disable", () -> setSelectedEnabled(false));
        // The destructive action shows red only while it is enabled.
        deleteSelected = skin.secondary("Delete", this::confirmDeleteSelected);
        // States are matched in order: the first entry (not enabled) gives grey, and the empty
        // state set matches everything else and gives red.
        deleteSelected.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xff5b666f, 0xffe8604f}));
        Button[] buttons = {enableSelected, disableSelected, deleteSelected};
        // Three equal-weight buttons; each one after the first gets a 10dp gap on its left.
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, WRAP, 1);
            if (i > 0) params.leftMargin = skin.dp(10);
            actions.addView(buttons[i], params);
        }
        column.addView(actions, skin.below(4));
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        columnParams.gravity = Gravity.CENTER_HORIZONTAL;
        selectionBar.addView(column, columnParams);
        stage.addView(selectionBar, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        // Replaces the content with the frame that holds both the screen and the bar.
        setContentView(stage);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick that carries result data continues.
        if (request != REQUEST_BROWSE || result != RESULT_OK || data == null) return;
        // The browser picked an item: open the download screen for it.
        startActivity(new Intent(this, SteamDownloadActivity.class)
                .putExtra("franchise", getIntent().getStringExtra("franchise"))
                .putExtra("workshop_item",
                          data.getStringExtra("workshop_item")));
    }

    private void requestStorageAccess() {
        // Only on Android 11 and later; on older versions the button does nothing. The per-app
        // settings screen is tried first, and if starting it throws, the general all-files screen
        // opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent request = new Intent(
                        "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                request.setData(Uri.parse("package:" + getPackageName()));
                startActivity(request);
            } catch (Exception missing) {
                startActivity(new Intent(
                        "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            }
        }
    }

    /**
     * Rescans storage in the background, then re-renders. A non-null preamble stays as the status
     * text instead of the scan summary, so a write's outcome remains visible after its rescan.
     */
    private void refresh(String preamble) {
        if (destroyed || worker.isShutdown()) return;
        scanning = true;
        // Any later scan, write or onDestroy bumps the counter and makes this result stale.
        // Example: this scan takes 5, a toggle bumps it to 6, and the scan's post sees 5 != 6 and
        // is discarded.
        int generation = ++refreshGeneration;
        // Old rows stay disabled until render replaces them with fresh ones.
        setRowsEnabled(modList, false);
        updateSelection();
        // Without access the lists are emptied and rendered at once, so stale rows disappear and
        // the selection mode ends because nothing is selectable.
        if (!LocalFolder.hasAccess(this)) {
            scanning = false;
            status.setText("Allow storage access to view and manage game mods.");
            permissionButton.setVisibility(View.VISIBLE);
            addons = localAddons = Collections.emptyList();
            displayedSections = Collections.emptyList();
            serverCacheBytes = 0;
            toggleAll = null;
            render();
            return;
        }
        permissionButton.setVisibility(View.GONE);
        status.setText(preamble != null ? preamble : "Scanning for custom mods…");
        worker.execute(() -> {
            try {
                File userRoot = new File(Storage.root(this), "user");
                List<ModManager.GameSection> sections = new ArrayList<>();
                // Each profile is scanned on its own and its sections are appended, so sections
                // follow the order of GameContentProfile.all().
                for (GameContentProfile game : GameContentProfile.all()) {
                    File content = Storage.content(this, game);
                    sections.addAll(ModManager.scan(content, userRoot,
                            Collections.singletonList(game)));
                }
                GameContentProfile gmod = GameContentProfile.GARRYSMOD;
                File gmodContent = Storage.content(this, gmod);
                File gmodDataUser = Storage.user(this, gmod);
                List<GmodAddons.Addon> gmodAddons = GmodAddons.list(gmodContent);
                List<GmodAddons.Addon> gmodLocal = GmodAddons.listLocal(gmodContent);
                long serverCache = GmodAddons.joinCacheSize(gmodContent);
                // The generation check drops results made stale by a later write or scan; only a
                // current result replaces the lists.
                ui.post(() -> {
                    if (destroyed || generation != refreshGeneration) return;
                    operationInProgress = false;
                    scanning = false;
                    displayedSections = sections;
                    this.addonsRoot = gmodContent;
                    this.gmodUser = gmodDataUser;
                    addons = gmodAddons;
                    localAddons = gmodLocal;
                    serverCacheBytes = serverCache;
                    // Rebuilt from the fresh lists so the Enable all or Disable all label matches
                    // what is now on disk.
                    toggleAll = new ModToggleAll(displayedSections, addons, localAddons);
                    toggleAllButton.setText(toggleAll.enable
                            ? "Enable all" : "Disable all");
                    render();
                    // An addon the caller asked to offer for removal.
                    String removeId = getIntent().getStringExtra(EXTRA_REMOVE_ADDON);
                    if (removeId != null) {
                        // Removed before acting so later refreshes, such as the one from onResume,
                        // do not offer the deletion again.
                        getIntent().removeExtra(EXTRA_REMOVE_ADDON);
                        // Workshop addons are searched first; only when the id is not among them
                        // can a non-builtin local copy be the target.
                        GmodAddons.Addon target = find(addons, removeId);
                        if (target == null) {
                            // A local copy is deletable too, builtins never.
                            for (GmodAddons.Addon local : localAddons) {
                                if (removeId.equals(local.id) && !local.builtin) {
                                    target = local;
                                    break;
                                }
                            }
                        }
                        if (target != null) confirmRemoveAddon(target);
                        else status.setText("This addon is no longer installed."
                                + " Local copies can be deleted from the list below.");
                    }
                    // Restores the focus recorded by finishSelection or toggleAllMods; row
                    // controls restore their own focus inside item.
                    if ("toggle-all".equals(focusedMod)) toggleAllButton.requestFocus();
                    if ("select".equals(focusedMod)) selectButton.requestFocus();
                    // A write's outcome or the removal notice keeps the status line; otherwise it
                    // shows a count. Example: 3 Workshop addons, 1 local addon and 2 mods give "6
                    // addon(s) and mod(s) found."
                    if (preamble == null && removeId == null) {
                        int total = addons.size() + localAddons.size();
                        for (ModManager.GameSection section : sections) {
                            total += section.mods.size();
                        }
                        status.setText(total == 0
                                ? "No addons yet. Download Workshop items from Steam, or copy addon folders into srceng/garrysmod/addons."
                                : total + " addon(s) and mod(s) found.");
                    }
                });
            } catch (IOException failure) {
                // Only an IOException from the scan lands here; its message becomes the status and
                // the lists from the previous scan stay in place.
                ui.post(() -> {
                    if (destroyed || generation != refreshGeneration) return;
                    operationInProgress = false;
                    scanning = false;
                    status.setText("Error scanning mods: " + failure.getMessage());
                    updateSelection();
                });
            }
        });
    }

    /** Rebuilds every list section from the last scan results. */
    private void render() {
        // The old check-box refreshers point at discarded rows, so they are dropped before any new
        // rows are created.
        icons.forget();
        checkMarks.clear();
        selectableAddons.clear();
        selectableMods.clear();
        // Every Workshop addon is selectable; builtin local addons are left out, so they never get
        // a key, a box or a long-press.
        for (GmodAddons.Addon addon : addons) {
            selectableAddons.put(addonKey(addon), addon);
        }
        for (GmodAddons.Addon addon : localAddons) {
            if (!addon.builtin) selectableAddons.put(addonKey(addon), addon);
        }
        for (ModManager.GameSection section : displayedSections) {
            for (ModManager.ModEntry mod : section.mods) {
                selectableMods.put(modKey(section, mod), mod);
            }
        }
        // A change may have dropped rows out from under the selection.
        selected.removeIf(key ->
                !selectableAddons.containsKey(key) && !selectableMods.containsKey(key));
        // With nothing left to select, the mode ends by itself.
        if (selectableAddons.isEmpty() && selectableMods.isEmpty()) selecting = false;
        modList.removeAllViews();
        // Sections are added in a fixed order: Workshop addons, local addons, server content, then
        // game-folder mods.
        renderAddons(addons);
        renderLocalAddons(localAddons);
        renderServerCache(serverCacheBytes);
        renderSections(displayedSections);
        // Runs after the rows exist so the new check boxes and the bar reflect the selection.
        updateSelection();
    }

    /** Selection keys; prefixed so addon ids and mod names cannot collide. */
    private static String addonKey(GmodAddons.Addon addon) {
        // Example: Workshop id 123 gives "addon/123", a local folder foo gives "local/foo".
        return (addon.local() ? "local/" : "addon/") + addon.id;
    }

    private static String modKey(ModManager.GameSection section,
                                 ModManager.ModEntry mod) {
        // Gives "mod/<profile id>/<mod name>"; the profile id keeps mods with the same name in
        // different games apart.
        return "mod/" + section.profile.id + "/" + mod.name;
    }

    private void renderAddons(List<GmodAddons.Addon> gmodAddons) {
        if (gmodAddons.isEmpty()) return;
        // Grouped addons are drawn under their collections first; addons in no group get their own
        // section after them.
        List<GmodAddons.Group> groups = GmodAddons.groups(gmodAddons);
        renderCollections(groups);
        // Addons outside any collection.
        List<GmodAddons.Addon> loose = GmodAddons.ungrouped(gmodAddons);
        if (!loose.isEmpty()) {
            // Uses a plain heading when there are no collections at all.
            String title = groups.isEmpty() ? "Garry's Mod addons" : "Other Workshop addons";
            modList.addView(skin.section(title), skin.below(28));
            for (GmodAddons.Addon addon : loose) {
                renderAddon(modList, addon, "addon/" + addon.id);
            }
        }
    }

    private void renderAddon(LinearLayout list, GmodAddons.Addon addon, String key) {
        ToggleButton toggle = skin.toggle(addon.enabled);
        // A conflicting addon cannot be toggled, nor can anything during a write.
        toggle.setEnabled(!operationInProgress && !addon.conflict);
        toggle.setContentDescription(addon.title());
        // The click has already flipped the toggle, so isChecked is the requested state, while
        // addon.enabled still holds the scanned state that picks the verb.
        toggle.setOnClickListener(value -> {
            focusedMod = key;
            runAddon((addon.enabled ? "Disabling " : "Enabling ") + addon.title(),
                    () -> GmodAddons.setEnabled(addonsRoot, gmodUser, addon,
                            toggle.isChecked()));
        });
        // The subtitle falls back to "Workshop <id>" when there is no author and appends " · type"
        // only when the type name is non-empty.
        String author = addon.author();
        String type = AddonIconSource.typeName(addon.meta);
        // The selection key and the focus key differ: one addon can be drawn inside several
        // collections, each copy with its own focus key.
        item(list, addonKey(addon), icons.addon(addon), addon.title(),
                (author.isEmpty() ? "Workshop " + addon.id : author)
                        + (type.isEmpty() ? "" : " · " + type),
                skin.tag(addon.conflict ? "Conflict" : GmodAddons.sizeText(addon.size),
                        addon.conflict ? 0xffe8604f : 0xff5b666f),
                toggle,
                () -> confirmRemoveAddon(addon), key);
    }

    /**
     * One row of whichever mode the list is in: a check box while selecting
     * (long-press starts the mode), toggle and trash can otherwise. {@code key}
     * may be null for rows that cannot be selected.
     */
    private void item(LinearLayout parent, String key, ImageView tile,
                      String label, String sub, View tag, ToggleButton toggle,
                      Runnable delete, String focusKey) {
        // The trailing controls are assembled first and then handed to skin.row.
        LinearLayout trailing = new LinearLayout(this);
        trailing.setGravity(Gravity.CENTER_VERTICAL);
        View firstFocus = null;
        if (tag != null) trailing.addView(tag);
        // While selecting, the switch and the delete action are left out; only the tag and, for
        // keyed rows, a check box remain.
        if (selecting) {
            // A row without a key gets no check box.
            CheckBox check = key == null ? null : checkBox(label);
            if (check != null) {
                trailing.addView(check, checkParams());
                // The box and the row both toggle the same key, so either tap selects.
                check.setOnClickListener(value -> toggleSelected(key));
            }
            LinearLayout row = skin.row(tile, label, sub, trailing, null);
            if (check != null) {
                row.setOnClickListener(value -> toggleSelected(key));
                // Recorded so updateSelection can re-sync this box and the row highlight without
                // rebuilding the row.
                checkMarks.add(() -> {
                    boolean chosen = selected.contains(key);
                    check.setChecked(chosen);
                    skin.selected(row, chosen);
                });
                firstFocus = check;
            }
            parent.addView(row);
        } else {
            if (toggle != null) {
                trailing.addView(toggle, switchParams());
                firstFocus = toggle;
            }
            if (delete != null) {
                View button = skin.trash("Delete " + label, delete);
                button.setEnabled(!operationInProgress);
                trailing.addView(button, trashParams());
            }
            LinearLayout row = skin.row(tile, label, sub, trailing, null);
            // A long-press enters selection with this row already chosen.
            if (key != null) {
                row.setOnLongClickListener(value -> {
                    startSelection(Collections.singletonList(key));
                    return true;
                });
            }
            parent.addView(row);
        }
        // focusKey is dereferenced whenever the row has a focusable control, so callers must pass
        // a non-null one; this puts focus back on the control last used before the rebuild.
        if (firstFocus != null && focusKey.equals(focusedMod)) firstFocus.requestFocus();
    }

    private CheckBox checkBox(String label) {
        CheckBox check = skin.check("");
        check.setContentDescription(label);
        // Boxes created during a write or a scan start disabled; the next render recreates them.
        check.setEnabled(!operationInProgress && !scanning);
        return check;
    }

    private LinearLayout.LayoutParams switchParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(skin.dp(52), skin.dp(30));
        params.leftMargin = skin.dp(12);
        return params;
    }

    private LinearLayout.LayoutParams trashParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(skin.dp(36), skin.dp(30));
        params.leftMargin = skin.dp(8);
        return params;
    }

    private LinearLayout.LayoutParams checkParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
        params.leftMargin = skin.dp(6);
        return params;
    }

    /**
     * Asks, then deletes one addon. Does nothing while an operation or a scan
     * runs.
     */
    private void confirmRemoveAddon(GmodAddons.Addon addon) {
        // The dialog is refused while work runs; a confirmation tapped later still has to pass
        // runAddon's own guard.
        if (operationInProgress || scanning) return;
        new AlertDialog.Builder(this)
                .setTitle("Delete " + addon.title() + "?")
                .setMessage(addon.local()
                        ? "Deletes this local addon. Keep a copy if you want "
                                + "to restore it later."
                        : "Deletes the addon's files from every collection "
                                + "that uses it. Download it again from Steam "
                                + "to restore it.")
                .setPositiveButton("Delete", (dialog, which) -> runAddon(
                        "Deleting " + addon.title(),
                        () -> GmodAddons.remove(addonsRoot, gmodUser, addon)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void renderLocalAddons(List<GmodAddons.Addon> local) {
        if (local.isEmpty()) return;
        modList.addView(skin.section("Local addons (added by hand)"), skin.below(28));
        for (GmodAddons.Addon addon : local) {
            String key = "local/" + addon.id;
            ToggleButton toggle = skin.toggle(addon.enabled);
            // Builtin addons keep a visible but disabled switch, and conflicting ones are locked
            // too.
            toggle.setEnabled(!operationInProgress && !addon.conflict && !addon.builtin);
            toggle.setContentDescription(addon.title());
            toggle.setOnClickListener(value -> {
                focusedMod = key;
                runAddon((addon.enabled ? "Disabling " : "Enabling ") + addon.title(),
                        () -> GmodAddons.setEnabled(addonsRoot, gmodUser, addon,
                                toggle.isChecked()));
            });
            String type = AddonIconSource.typeName(addon.meta);
            String detail;
            // Builtin rows name the app, conflicts say which copy to remove, and the rest show
            // kind and id. Example: a local folder foo with no author and no type gives "Local ·
            // Folder foo".
            if (addon.builtin) {
                detail = "Part of " + getString(R.string.app_name) + ": " + addon.id;
            } else if (addon.conflict) {
                detail = (addon.kind == GmodAddons.Kind.LOCAL_GMA ? "Archive " : "Folder ")
                        + addon.id + " is in both addons and addons_disabled; "
                        + "remove one copy";
            } else {
                String source = addon.author().isEmpty()
                        ? "Local · " + (addon.kind == GmodAddons.Kind.LOCAL_GMA
                                ? "Archive " : "Folder ") + addon.id
                        : "Local · " + (addon.kind == GmodAddons.Kind.LOCAL_GMA
                                ? "Archive " : "Folder ")
                                + addon.id + " · " + addon.author();
                detail = source + (type.isEmpty() ? "" : " · " + type);
            }
            // Local rows get no delete action here, and builtin rows also get no selection key.
            item(modList, addon.builtin ? null : addonKey(addon),
                    icons.addon(addon), addon.title(), detail,
                    skin.tag(addon.conflict ? "Conflict"
                                    : addon.builtin ? getString(R.string.app_name)
                                            : GmodAddons.sizeText(addon.size),
                            addon.conflict ? 0xffe8604f : 0xff5b666f),
                    toggle, null, key);
        }
    }

    /**
     * The content downloaded for multiplayer servers. It has no enable
     * switch; it can only be cleared.
     */
    private void renderServerCache(long bytes) {
        // Skipped when the cache size is zero or negative.
        if (bytes <= 0) return;
        modList.addView(skin.section("Server content"), skin.below(28));
        View clear = null;
        // There is no Clear button while selecting; the row has no key, so it is never selectable.
        if (!selecting) {
            clear = skin.secondary("Clear", () -> runAddon(
                    "Clearing server content",
                    () -> GmodAddons.clearJoinCache(addonsRoot)));
            clear.setEnabled(!operationInProgress);
        }
        modList.addView(skin.row(icons.tile("SRV", false),
                "Downloaded for multiplayer servers",
                GmodAddons.sizeText(bytes) + ". Used only while joining the "
                        + "servers that require it; downloaded again when needed.",
                clear, null));
    }

    private void renderCollections(List<GmodAddons.Group> groups) {
        if (groups.isEmpty()) return;
        modList.addView(skin.section("Workshop collections"), skin.below(28));
        modList.addView(skin.text(selecting
                        ? "The box on a collection picks all of its addons; "
                                + "expand it to pick them one by one."
                        : "Expand a collection to manage its addons "
                                + "individually. Shared addons change in "
                                + "every collection that uses them.",
                13, 0xff8d99a3));
        for (GmodAddons.Group group : groups) {
            // Focus key of the collection row; selection uses the members' addon keys instead.
            String key = "collection/" + group.id;
            int enabled = group.enabled();
            // Selection keys of the collection's addons.
            List<String> keys = new ArrayList<>();
            // These are plain addon keys, so selecting a member here also ticks the same addon in
            // any other collection that holds it.
            for (GmodAddons.Addon addon : group.addons) keys.add(addonKey(addon));
            LinearLayout members = new LinearLayout(this);
            members.setOrientation(LinearLayout.VERTICAL);
            members.setPadding(skin.dp(16), 0, 0, 0);
            // Members are built only when the collection is expanded; a collapsed one keeps an
            // empty, hidden container.
            boolean open = expandedCollections.contains(group.id);
            members.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) renderGroupMembers(members, group);
            // Ignored while work runs. Collapsing only hides the rows; expanding builds them once
            // and reuses them after that.
            Runnable expand = () -> {
                if (operationInProgress || scanning) return;
                if (expandedCollections.remove(group.id)) {
                    members.setVisibility(View.GONE);
                } else {
                    expandedCollections.add(group.id);
                    if (members.getChildCount() == 0) renderGroupMembers(members, group);
                    members.setVisibility(View.VISIBLE);
                    // The new rows' check boxes need their state.
                    updateSelection();
                }
            };
            LinearLayout trailing = new LinearLayout(this);
            trailing.setGravity(Gravity.CENTER_VERTICAL);
            // Example: "3 of 5 enabled · <size> · 2 shared"; the shared part appears only when
            // group.shared() is positive.
            String summary = enabled + " of " + group.addons.size() + " enabled"
                    + " · " + GmodAddons.sizeText(group.size())
                    + (group.shared() > 0 ? " · " + group.shared() + " shared" : "");
            View row;
            CompoundButton focusTarget;
            if (selecting) {
                // Shows how many members are selected, such as "2/5"; the box is ticked only when
                // all are.
                TextView chosen = skin.tag("", 0xff5b666f);
                trailing.addView(chosen);
                CheckBox check = checkBox("Select every addon of " + group.name());
                focusTarget = check;
                trailing.addView(check, checkParams());
                // Selects every member unless all already are, in which case it clears them.
                check.setOnClickListener(value -> toggleSelected(keys));
                checkMarks.add(() -> {
                    int count = 0;
                    for (String member : keys) {
                        if (selected.contains(member)) count++;
                    }
                    check.setChecked(count == keys.size());
                    chosen.setText(count + "/" + keys.size());
                });
                row = skin.row(icons.collection(group), group.name(),
                        summary, trailing, expand);
            } else {
                // Checked only when every member is enabled; switching it applies the new state to
                // the whole group.
                ToggleButton toggle = skin.toggle(enabled == group.addons.size());
                focusTarget = toggle;
                toggle.setEnabled(!operationInProgress);
                toggle.setContentDescription(group.name());
                toggle.setOnClickListener(value -> {
                    focusedMod = key;
                    boolean on = toggle.isChecked();
                    runAddon((on ? "Enabling " : "Disabling ")
                                    + "collection " + group.name(),
                            () -> GmodAddons.setGroupEnabled(addonsRoot, gmodUser,
                                    group, on));
                });
                trailing.addView(toggle, switchParams());
                View trash = skin.trash("Delete collection " + group.name(),
                        () -> confirmRemoveGroup(group));
                trash.setEnabled(!operationInProgress);
                trailing.addView(trash, trashParams());
                row = skin.row(icons.collection(group), group.name(),
                        summary, trailing, expand);
                // A long-press starts selection with every member addon chosen.
                row.setOnLongClickListener(value -> {
                    startSelection(keys);
                    return true;
                });
            }
            row.setContentDescription(group.name() + ", " + enabled + " of "
                    + group.addons.size() + " enabled. Show or hide addons.");
            modList.addView(row);
            modList.addView(members);
            // Puts focus back on the collection's control after a rebuild.
            if (key.equals(focusedMod)) focusTarget.requestFocus();
        }
    }

    private void renderGroupMembers(LinearLayout members,
                                    final GmodAddons.Group group) {
        // Rows inside a collection share renderAddon, so they behave like loose rows except for
        // their focus key.
        for (GmodAddons.Addon addon : group.addons) {
            // Namespaced by collection: a shared addon sits in every
            // collection that uses it.
            renderAddon(members, addon, "collection/" + group.id + "/addon/" + addon.id);
        }
    }

    /**
     * Asks, then removes a collection. A shared addon belongs to other
     * collections too, so deleting it needs its own ticked consent on top.
     */
    private void confirmRemoveGroup(GmodAddons.Group group) {
        if (operationInProgress || scanning) return;
        // Example: 5 addons with 2 shared offers to delete 3 and says the 2 stay. When every addon
        // is shared, nothing is deleted unless the box is ticked.
        int shared = group.shared();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(skin.dp(24), skin.dp(12), skin.dp(24), 0);
        content.addView(skin.text((shared == group.addons.size()
                                ? "Remove this collection from the Mod manager? "
                                : "Delete " + (group.addons.size() - shared)
                                        + " addon(s) used only by this collection? ")
                        + (shared > 0
                                ? "The " + shared + " shared addon(s) will stay installed in their other collections. "
                                : "")
                        + "Download deleted addons again from Steam to restore them.",
                14, 0xffe6eaed));
        // Added only when shared is positive; otherwise it stays unchecked and removeGroup
        // receives false.
        CheckBox takeShared = new CheckBox(this);
        takeShared.setText("Also delete " + shared + " shared addon(s) from all collections");
        takeShared.setTextColor(0xffe6eaed);
        if (shared > 0) content.addView(takeShared);
        new AlertDialog.Builder(this)
                .setTitle("Delete " + group.name() + "?")
                .setView(content)
                .setPositiveButton("Delete collection", (dialog, choice) -> {
                    // Read when Delete is tapped, not when the dialog opens.
                    boolean all = takeShared.isChecked();
                    runAddon("Deleting collection " + group.name(),
                            () -> GmodAddons.removeGroup(addonsRoot, gmodUser,
                                    group, all));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Enters the mode with an optional first selection and redraws. */
    private void startSelection(Collection<String> initial) {
        // Replaces any earlier selection, then re-renders so every keyed row shows a check box.
        if (operationInProgress || scanning) return;
        selecting = true;
        selected.clear();
        selected.addAll(initial);
        render();
    }

    private void endSelection() {
        if (!selecting) return;
        // The bar is about to disappear under the focused button.
        boolean hadFocus = selectionBar.hasFocus();
        selecting = false;
        selected.clear();
        render();
        if (hadFocus) selectButton.requestFocus();
    }

    private void toggleSelected(String key) {
        toggleSelected(Collections.singletonList(key));
    }

    /**
     * Example: for keys a, b and c with only a selected, a tap adds b and c; the next tap removes
     * all three.
     */
    private void toggleSelected(Collection<String> keys) {
        // The tapped box has already changed its own check state; updateSelection resets it to
        // match the unchanged selection.
        if (operationInProgress || scanning) {
            updateSelection();
            return;
        }
        // A collection maps to several keys: it is all-selected when all are.
        if (selected.containsAll(keys)) selected.removeAll(keys);
        else selected.addAll(keys);
        updateSelection();
    }

    private void toggleSelectAll() {
        // With everything selected the call clears all keys; otherwise it selects every key.
        List<String> all = new ArrayList<>(selectableAddons.keySet());
        all.addAll(selectableMods.keySet());
        toggleSelected(all);
    }

    /** Mirrors the selection into the bar, the toggles and the check boxes. */
    private void updateSelection() {
        // Returns until buildSelectionBar has created the bar.
        if (selectionBar == null) return;
        boolean idle = !operationInProgress && !scanning;
        for (Runnable mark : checkMarks) mark.run();
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectionSpace.setVisibility(selecting ? View.VISIBLE : View.GONE);
        int addonCount = selectableAddons.size();
        int modCount = selectableMods.size();
        int total = addonCount + modCount;
        selectButton.setText(selecting ? "Cancel" : "Select");
        // Select stays tappable while selecting so it can cancel; otherwise it needs something
        // selectable. Both buttons are disabled while work runs.
        selectButton.setEnabled(idle && (selecting || total > 0));
        // Enable all is also disabled during selection and needs a positive toggleAll.count().
        toggleAllButton.setEnabled(idle && !selecting
                && toggleAll != null && toggleAll.count() > 0);
        if (!selecting) return;
        ModBatch batch = selection();
        // Example: 3 keys selected gives "3 selected · <size>"; when addonBytes() is zero the size
        // part is left out.
        int count = batch.count();
        long bytes = batch.addonBytes();
        selectionCount.setText(count == 0 ? "None selected"
                : count + " selected"
                        + (bytes > 0 ? " · " + GmodAddons.sizeText(bytes) : ""));
        // The link reads None only when every selectable key is selected, matching what
        // toggleSelectAll will do next.
        selectAll.setText(count == total ? "None" : "All");
        selectAll.setEnabled(idle);
        enableSelected.setEnabled(idle && count > 0);
        disableSelected.setEnabled(idle && count > 0);
        deleteSelected.setEnabled(idle && count > 0);
    }

    private ModBatch selection() {
        List<ModManager.ModEntry> mods = new ArrayList<>();
        List<GmodAddons.Addon> addons = new ArrayList<>();
        // Keys that no longer map to a row are skipped; the batch keeps the order in which keys
        // were selected.
        for (String key : selected) {
            GmodAddons.Addon addon = selectableAddons.get(key);
            if (addon != null) addons.add(addon);
            ModManager.ModEntry mod = selectableMods.get(key);
            if (mod != null) mods.add(mod);
        }
        return new ModBatch(mods, addons);
    }

    private static String mods(int count) {
        // Example: 1 gives "1 mod" and 3 gives "3 mods"; used for addons and mods alike.
        return count == 1 ? "1 mod" : count + " mods";
    }

    private void setSelectedEnabled(final boolean enable) {
        // The batch is captured before finishSelection clears the selection; in the other order it
        // would be empty.
        final ModBatch batch = selection();
        if (batch.count() == 0 || operationInProgress || scanning) return;
        // Leave the mode before the rows are rebuilt.
        finishSelection();
        runAddon((enable ? "Enabling " : "Disabling ") + mods(batch.count()),
                () -> batch.setEnabled(addonsRoot, gmodUser, enable));
    }

    /**
     * Asks before deleting the selection, warning about addons copied in by
     * hand and addons shared by several collections.
     */
    private void confirmDeleteSelected() {
        ModBatch batch = selection();
        int count = batch.count();
        if (count == 0 || operationInProgress || scanning) return;
        // permanent and shared pick the wording. Example: 3 items with 1 permanent gives the mixed
        // message saying 1 was copied in by hand.
        int permanent = batch.permanent();
        int shared = batch.shared();
        StringBuilder message = new StringBuilder();
        long bytes = batch.addonBytes();
        if (bytes > 0) message.append("Frees ").append(GmodAddons.sizeText(bytes)).append(". ");
        if (permanent == 0) {
            message.append("Download ").append(count == 1 ? "it" : "them")
                    .append(" again from Steam to restore ")
                    .append(count == 1 ? "it." : "them.");
        } else if (permanent == count) {
            message.append(count == 1 ? "It was" : "These were")
                    .append(" copied in by hand, so the launcher cannot download ")
                    .append(count == 1 ? "it" : "them")
                    .append(" again: deleting removes ")
                    .append(count == 1 ? "its" : "their")
                    .append(" files for good. Turn ")
                    .append(count == 1 ? "it" : "them")
                    .append(" off instead to keep ")
                    .append(count == 1 ? "it." : "them.");
        } else {
            message.append("Workshop addons can be downloaded again from Steam, but ")
                    .append(permanent)
                    .append(permanent == 1 ? " was" : " were")
                    .append(" copied in by hand: deleting removes ")
                    .append(permanent == 1 ? "its" : "their")
                    .append(" files for good.");
        }
        // Appended to any of the three messages when some selected addons belong to several
        // collections.
        if (shared > 0) {
            message.append(' ').append(shared)
                    .append(shared == 1 ? " belongs" : " belong")
                    .append(" to more than one collection and ")
                    .append(shared == 1 ? "is" : "are")
                    .append(" deleted from all of them.");
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete " + mods(count) + "?")
                .setMessage(message.toString())
                .setPositiveButton("Delete", (dialog, choice) -> {
                    // State may have changed while the dialog was open; the batch is the one
                    // captured when it opened.
                    if (operationInProgress || scanning) return;
                    finishSelection();
                    runAddon("Deleting " + mods(count),
                            () -> batch.delete(addonsRoot, gmodUser));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Leaves the mode the way Back does, but by an action of its own. */
    private void finishSelection() {
        // The bar is about to be taken away from under a focused button.
        focusedMod = selectionBar.hasFocus() ? "select" : null;
        // Unlike endSelection, focus returns only after the rescan that follows the write, when
        // refresh reads focusedMod.
        selecting = false;
        selected.clear();
        render();
    }

    /** Uses the direction shown by the control. */
    private void toggleAllMods() {
        // The button's enabled state is the gate, so a call during work or selection does nothing.
        if (toggleAll == null || !toggleAllButton.isEnabled()) return;
        // Captured so the write applies the plan shown on the button even if a rescan replaces
        // toggleAll.
        final ModToggleAll batch = toggleAll;
        focusedMod = "toggle-all";
        runAddon(batch.enable ? "Enabling all mods" : "Disabling all mods",
                () -> batch.apply(addonsRoot, gmodUser));
    }

    /**
     * Walks the view tree and disables any Button subclass, which includes toggles and check
     * boxes; other views are left unchanged.
     */
    private void setRowsEnabled(View root, boolean enabled) {
        if (root instanceof ToggleButton || root instanceof Button) {
            root.setEnabled(enabled);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setRowsEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** Runs a storage change and rescans once the background write completes. */
    private void runAddon(String title, AddonOperation operation) {
        // Refused while a write or a scan runs and after onDestroy.
        if (operationInProgress || scanning || destroyed || worker.isShutdown()) return;
        operationInProgress = true;
        // Makes any scan already in flight stale, so its older result cannot overwrite the change.
        refreshGeneration++;
        setRowsEnabled(modList, false);
        updateSelection();
        status.setText(title + "…");
        worker.execute(() -> {
            String result;
            try {
                // Any exception is caught and its message reported. Example: title "Enabling 2
                // mods" yields "Done: enabling 2 mods".
                operation.run();
                result = "Done: " + title.toLowerCase(Locale.ROOT);
            } catch (Exception failure) {
                result = "Failed: " + failure.getMessage();
            }
            final String completed = result;
            ui.post(() -> {
                // Cleared before refresh; refresh returns early once the screen is destroyed, so a
                // late completion has no further effect.
                operationInProgress = false;
                refresh(completed);
            });
        });
    }

    /**
     * A write to run on the worker thread; it may throw any exception, which runAddon turns into a
     * "Failed:" status.
     */
    public interface AddonOperation {
        void run() throws Exception;
    }

    private void renderSections(List<ModManager.GameSection> sections) {
        for (ModManager.GameSection section : sections) {
            // Games with no mods get no heading.
            if (section.mods.isEmpty()) continue;
            modList.addView(skin.section(section.profile.displayName), skin.below(28));
            for (ModManager.ModEntry mod : section.mods) {
                // Focus key only; the selection key comes from modKey.
                String key = section.profile.id + "/" + mod.name;
                ToggleButton toggle = skin.toggle(mod.enabled);
                toggle.setEnabled(!operationInProgress && !mod.conflict);
                toggle.setContentDescription(mod.name);
                toggle.setOnClickListener(view -> {
                    focusedMod = key;
                    toggleMod(mod, toggle.isChecked());
                });
                // Tile and tag text come from the mod kind; any kind other than FOLDER or VPK
                // shows as mixed.
                String tileText = mod.kind == ModManager.Kind.FOLDER
                        ? "DIR" : mod.kind == ModManager.Kind.VPK ? "VPK" : "MIX";
                String tagText = mod.kind == ModManager.Kind.FOLDER
                        ? "Folder" : mod.kind == ModManager.Kind.VPK ? "VPK" : "Mixed";
                item(modList, modKey(section, mod),
                        icons.tile(tileText, !mod.enabled), mod.name, null,
                        skin.tag(mod.conflict ? "Conflict" : tagText,
                                mod.conflict ? 0xffe8604f : 0xff5b666f),
                        toggle, null, key);
            }
        }
    }

    /**
     * Separate write path for game-folder mods. It uses the same locking, generation bump and
     * follow-up refresh as runAddon, but reports only an IOException and names the mod in the
     * status.
     */
    private void toggleMod(ModManager.ModEntry mod, boolean enable) {
        if (operationInProgress || destroyed || worker.isShutdown()) return;
        operationInProgress = true;
        refreshGeneration++;
        setRowsEnabled(modList, false);
        updateSelection();
        status.setText((enable ? "Enabling " : "Disabling ") + mod.name + "…");
        worker.execute(() -> {
            try {
                ModManager.setEnabled(mod, enable);
                ui.post(() -> {
                    operationInProgress = false;
                    refresh((enable ? "Enabled " : "Disabled ") + mod.name);
                });
            } catch (IOException failure) {
                ui.post(() -> {
                    operationInProgress = false;
                    refresh("Failed to update " + mod.name + ": " + failure.getMessage());
                });
            }
        });
    }

    /** Finds an addon by id in one of the refreshed lists. */
    private static GmodAddons.Addon find(List<GmodAddons.Addon> list, String id) {
        // The first match by id wins; returns null when the id is absent, which refresh turns into
        // a notice.
        for (GmodAddons.Addon addon : list) {
            if (id.equals(addon.id)) return addon;
        }
        return null;
    }
}
