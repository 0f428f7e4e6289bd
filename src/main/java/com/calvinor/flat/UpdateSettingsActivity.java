/*
 * Builds the update settings screen with Skin and redraws it from UpdateManager snapshots in
 * changed(), which the manager calls while the activity is registered between onResume and
 * onPause. Buttons forward to the manager, or start UpdateDownloadService in the foreground to
 * download or install; what the primary button does depends on the snapshot phase.
 * requestedInstall remembers a tap on Install, so when the manager later reaches CONFIRMATION
 * while the screen is resumed, the system confirmation opens without another tap. Launching with
 * the START extra runs the primary action once, on first creation only.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

/** Thin presentation layer: one manager owns update policy and durable state. */
public final class UpdateSettingsActivity extends Activity implements UpdateManager.Listener {
    /**
     * Invite address opened by openDiscordSupport, and shown as selectable text when no app can
     * open it.
     */
    private static final String DISCORD_SUPPORT_URL = "https://discord.gg/example";
    /**
     * Boolean intent extra; when true, onCreate runs primaryAction once.
     */
    static final String START = "start";
    private UpdateManager updates;
    private TextView status, detail, release;
    private ProgressBar progress;
    private Button primary, check, cancel;
    /**
     * resumed mirrors the lifecycle. requestedInstall is set by the Install tap and cleared when
     * the confirmation is shown, the install is cancelled, the service fails to start, or the
     * phase returns to READY while idle.
     */
    private boolean resumed, requestedInstall;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = UpdateManager.get(this);
        // The "franchise" extra picks the Skin used for every view below.
        Skin skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        ViewGroup screen = skin.screen(getString(R.string.updates_title),
                getString(R.string.updates_installed, BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ABI));

        ToggleButton automatic = skin.toggle(updates.automatic());
        automatic.setContentDescription(getString(R.string.updates_automatic));
        // Each toggle change is stored in the manager right away.
        automatic.setOnCheckedChangeListener((button, enabled) -> updates.setAutomatic(enabled));
        // Tapping the whole row flips the toggle, which in turn fires the listener above.
        screen.addView(skin.row(getString(R.string.updates_automatic), null, automatic,
                () -> automatic.setChecked(!automatic.isChecked())), skin.below(12));
        screen.addView(skin.text(getString(R.string.updates_explanation), 13,
                0xff8d99a3), skin.below(12));

        ViewGroup panel = skin.panel(skin.accent);
        status = skin.text("", 18, 0xffe6eaed);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(skin.accent));
        progress.setIndeterminateTintList(ColorStateList.valueOf(skin.accent));
        panel.addView(progress, skin.below(12));
        detail = skin.text("", 14, 0xff8d99a3);
        panel.addView(detail, skin.below(8));
        primary = skin.primary(getString(R.string.updates_check), this::primaryAction);
        panel.addView(primary, skin.below(16));
        check = skin.secondary(getString(R.string.updates_check), updates::check);
        panel.addView(check, skin.below(8));
        cancel = skin.secondary(getString(R.string.updates_discard), () -> {
            // One button with three meanings, in the same order changed() uses for its label:
            // cancel a running install, pause a busy transfer, or discard the found or downloaded
            // update.
            if (updates.installing()) {
                // Cleared so changed() does not reopen the confirmation.
                requestedInstall = false;
                updates.cancelInstallation();
            } else if (updates.busy()) updates.pause(); else updates.discard();
        });
        panel.addView(cancel, skin.below(8));
        screen.addView(panel, skin.below(24));

        screen.addView(skin.secondary(getString(R.string.updates_releases), () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(UpdateRelease.REPOSITORY + "/releases")));
            } catch (RuntimeException ignored) {
                updates.message(getString(R.string.updates_no_browser));
            }
        }), skin.below(16));
        release = skin.text("", 14, 0xff8d99a3);
        release.setTextIsSelectable(true);
        screen.addView(release, skin.below(16));
        View discord = skin.secondary(getString(R.string.launcher_discord_support),
                this::openDiscordSupport);
        discord.setContentDescription(getString(R.string.launcher_discord_support_description));
        screen.addView(discord, skin.below(24));

        // Draws the current state before any listener callback arrives.
        changed();
        // saved == null keeps a recreated activity, for example after rotation, from repeating the
        // start.
        if (saved == null && getIntent().getBooleanExtra(START, false)) primaryAction();
    }

    private void openDiscordSupport() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(DISCORD_SUPPORT_URL)));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // The dialog shows the address as text so the user can copy it.
            TextView message = (TextView) new AlertDialog.Builder(this)
                    .setTitle(R.string.launcher_discord_support)
                    .setMessage(getString(R.string.launcher_discord_support_unavailable,
                            DISCORD_SUPPORT_URL))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                    .findViewById(android.R.id.message);
            // findViewById can return null, hence the check.
            if (message != null) message.setTextIsSelectable(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The manager notifies the screen only while it is resumed, so changed() here catches up
        // on anything missed while paused.
        updates.listen(this);
        changed();
    }

    @Override
    public void onPause() {
        resumed = false;
        updates.unlisten(this);
        super.onPause();
    }

    private void primaryAction() {
        // The snapshot is read before the busy check; taps while the manager is busy do nothing.
        UpdateManager.Snapshot current = updates.snapshot();
        if (updates.busy()) return;
        switch (current.phase) {
            case IDLE: updates.check(); break;
            case AVAILABLE:
            case PAUSED: startTransfer(false); break;
            case READY:
                try {
                    // requireIdle throws when installing cannot start now; its message is shown
                    // and no transfer starts.
                    UpdateInstaller.requireIdle(this);
                } catch (IOException exception) {
                    updates.message(exception.getMessage());
                    return;
                }
                // Without permission to install packages, the user is sent to this package's
                // unknown-sources settings page and has to tap Install again afterwards.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    updates.message(getString(R.string.updates_permission_help));
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (RuntimeException ignored) {
                        updates.message(getString(R.string.updates_permission_unavailable));
                    }
                    return;
                }
                // Set before the service starts, so the CONFIRMATION phase it reaches later opens
                // the prompt in changed().
                requestedInstall = true;
                startTransfer(true);
                break;
            case CONFIRMATION: showConfirmation(); break;
        }
    }

    /**
     * install true sends the INSTALL action and false sends DOWNLOAD. If starting the service
     * throws, the pending install request is dropped and a message is shown instead.
     */
    private void startTransfer(boolean install) {
        try {
            startForegroundService(new Intent(this, UpdateDownloadService.class)
                    .setAction(install ? UpdateDownloadService.INSTALL
                            : UpdateDownloadService.DOWNLOAD));
        } catch (RuntimeException ignored) {
            requestedInstall = false;
            updates.message(getString(R.string.updates_start_failed));
        }
    }

    private void showConfirmation() {
        // Cleared first so changed() cannot open the same confirmation a second time.
        requestedInstall = false;
        try {
            UpdateInstaller.requireIdle(this);
            // The manager supplies the confirmation intent; a failure is shown through
            // UpdateManager.readable.
            startActivity(updates.confirmation());
        } catch (IOException | RuntimeException exception) {
            updates.message(UpdateManager.readable(exception));
        }
    }

    @Override
    public void changed() {
        UpdateManager.Snapshot current = updates.snapshot();
        status.setText(status(this, current));
        detail.setText(current.message);
        detail.setVisibility(current.message.isEmpty() ? View.GONE : View.VISIBLE);
        boolean downloading = current.phase == UpdateManager.Phase.DOWNLOADING;
        // While active, the primary button is hidden and the progress bar is shown.
        boolean active = downloading || current.phase == UpdateManager.Phase.CHECKING
                || current.phase == UpdateManager.Phase.VERIFYING
                || current.phase == UpdateManager.Phase.INSTALLING;
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        // The bar shows a real percentage only while downloading; the other active phases show an
        // indeterminate bar.
        progress.setIndeterminate(!downloading);
        if (downloading && current.candidate != null) {
            // The multiplication is done in long before dividing. For example, 30 MB of 120 MB
            // gives 30 × 100 / 120 = 25. Candidate.size is always positive, so the division cannot
            // be by zero.
            progress.setProgress((int) (current.downloaded * 100L / current.candidate.size));
        }

        int label;
        switch (current.phase) {
            case AVAILABLE: label = R.string.updates_download; break;
            case PAUSED: label = R.string.updates_resume; break;
            case READY: label = R.string.updates_install; break;
            case CONFIRMATION: label = R.string.updates_confirm; break;
            default: label = R.string.updates_check; break;
        }
        primary.setText(label);
        primary.setVisibility(active ? View.GONE : View.VISIBLE);
        primary.setEnabled(!updates.busy());
        // The extra Check button appears only when a candidate exists and nothing is running,
        // because the primary button then downloads or installs instead of checking.
        check.setVisibility(current.candidate == null || active || updates.installing()
                ? View.GONE : View.VISIBLE);
        check.setEnabled(!updates.busy());
        boolean cancellable = current.phase == UpdateManager.Phase.PAUSED
                || current.phase == UpdateManager.Phase.READY || downloading
                || current.phase == UpdateManager.Phase.VERIFYING || updates.installing();
        cancel.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        cancel.setText(updates.installing() ? R.string.updates_cancel_install
                : updates.busy() ? R.string.updates_pause : R.string.updates_discard);
        // The button is disabled once a cancel has been requested and the manager is still busy,
        // so repeated taps send nothing more.
        cancel.setEnabled(!updates.isCanceled() || !updates.busy());
        release.setText(current.candidate == null ? "" : getString(R.string.updates_release_notes,
                current.candidate.tag, Formatter.formatFileSize(this, current.candidate.size),
                current.candidate.notes));
        // Completes the Install tap: the confirmation opens only while the screen is in front.
        if (resumed && requestedInstall && current.phase == UpdateManager.Phase.CONFIRMATION) {
            showConfirmation();
        }
        // Reaching READY while idle means the install flow ended without a confirmation, so the
        // old request must not fire later.
        if (current.phase == UpdateManager.Phase.READY && !updates.busy()) requestedInstall = false;
    }

    /**
     * Maps a snapshot to its status line. AVAILABLE, READY and DOWNLOADING read the candidate, so
     * those phases need a non-null candidate.
     */
    public static String status(Context context, UpdateManager.Snapshot snapshot) {
        switch (snapshot.phase) {
            case AVAILABLE: return context.getString(R.string.updates_available,
                    snapshot.candidate.tag);
            case READY: return context.getString(R.string.updates_ready,
                    snapshot.candidate.tag);
            case PAUSED: return context.getString(R.string.updates_paused);
            case CHECKING: return context.getString(R.string.updates_checking);
            case DOWNLOADING: return context.getString(R.string.updates_downloading,
                    Formatter.formatFileSize(context, snapshot.downloaded),
                    Formatter.formatFileSize(context, snapshot.candidate.size));
            case VERIFYING: return context.getString(R.string.updates_verifying);
            case INSTALLING: return context.getString(R.string.updates_installing);
            case CONFIRMATION: return context.getString(R.string.updates_confirmation);
            default: return context.getString(R.string.updates_idle);
        }
    }
}
