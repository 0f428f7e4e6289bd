/*
 * Builds one screen of account, Steam Guard, download and progress controls, and drives the
 * download service only through static calls on SteamDownloadService. Each button reads the
 * current field values, passes them to the service, and shows any thrown message in the error
 * line. While the activity is in the foreground, a runnable reposts itself every 500 ms and
 * redraws the status text, the progress bar, the Steam Guard panel and which buttons are enabled
 * or visible. Apart from the views, the only state the screen keeps is the last finished sign-in
 * message, which it holds after the service's copy is cleared.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

/** The Steam screen: sign in, Steam Guard, game and Workshop downloads, and their progress. */
public final class SteamDownloadActivity extends Activity {
    /**
     * Opaque ARGB colours for normal, secondary and error text.
     */
    private static final int TEXT = 0xFFE6EAED, SECONDARY = 0xFF8D99A3, ERROR = 0xFFE8604F;

    /**
     * Bound to the main looper, so the refresh runnable and its reposts run on the UI thread that
     * owns the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Skin skin;
    private String franchise;
    private EditText account, password, code, workshop;
    private CheckBox remember, packed;
    private Spinner language;
    private TextView accountStatus, challenge, status, error;
    private LinearLayout guard;
    private ProgressBar bar;
    private Button pause, resume, discard, queue, access;
    /**
     * Holds the last finished sign-in message after the service clears its own copy. It starts
     * empty, so nothing shows until a sign-in ends or the user signs out.
     */
    private String shownSignIn = "";

    /**
     * Each run redraws and then schedules itself again. onResume starts this loop and onPause
     * removes it, so polling happens only while the screen is visible.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            // The service sends no broadcasts, so the screen polls it while in the foreground.
            ui.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The franchise extra chooses the skin and is passed on to the Workshop queue screen; it
        // is null when the intent has no such extra.
        franchise = getIntent().getStringExtra("franchise");
        skin = Skin.of(this, franchise);
        LinearLayout root = skin.screen("Steam", "Sign in with the Steam account that owns the game, then download the game or Workshop content.");

        root.addView(skin.section("Account"), skin.below(12));
        // A name in the credential store takes priority. When the store returns an empty name, the
        // field is filled from the service's saved-or-anonymous credentials.
        String stored = new SteamCredentialStore(this).username();
        account = skin.input("Steam account name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        account.setText(stored.isEmpty() ? SteamDownloadService.savedOrAnonymous(this).username : stored);
        root.addView(account, skin.below(4));
        password = skin.input("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password, skin.below(4));
        remember = skin.check("Remember Steam sign-in on this device");
        // Remember is checked every time the screen opens, whatever was chosen last time.
        remember.setChecked(true);
        root.addView(remember, skin.below(4));
        LinearLayout accountButtons = row();
        accountButtons.addView(skin.primary("Sign in", this::signIn));
        accountButtons.addView(skin.secondary("Sign out", this::signOut));
        root.addView(accountButtons, skin.below(8));
        accountStatus = skin.text("", 14, SECONDARY);
        root.addView(accountStatus, skin.below(6));

        // Hidden or shown by render according to whether the service reports a Steam Guard
        // challenge.
        guard = skin.panel(skin.accent);
        challenge = skin.text("", 14, TEXT);
        guard.addView(challenge);
        code = skin.input("Steam Guard code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        guard.addView(code, skin.below(6));
        LinearLayout guardButtons = row();
        guardButtons.addView(skin.primary("Submit code", () -> {
            SteamDownloadService.submitCode(code.getText().toString());
            // The field is cleared after sending, so the same code is not submitted a second time
            // by accident.
            code.setText("");
        }));
        // Cancelling the Steam Guard prompt pauses the service; there is no separate cancel call.
        guardButtons.addView(skin.secondary("Cancel", SteamDownloadService::pause));
        guard.addView(guardButtons, skin.below(6));
        root.addView(guard, skin.below(12));

        root.addView(skin.section("Download"), skin.below(12));
        root.addView(skin.text("Game language", 14, SECONDARY), skin.below(4));
        language = skin.spinner(SteamLanguages.downloadNames());
        root.addView(language, skin.below(2));
        workshop = skin.input("Workshop item ID or link (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        String item = getIntent().getStringExtra("workshop_item");
        if (item != null) workshop.setText(item);
        root.addView(workshop, skin.below(8));
        packed = skin.check("Keep addons packed (content_N.gma)");
        // The initial state is set before the listener is attached, so loading the saved value
        // does not write it back through setPackedAddons.
        packed.setChecked(SteamDownloadService.packedAddons(this));
        packed.setOnCheckedChangeListener((view, checked) -> {
            // A setting that could not be saved puts the box back.
            if (!SteamDownloadService.setPackedAddons(this, checked)) view.setChecked(!checked);
        });
        root.addView(packed, skin.below(4));
        root.addView(skin.primary("Download", this::download), skin.below(8));
        access = skin.secondary("Grant storage access", this::grantAccess);
        root.addView(access, skin.below(6));

        root.addView(skin.section("Progress"), skin.below(12));
        status = skin.text("", 14, TEXT);
        root.addView(status, skin.below(4));
        bar = skin.progress();
        // The bar counts in thousandths, and render scales bytes done to this 0–1000 range.
        bar.setMax(1000);
        root.addView(bar, skin.below(6));
        error = skin.text("", 14, ERROR);
        root.addView(error, skin.below(4));
        LinearLayout run = row();
        pause = skin.secondary("Pause", SteamDownloadService::pause);
        resume = skin.secondary("Resume", this::resume);
        discard = skin.secondary("Discard", this::discard);
        run.addView(pause);
        run.addView(resume);
        run.addView(discard);
        root.addView(run, skin.below(6));
        queue = skin.secondary("Open Workshop queue", () -> startActivity(
                new Intent(this, WorkshopQueueActivity.class).putExtra("franchise", franchise)));
        root.addView(queue, skin.below(6));
        // Draws once so the views are correct before onResume posts the first refresh.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ui.post(refresh);
    }

    @Override
    protected void onPause() {
        // Callbacks are removed before the activity pauses, so no redraw runs against a screen
        // that is no longer visible.
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    private void render() {
        boolean active = SteamDownloadService.active();
        String question = SteamDownloadService.challenge();
        // The Steam Guard panel appears only when the challenge text is non-empty.
        guard.setVisibility(question.isEmpty() ? View.GONE : View.VISIBLE);
        challenge.setText(question);
        // A finished sign-in's outcome is shown once and then cleared from the service.
        String signIn = SteamDownloadService.signInMessage();
        if (!SteamDownloadService.signingIn() && !signIn.isEmpty()) {
            shownSignIn = signIn;
            SteamDownloadService.clearSignInMessage();
        }
        // While a sign-in is running, its live message is shown. Afterwards the saved shownSignIn
        // is shown, which also carries the sign-out notice.
        accountStatus.setText(SteamDownloadService.signingIn() ? signIn : shownSignIn);
        // During sign-in the download status and bar are blanked, so a stale download state is not
        // shown next to the sign-in.
        if (SteamDownloadService.signingIn()) {
            status.setText("");
            bar.setProgress(0);
        } else {
            status.setText(SteamDownloadService.status(this));
            long total = SteamDownloadService.total(this);
            long done = SteamDownloadService.completed(this);
            // Per-mille progress. For example, done 3,000,000 of total 4,000,000 gives
            // 3,000,000,000 / 4,000,000 = 750. A total of 0 gives 0 and avoids dividing by zero,
            // and the min caps the value at 1000 if done goes past total.
            bar.setProgress(total > 0 ? (int) Math.min(1000, done * 1000 / total) : 0);
        }
        // A non-empty "token" preference marks a saved download that can be resumed or discarded.
        boolean saved = !SteamDownloadService.prefs(this).getString("token", "").isEmpty();
        pause.setEnabled(SteamDownloadService.canPause());
        // Resume needs the service to be idle and either a saved download or a pending activation.
        // Discard also needs a saved download and no discard already running.
        resume.setEnabled(!active && (saved || SteamDownloadService.activationPending(this)));
        discard.setEnabled(!active && !SteamDownloadService.discarding() && saved);
        // The queue button appears when a queue is stored or the service is waiting for the user
        // to select items.
        queue.setVisibility(SteamDownloadService.hasQueue(this) || SteamDownloadService.awaitingSelection()
                ? View.VISIBLE : View.GONE);
        // The access button is hidden once LocalFolder reports that storage access is granted.
        access.setVisibility(LocalFolder.hasAccess(this) ? View.GONE : View.VISIBLE);
    }

    private SteamDownloadService.Credentials credentials() {
        // The account name is trimmed but the password is passed exactly as typed, spaces
        // included.
        return new SteamDownloadService.Credentials(account.getText().toString().trim(),
                password.getText().toString(), remember.isChecked());
    }

    private void signIn() {
        try {
            SteamDownloadService.signIn(this, credentials());
            // The password is cleared only after the service accepts the request; after a failure
            // it stays so the user can retry.
            password.setText("");
            error.setText("");
        } catch (Exception failure) {
            error.setText(failure.getMessage());
        }
        render();
    }

    private void signOut() {
        // Sign-out clears only the stored credentials and the name field. The notice goes into
        // shownSignIn so render shows it as the account status.
        new SteamCredentialStore(this).clear();
        account.setText("");
        shownSignIn = "Signed out of Steam on this device.";
        render();
    }

    private void download() {
        String text = workshop.getText().toString().trim();
        // A Workshop link is reduced to its id; any other text goes to the service, which checks it.
        String link = text.isEmpty() ? null : WorkshopLinks.itemId(text);
        // For example, a link from which WorkshopLinks.itemId extracts an id sends that id; text
        // it cannot parse is sent unchanged, and empty text stays empty.
        String id = link != null ? link : text;
        // Math.max turns the spinner's -1 (no selection) into 0, so the first language key is used
        // instead of indexing out of bounds.
        String key = SteamLanguages.KEYS[Math.max(0, language.getSelectedItemPosition())];
        try {
            // The last argument is false here, for a new download; resume passes true.
            SteamDownloadService.start(this, GameContentProfile.DEFAULT.id, id, key, credentials(), false);
            // After a successful start, the field is rewritten to the bare id extracted from the
            // link.
            if (link != null) workshop.setText(link);
            password.setText("");
            error.setText("");
        } catch (Exception failure) {
            error.setText(failure.getMessage());
        }
        render();
    }

    private void resume() {
        SharedPreferences values = SteamDownloadService.prefs(this);
        // With an empty account field, resume uses the saved or anonymous credentials instead of
        // the form.
        SteamDownloadService.Credentials request = account.getText().toString().trim().isEmpty()
                ? SteamDownloadService.savedOrAnonymous(this) : credentials();
        try {
            // Profile, Workshop id and language come from the preferences of the earlier download,
            // falling back to the default profile, an empty id and "english".
            SteamDownloadService.start(this, values.getString("profile", GameContentProfile.DEFAULT.id),
                    values.getString("workshop", ""), values.getString("language", "english"), request, true);
            password.setText("");
            error.setText("");
        } catch (Exception failure) {
            error.setText(failure.getMessage());
        }
        render();
    }

    private void discard() {
        // The callback shows the failure text or clears the error line when it gets null, then
        // redraws. The render that follows shows the state while the discard is in progress.
        SteamDownloadService.discard(this, failure -> {
            error.setText(failure == null ? "" : failure);
            render();
        });
        render();
    }

    private void grantAccess() {
        try {
            // Opens this app's all-files-access settings page. If starting it throws, for example
            // because no activity handles it, the general all-files-access list opens instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException unavailable) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * A horizontal row with default settings, used to place buttons side by side.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }
}
