/*
 * Shows and edits the player's profile as one scrolling screen that render() rebuilds from a fresh
 * PlayerProfile snapshot after most changes, keeping the reader's scroll position. Edits happen in
 * dialogs that write SharedPreferences or files and then re-render. Picked pictures are decoded,
 * squared and saved, and Steam refreshes run on one background thread. Their results come back to
 * the main thread through the ui Handler and show(). The message and messageError pair is the
 * banner state that each render draws, and refreshing disables the refresh row until a result is
 * posted back.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player's profile: name, SteamID, language, country and avatar. Each field has an
 * automatic value and nothing here must be filled in; with a saved Steam sign-in the values
 * come from the Steam account and can be overridden here.
 */
public final class ProfileActivity extends Activity {
    /**
     * Request code for the player's own avatar; onActivityResult uses it to pick the target file,
     * and ignores any code other than these two.
     */
    private static final int PICK_OWN = 1;
    /**
     * Request code for the fallback avatar shown for other players.
     */
    private static final int PICK_DEFAULT = 2;
    private Skin skin;
    /**
     * Bound to the main looper, so results posted from the worker thread touch views only on the
     * UI thread; onDestroy clears whatever is still queued.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread serves both picture saves and Steam refreshes, so these tasks run one at a time
     * in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** A Steam refresh is running; guards against re-entrant taps during the async fetch. */
    private boolean refreshing;
    /** The last outcome (success or failure) of an action, shown prominently until the next one. */
    private String message;
    /**
     * Picks the banner colour: red when true, the skin's accent colour otherwise.
     */
    private boolean messageError;
    /** The screen's container, so re-rendering can restore the scroll position. */
    private ScrollView scroll;
    /** Set once the first resume has checked for an automatic refresh, or when restored. */
    private boolean started;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        // A restored instance counts as already started, so recreating the activity (for example
        // on rotation) does not start a second automatic refresh.
        started = state != null;
    }

    @Override public void onResume() {
        super.onResume();
        // Rendering on every resume also picks up changes made elsewhere, such as signing in on
        // the Steam screen, and shows a banner set by onActivityResult, which runs just before
        // this.
        render();
        // On first arrival, refresh quietly from Steam when the sync says it is due.
        if (started) return;
        // Set before the check, so the automatic refresh is considered at most once per activity
        // instance.
        started = true;
        // Skipped while SteamDownloadService reports itself active.
        if (SteamProfileSync.dueAutomatically(this, PlayerProfile.compute(this))
                && !SteamDownloadService.active()) {
            refreshFromSteam(true);
        }
    }

    @Override public void onDestroy() {
        // Drops pending result posts. A task still running on the worker can post later; show()
        // then stops at its isDestroyed check.
        ui.removeCallbacksAndMessages(null);
        // shutdown lets a running task finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private void render() {
        // Rebuild without losing the reader's place: the refresh status below the fold would
        // otherwise yank the screen to the top the moment it is scrolled to.
        final int scrollY = scroll == null ? 0 : scroll.getScrollY();
        final LinearLayout column = skin.screen("Profile", "How you appear in Garry's Mod. "
                + "With a saved Steam sign-in, your name, ID, country and avatar come from your "
                + "Steam account; you can override them here. Everything also works without Steam. "
                + "Changes apply the next time the game starts.");
        // The cast relies on screen() returning a column whose parent is a ScrollView.
        scroll = (ScrollView) column.getParent();
        final PlayerProfile.Snapshot profile = PlayerProfile.compute(this);
        // A null message means no banner; show(null, …) is how a success clears it.
        if (message != null) {
            final ViewGroup banner = skin.panel(messageError ? 0xFFE8604F : skin.accent);
            final TextView text = skin.text(message, 14, 0xFFE6EAED);
            // A polite live region lets screen readers announce the new outcome without the user
            // moving focus.
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            banner.addView(text);
            column.addView(banner, skin.below(20));
        }

        // Steam account: the authoritative identity source when linked.
        column.addView(skin.section("Steam"), skin.below(24));
        if (profile.linked) {
            column.addView(skin.row("Steam account",
                    profile.steamName != null ? "Signed in as " + profile.steamName : "Signed in",
                    null, null));
            // A fetch time of 0 means Steam data has never been loaded; otherwise the time is
            // shown relative to now at minute resolution, e.g. "5 minutes ago".
            final String freshness = profile.steamFetched == 0
                    ? "Name, country and avatar not loaded yet."
                    : "Last updated " + DateUtils.getRelativeTimeSpanString(profile.steamFetched,
                            System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) + ".";
            // While a refresh runs the row gets no action, so it cannot be tapped again;
            // refreshFromSteam also guards against this itself.
            column.addView(skin.row("Refresh from Steam",
                    refreshing ? "Updating…" : freshness, null,
                    refreshing ? null : () -> refreshFromSteam(false)));
        } else {
            column.addView(skin.row("Sign in to Steam",
                            "Optional. With a saved Steam sign-in, your Steam name, ID, country "
                                    + "and avatar are used automatically.", null,
                            () -> startActivity(new Intent(this, SteamDownloadActivity.class)
                                    .putExtra("franchise",
                                            getIntent().getStringExtra("franchise")))));
        }

        column.addView(skin.section("Identity"), skin.below(28));
        // The literal comes first in equals, so a null source is safe and, like any unknown value,
        // is shown as Default.
        final String nameSource = "custom".equals(profile.nameSource) ? "Custom"
                : "steam".equals(profile.nameSource) ? "Steam" : "Default";
        column.addView(skin.row("Name", profile.name, skin.tag(nameSource, 0xFF8D99A3),
                () -> editName(profile)));
        // Printed as unsigned so that a 64-bit ID with the top bit set appears as a positive
        // number rather than a negative one.
        column.addView(
                skin.row("SteamID", Long.toUnsignedString(profile.steamId64),
                        skin.tag(profile.linked ? "Steam" : "Local", 0xFF8D99A3), null));
        column.addView(skin.text(profile.linked
                        ? "Your Steam account's ID, from your saved sign-in."
                        : "A local ID made on this device. It is used only for your own player "
                                + "in singleplayer and on servers you host; Steam servers always "
                                + "see your real Steam account.", 12.5f, 0xFF8D99A3),
                skin.below(8));
        if (!profile.linked) {
            column.addView(skin.secondary("New local ID", this::newLocalId), skin.below(10));
        }
        // An empty language key stands for keeping the game's own choice; chooseLanguage stores ""
        // for that option.
        column.addView(skin.row("Language", profile.language.isEmpty()
                        ? "Keep in-game language" : SteamLanguages.name(profile.language), null,
                () -> chooseLanguage(profile)), skin.below(12));
        // A custom country gets no suffix; each automatic source is named, and an unrecognised
        // source shows plain "(automatic)".
        final String countrySource = "custom".equals(profile.countrySource) ? ""
                : "steam".equals(profile.countrySource) ? " (automatic: Steam account)"
                : "device".equals(profile.countrySource) ? " (automatic: device region)"
                : " (automatic)";
        column.addView(skin.row("Country", profile.country + countrySource, null,
                () -> editCountry(profile)));

        column.addView(skin.section("Avatar"), skin.below(28));
        final ToggleButton show = skin.toggle(profile.avatarEnabled);
        // Reads the toggle state when it runs, so it saves whatever state the toggle has just
        // changed to.
        final Runnable toggleShow = () -> PlayerProfile.prefs(this).edit()
                .putBoolean("avatar_enabled", show.isChecked()).apply();
        show.setContentDescription("Enable account avatar");
        // Tapping the row flips the toggle, which fires this same listener, so both the switch and
        // the row persist the setting through one path.
        show.setOnCheckedChangeListener((buttonView, checked) -> toggleShow.run());
        column.addView(skin.row("Enable account avatar",
                        "Show your avatar to other players and on the scoreboard.",
                        show, () -> show.setChecked(!show.isChecked())));

        // Your own avatar: your picture, a Steam avatar, or the built-in fallback.
        final String ownText = "custom".equals(profile.avatarSource) ? "Your picture."
                : "steam".equals(profile.avatarSource) ? "Your Steam avatar."
                : !profile.linked ? "No avatar. Choose a picture from this device."
                : profile.steamFetched == 0
                ? "Refresh from Steam to load your Steam avatar."
                : "Your Steam account has no avatar.";
        // avatar() returns the card's text column, so buttons can be added under the description;
        // the card itself is reached through getParent().
        final LinearLayout own = avatar("Your avatar", ownText, profile.avatarPath, "None");
        own.addView(skin.secondary("Choose image…", () -> pick(PICK_OWN)), skin.below(8));
        // Removal is offered only when a custom picture is the active source; when linked, the
        // label says Steam's avatar is what the player gets back.
        if ("custom".equals(profile.avatarSource)) {
            own.addView(skin.secondary(profile.linked ? "Use Steam avatar" : "Remove",
                            () -> remove(PlayerProfile.customAvatar(this))), skin.below(8));
        }
        column.addView((View) own.getParent(), skin.below(16));

        // The fallback shown for others in multiplayer (bots and unmapped players).
        final String fallbackText = profile.defaultAvatarPath == null
                ? "Built-in." : "Your picture.";
        final LinearLayout fallback = avatar("Default avatar (for others)", fallbackText,
                profile.defaultAvatarPath, "Built-in");
        fallback.addView(skin.secondary("Choose image…", () -> pick(PICK_DEFAULT)), skin.below(8));
        // The fallback has no source field: a non-null path means the player's own picture is set,
        // and null means the built-in one.
        if (profile.defaultAvatarPath != null) {
            fallback.addView(skin.secondary("Use built-in",
                            () -> remove(PlayerProfile.defaultAvatar(this))), skin.below(8));
        }
        column.addView((View) fallback.getParent(), skin.below(20));
        column.addView(skin.text("The default avatar is shown for players whose own avatar isn't "
                + "available: bots, and players on servers you host or on your LAN.", 12.5f,
                0xFF8D99A3), skin.below(8));

        // Rebuilding the rows can move them; restore where the reader was browsing.
        // The scroll is posted so that it runs after the new rows are laid out. Scrolling earlier
        // would clamp to the height of an empty view.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /**
     * Builds a row with a 96dp square preview on the left and the title and description stacked on
     * the right, and returns that text column.
     */
    private LinearLayout avatar(String title, String description, String path, String empty) {
        final LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.TOP);
        final FrameLayout preview = new FrameLayout(this);
        preview.setBackground(new ColorDrawable(skin.SURFACE));
        // decodeFile yields null for a missing or unreadable file, which falls through to the
        // placeholder showing the empty label.
        final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            final ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
            image.setContentDescription(title);
            preview.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            final TextView placeholder = skin.label(empty, 0xFF5B666F);
            placeholder.setGravity(Gravity.CENTER);
            preview.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        card.addView(preview, new LinearLayout.LayoutParams(skin.dp(96), skin.dp(96)));
        final LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(skin.text(title, 15, 0xFFE6EAED));
        final TextView explain = skin.text(description, 12.5f, 0xFF8D99A3);
        explain.setPadding(0, skin.dp(2), 0, 0);
        text.addView(explain);
        // Width 0 with weight 1 lets the text take whatever width the 96dp preview leaves.
        final LinearLayout.LayoutParams grow =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        grow.leftMargin = skin.dp(16);
        card.addView(text, grow);
        // The caller adds buttons under the description and then adds the card (this column's
        // parent) to the screen.
        return text;
    }

    /**
     * Always stores the banner state, even after destruction, but only re-renders while the
     * activity is alive.
     */
    private void show(String text, boolean error) {
        message = text;
        messageError = error;
        if (isDestroyed()) return;
        render();
    }

    /**
     * Pads a dialog's input field 24dp on each side and 8dp above.
     */
    private View inset(View field) {
        final FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(skin.dp(24), skin.dp(8), skin.dp(24), 0);
        wrap.addView(field);
        return wrap;
    }

    /** Program-made identity is a deliberate, confirmed act — not one stray tap. */
    private void newLocalId() {
        new AlertDialog.Builder(this).setTitle("Get a new local ID?").setMessage(
                        "Addons that save data per player (money, ranks, props, saved progress) "
                                + "will see you as a new player on your own games and servers. "
                                + "Your old local ID can't be restored.")
                .setPositiveButton("New ID", (d, which) -> {
                    // The confirm button is the only place this call is made with true.
                    PlayerProfile.localSteamId(this, true);
                    show("New local ID made. It applies the next time the game starts.", false);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void editName(PlayerProfile.Snapshot profile) {
        // The name lives under gmod_player_name in the "settings" preferences, while country,
        // language and avatar_enabled go through PlayerProfile.prefs.
        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        final EditText input = skin.input(profile.steamName == null ? "unnamed"
                : profile.steamName, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setContentDescription("Player name");
        // Pre-filled with the stored override if any, else the currently shown name;
        // select-all-on-focus lets one keystroke replace it.
        input.setText(prefs.getString("gmod_player_name", profile.name));
        input.setSelectAllOnFocus(true);
        final String guidance = !profile.linked
                ? "The name other players see in multiplayer."
                : profile.steamName != null
                ? "Your Steam name is “" + profile.steamName
                + "”. Save a different name to use it in Garry's Mod instead."
                : "Refresh from Steam to use your Steam name, or set a name here.";
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Name")
                .setMessage(guidance).setView(inset(input))
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null);
        // When linked, the neutral button drops the override so the Steam name applies; unlinked,
        // it stores the literal "unnamed" instead of removing the key.
        if (profile.linked) {
            dialog.setNeutralButton("Use Steam name", (d, which) -> {
                prefs.edit().remove("gmod_player_name").apply();
                render();
            });
        } else {
            dialog.setNeutralButton("Use default", (d, which) -> {
                prefs.edit().putString("gmod_player_name", "unnamed").apply();
                render();
            });
        }
        // The dialog is created before its buttons are rewired, because a builder's positive
        // listener would always dismiss the dialog.
        final AlertDialog prompt = dialog.create();
        // Replacing the Save button's click listener after showing keeps the dialog open when
        // validation fails. PlayerName.validate throws IllegalArgumentException, whose message
        // appears as the field error.
        prompt.setOnShowListener(d -> prompt.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    try {
                        prefs.edit().putString("gmod_player_name",
                                PlayerName.validate(input.getText().toString())).apply();
                        prompt.dismiss();
                        render();
                    } catch (IllegalArgumentException e) {
                        input.setError(e.getMessage());
                    }
                }));
        prompt.show();
    }

    private void editCountry(PlayerProfile.Snapshot profile) {
        final SharedPreferences prefs = PlayerProfile.prefs(this);
        final EditText input = skin.input(profile.country,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The length filter caps input at two characters and AllCaps upper-cases each one as it is
        // typed, e.g. "de" becomes "DE".
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2),
                new InputFilter.AllCaps()});
        input.setContentDescription("Country code");
        // Pre-filled only with a stored override, so an automatic country leaves the field empty.
        input.setText(prefs.getString("country", ""));
        final AlertDialog prompt = new AlertDialog.Builder(this).setTitle("Country")
                .setMessage("Two-letter country code, such as US, DE or BR. Automatic uses your "
                        + "Steam account's country, else this device's region.")
                .setView(inset(input)).setPositiveButton("Save", null)
                .setNeutralButton("Automatic", (d, which) -> {
                    prefs.edit().remove("country").apply();
                    render();
                })
                .setNegativeButton("Cancel", null).create();
        prompt.setOnShowListener(d -> prompt.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    try {
                        final String value = input.getText().toString().trim();
                        // Saving an empty field is the same as pressing Automatic: the override is
                        // removed.
                        if (value.isEmpty()) {
                            prefs.edit().remove("country").apply();
                        } else {
                            // PlayerProfile.country may reject the code with
                            // IllegalArgumentException; the catch below shows its message and the
                            // dialog stays open.
                            prefs.edit().putString("country",
                                    PlayerProfile.country(value)).apply();
                        }
                        prompt.dismiss();
                        render();
                    } catch (IllegalArgumentException e) {
                        input.setError(e.getMessage());
                    }
                }));
        prompt.show();
    }

    private void chooseLanguage(PlayerProfile.Snapshot profile) {
        final String[] keys = SteamLanguages.gmodKeys();
        // Index 0 is the keep-in-game option, so each key sits one position after its index in
        // keys.
        final String[] labels = new String[keys.length + 1];
        labels[0] = "Keep in-game language";
        for (int i = 0; i < keys.length; i++) {
            labels[i + 1] = SteamLanguages.name(keys[i]);
        }
        final List<String> all = Arrays.asList(keys);
        // indexOf gives -1 for an empty or unknown language, which becomes 0 and selects the
        // keep-in-game option; a language third in keys (index 2) selects item 3.
        final int current = all.indexOf(profile.language) + 1;
        new AlertDialog.Builder(this).setTitle("Language")
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    // Undoes the offset: choice 0 stores "" and choice n stores keys[n - 1].
                    final String chosen = which == 0 ? "" : keys[which - 1];
                    PlayerProfile.prefs(this).edit()
                            .putString("language", chosen).apply();
                    d.dismiss();
                    show(which == 0 ? "Garry's Mod keeps the language set in its own menu."
                                    : "Garry's Mod starts in " + labels[which]
                                    + " next time. You can still change it in the game's menu.",
                            false);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void pick(int request) {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for an image the app can open as a
        // stream; the request code records which avatar it replaces.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException | SecurityException e) {
            show("No picture picker is available on this device.", true);
        }
    }

    private void remove(File target) {
        try {
            // Deleting a missing file is not an error. Success clears the banner and re-renders
            // from a freshly computed profile.
            Files.deleteIfExists(target.toPath());
            show(null, false);
        } catch (IOException e) {
            show("Could not remove the picture.", true);
        }
    }

    @Override public void onActivityResult(int request, int result, Intent picked) {
        super.onActivityResult(request, result, picked);
        // Ignores other request codes, a cancelled picker and results without a URI.
        if ((request != PICK_OWN && request != PICK_DEFAULT)
                || result != RESULT_OK || picked == null || picked.getData() == null) {
            return;
        }
        final Uri source = picked.getData();
        // The target file is chosen on the UI thread before the work is handed to the worker.
        final File target = request == PICK_OWN ? PlayerProfile.customAvatar(this)
                : PlayerProfile.defaultAvatar(this);
        // Not rendered here: onResume runs right after this method and draws the banner.
        message = "Saving picture…";
        messageError = false;
        worker.execute(() -> {
            String outcome;
            boolean failed;
            try {
                // IOExceptions raised by decodePicked carry player-facing text, which the banner
                // shows as is.
                PlayerProfile.savePng(PlayerProfile.squareAvatar(decodePicked(source)), target);
                outcome = "Picture saved. It applies the next time the game starts.";
                failed = false;
            } catch (IOException e) {
                outcome = e.getMessage() != null ? e.getMessage()
                        : "Could not read that picture.";
                failed = true;
            } catch (RuntimeException | OutOfMemoryError e) {
                // OOM is an Error, not a RuntimeException: a pathologically large picture must
                // not crash the app while it works on a background thread.
                outcome = "Could not read that picture.";
                failed = true;
            }
            final String report = outcome;
            final boolean warn = failed;
            // Fields and views are only touched back on the main thread.
            ui.post(() -> show(report, warn));
        });
    }

    /**
     * Decodes a picked picture with its EXIF rotation applied, so camera photos are upright.
     * Large pictures are sampled down while decoding rather than allocated at full size first.
     */
    private Bitmap decodePicked(Uri source) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        try (InputStream in = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Non-positive dimensions mean the decoder did not recognise the data as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("That file is not a picture this device can read.");
        }
        final int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        final int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Halve while a further halving still leaves the short side at 184px or more, or while
        // the long side is over 4096px.
        while (shortSide / (sample * 2) >= 184 || longSide / sample > 4096) sample *= 2;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap decoded;
        // The stream is opened again because the first pass used up the previous one.
        try (InputStream in = resolver.openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("That file is not a picture this device can read.");
        }
        int rotation = 0;
        // A third stream for EXIF; errors reading it, or a null stream, leave rotation at 0.
        try (InputStream in = resolver.openInputStream(source)) {
            if (in != null) {
                final int orientation = new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotations are mapped; any other orientation value leaves the
                // picture as decoded.
                rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (IOException | RuntimeException e) {
            // missing metadata is not an error; the picture is
        }
        if (rotation == 0) return decoded;
        final Matrix upright = new Matrix();
        upright.postRotate(rotation);
        // Rotating by 90 or 270 swaps width and height; filtering smooths the resampled pixels.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), upright,
                true);
    }

    private void refreshFromSteam(boolean automatic) {
        // Also returns when a sync started elsewhere reports itself running, so the same process
        // never runs two refreshes.
        if (refreshing || SteamProfileSync.running()) return;
        refreshing = true;
        // The render this triggers already sees refreshing set, so the refresh row shows
        // "Updating…" with no action.
        show("Updating from Steam…", false);
        // The application context, so the background work does not hold on to this activity.
        final Context app = getApplicationContext();
        worker.execute(() -> {
            String outcome;
            boolean failed;
            try {
                SteamProfileSync.refresh(app);
                // An automatic success yields a null message, which clears the "Updating from
                // Steam…" banner instead of replacing it.
                outcome = automatic ? null : "Updated from Steam.";
                failed = false;
            } catch (Exception e) {
                // I/O failures explain themselves; anything else gets a generic message.
                final String detail = e instanceof IOException && e.getMessage() != null
                        ? e.getMessage() : "Could not reach Steam.";
                // For example, an IOException with the message "Timed out." becomes "Timed out.
                // Your saved profile is unchanged."
                outcome = detail + " Your saved profile is unchanged.";
                failed = true;
            }
            final String result = outcome;
            final boolean warn = failed;
            ui.post(() -> {
                // Cleared before show() so the re-render restores the refresh row's action and
                // freshness text.
                refreshing = false;
                show(result, warn);  // automatic success repaints quietly; failure is shown
            });
        });
    }
}
