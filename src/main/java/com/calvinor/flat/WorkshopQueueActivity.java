/*
 * Loads a Workshop download queue on a single background worker and posts the result to the main
 * thread. If the download service is running and is not waiting for a selection, it uses the
 * service's live queue. Otherwise it reads the saved queue, marks each entry by what is already
 * installed, and measures free space. In the review phase the user picks entries and a mode, and
 * begin() saves that plan on the worker before handing it to the service. After that the screen
 * shows item and overall progress, redrawn every 500 ms by a self-posting runnable. The queue and
 * its flags are read and changed on the UI thread only; worker tasks hand back plain values
 * through posted callbacks.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Workshop collection screen. It first reviews a pending selection,
 * then shows the download progress of the chosen items.
 */
public final class WorkshopQueueActivity extends Activity {

	/**
	 * Text and status colours for the summary and the per-addon rows.
	 */
	private static final int TEXT = 0xFFE6EAED;
	private static final int MUTED = 0xFF8D99A3;
	/**
	 * OK marks installed or finished entries, DIM marks entries that cannot be downloaded, and
	 * ERROR marks failures and storage warnings.
	 */
	private static final int OK = 0xFF86C96F; private static final int DIM = 0xFF5B666F; private static final int ERROR = 0xFFE8604F;

	/**
	 * Set by start(), which must run before any view helper below, since they all build their
	 * views through it.
	 */
	private Skin skin;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so loads and saves run one at a time in the order they are submitted.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * destroyed stops posted callbacks from touching views after onDestroy. loading stops render()
	 * from starting a second load. reviewing is true only while a loaded queue is in its REVIEW
	 * phase.
	 */
	private boolean destroyed, loading, reviewing;

	private WorkshopQueue queue;
	/**
	 * -1 means free space is unknown, and every space check below is skipped while it is negative.
	 */
	private long usable = -1;
	/**
	 * A message shown at the top of the summary; load() never clears it, only resume() does.
	 */
	private String error;

	private TextView title, summary, space, note, itemText, overallText, clear, cancel;
	private CheckBox linked;
	private ProgressBar itemBar, overallBar;
	private Button downloadMissing, downloadAll, downloadSelected, pause, resume, retry;
	private LinearLayout reviewControls, runControls, checklistControls;
	private ListView list;
	private BaseAdapter adapter;
	/**
	 * render() rebuilds rows only when its computed signature differs from this; resetting it to
	 * "" forces a rebuild.
	 */
	private String signature = "";
	/**
	 * The entries currently shown in the list, in display order, read by the adapter.
	 */
	private final List<WorkshopQueue.Entry> rows = new ArrayList<>();

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			render();
			// Reschedules itself, so one post in onResume keeps the screen redrawing until onPause
			// removes it.
			ui.postDelayed(this, 500);
		}
	};

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Called first because it creates the skin that every text, button and check helper uses.
		LinearLayout root = start("Workshop collection");

		title = text("", 17, TEXT);
		root.addView(title, below(4));

		summary = text("", 13.5f, TEXT);
		root.addView(summary, below(8));
		space = text("", 13.5f, MUTED);
		root.addView(space, below(6));

		linked = check("Include linked collections");
		linked.setOnClickListener(v -> {
			// Changing scope reapplies the MISSING preset, so any manual picks are replaced by the
			// default selection for the new scope.
			if (queue != null && reviewing) {
				queue.setIncludeLinked(linked.isChecked());
				queue.select(WorkshopQueue.Mode.MISSING);
				signature = "";
				render();
			}
		});
		root.addView(linked, below(6));
		note = text("", 13, MUTED);
		root.addView(note, below(6));

		reviewControls = vertical();
		downloadMissing = primary("Download missing and outdated", () -> begin(WorkshopQueue.Mode.MISSING));
		reviewControls.addView(downloadMissing, below(12));
		downloadAll = secondary("Download all",
				() -> begin(WorkshopQueue.Mode.ALL));
		reviewControls.addView(downloadAll, below(8));
		downloadSelected = secondary("Download selected", () -> begin(null));
		reviewControls.addView(downloadSelected, below(8));
		cancel = link("Cancel this download", this::cancel);
		reviewControls.addView(cancel, below(4));
		root.addView(reviewControls);

		runControls = vertical();
		itemText = text("", 13.5f, TEXT);
		runControls.addView(itemText, below(10));
		itemBar = bar();
		runControls.addView(itemBar, barParams());
		overallText = text("", 13.5f, TEXT);
		runControls.addView(overallText, below(10));
		overallBar = bar();
		runControls.addView(overallBar, barParams());
		LinearLayout buttons = new LinearLayout(this);
		pause = secondary("Pause", SteamDownloadService::pause);
		resume = secondary("Resume", this::resume);
		retry = secondary("Retry failed", this::retryFailed);
		// Each button gets equal weight and shares the row's width; every button after the first
		// gets an 8 dp left margin.
		for (Button b : new Button[] { pause, resume, retry }) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			if (buttons.getChildCount() > 0) p.leftMargin = dp(8);
			buttons.addView(b, p);
		}
		runControls.addView(buttons, below(12));
		clear = link("Clear this list", this::clearFinished);
		runControls.addView(clear, below(4));
		root.addView(runControls);

		checklistControls = new LinearLayout(this);
		checklistControls.addView(link("Select all", () -> pick(true)));
		checklistControls.addView(link("Select none", () -> pick(false)));
		root.addView(checklistControls, below(14));

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int index) {
				return rows.get(index);
			}

			@Override
			public long getItemId(int index) {
				return rows.get(index).id;
			}

			@Override
			public View getView(int index, View view, ViewGroup parent) {
				// A recycled view carries its Row in its tag, set in the Row constructor.
				Row row = view == null ? new Row() : (Row) view.getTag();
				row.bind(rows.get(index));
				return row.view;
			}
		};
		// The whole control column becomes a non-selectable header above the entry rows, so it
		// scrolls with them.
		showList(root, adapter);
		load();
	}

	/**
	 * Reads the queue off the UI thread, then applies the queue, the free space and any error
	 * together in one posted callback.
	 */
	private void load() {
		loading = true;
		worker.execute(() -> {
			WorkshopQueue loaded = null;
			long free = -1;
			String problem = null;
			try {
				if (SteamDownloadService.active() && !SteamDownloadService.awaitingSelection()) loaded = SteamDownloadService.liveQueue();
				else {
					loaded = SteamDownloadService.savedQueue(this);
					// If the stored profile id matches no profile, the queue is shown without
					// install marks and free space stays unknown.
					GameContentProfile profile = GameContentProfile.forId(SteamDownloadService.prefs(this).getString("profile", ""));
					if (loaded != null && profile != null) {
						File content = Storage.content(this, profile);
						// Garry's Mod installs are read from the content directory itself; other
						// games are read from their game directory's custom folder.
						if (profile == GameContentProfile.GARRYSMOD)
							loaded.annotate(GmodAddons.installed(content));
						else
							loaded.annotate(SteamWorkshopInstall.installed(SteamFiles.inside(content, profile.gameDir + "/custom")));
						free = content.getUsableSpace();
					}
				}
			} catch (Exception e) {
				// Exceptions without a message are reported by their simple class name.
				problem = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				free = -1;
			}
			// Effectively final copies, so the posted lambda can capture them.
			WorkshopQueue ready = loaded;
			long usableSpace = free;
			String fault = problem;
			ui.post(() -> {
				if (destroyed) return;
				loading = false;
				queue = ready;
				usable = usableSpace;
				// A failed load replaces the error; a clean load leaves any earlier error on
				// screen.
				if (fault != null) error = fault;
				reviewing = queue != null && queue.phase == WorkshopQueue.Phase.REVIEW;
				if (queue != null) linked.setChecked(queue.includeLinked);
				signature = "";
				render();
			});
		});
	}

	/**
	 * A null mode keeps the user's manual checklist selection, which is how Download selected
	 * works. The plan is refused if nothing is selected, or if the needed bytes exceed known free
	 * space; for example, needing 3 GiB with 2 GiB free shows the storage error.
	 */
	private void begin(WorkshopQueue.Mode mode) {
		if (queue == null || !reviewing) return;
		if (mode != null) queue.select(mode);
		WorkshopQueue.Summary selection = queue.summary();
		if (selection.selected == 0) {
			error = "Nothing is selected.";
			render();
			return;
		}
		if (usable >= 0 && selection.neededBytes > usable) {
			error = "Not enough free storage: this needs about " + GmodAddons.sizeText(selection.neededBytes)
					+ ", " + GmodAddons.sizeText(usable) + " is free. Deselect items or free up space.";
			render();
			return;
		}
		WorkshopQueue toStart = queue;
		// Set before saving so the saved plan records DOWNLOADING; it is put back to REVIEW if the
		// save fails.
		toStart.phase = WorkshopQueue.Phase.DOWNLOADING;
		// Save the selected plan off the UI thread before the service picks it up.
		worker.execute(() -> {
			String saveError = null;
			try {
				toStart.save(SteamDownloadService.queueFile(this));
			} catch (Exception e) {
				saveError = "Could not save the selection: " + e.getMessage();
			}
			String failed = saveError;
			ui.post(() -> {
				if (destroyed) return;
				if (failed != null) {
					toStart.phase = WorkshopQueue.Phase.REVIEW;
					error = failed;
					render();
					return;
				}
				reviewing = false;
				// When choose(true) returns false, resume() starts the service from the saved
				// plan; either way load() then fetches the queue in its new phase.
				if (!SteamDownloadService.choose(true)) resume();
				load();
			});
		});
	}

	private void cancel() {
		// If choose(false) returns true the screen closes at once; otherwise the saved queue is
		// discarded and the callback either shows the failure or closes the screen.
		if (SteamDownloadService.choose(false)) {
			finish();
			return;
		}
		SteamDownloadService.discard(this, failure -> {
			if (failure != null) {
				error = failure;
				if (!destroyed) render();
			} else if (!destroyed) finish();
		});
	}

	/**
	 * Clears the error first, so a successful start leaves a clean summary; a failed start puts
	 * its message back with a hint about signing in.
	 */
	private void resume() {
		error = null;
		try {
			SharedPrefsView prefs = new SharedPrefsView();
			SteamDownloadService.start(this, prefs.profile, prefs.workshop, prefs.language,
					SteamDownloadService.savedOrAnonymous(this), true);
		} catch (Exception e) {
			error = e.getMessage() + " Resume from the Steam screen if a sign-in is needed.";
		}
		render();
	}

	private void retryFailed() {
		// Does nothing while the service runs, so entries are not reset under an active download.
		if (queue == null || SteamDownloadService.active()) return;
		WorkshopQueue toResume = queue;
		// Entries are reset here on the UI thread, which render() reads them on; only the save
		// runs on the worker.
		long failed = toResume.retryFailed();
		worker.execute(() -> {
			String failure = null;
			try {
				// A zero reset count is reported as an error and nothing is saved.
				if (failed == 0) failure = "No failed items.";
				else toResume.save(SteamDownloadService.queueFile(this));
			} catch (Exception e) {
				failure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			}
			String result = failure;
			ui.post(() -> {
				if (destroyed) return;
				if (result != null) {
					error = result;
					render();
				} else {
					// Only after the reset queue is saved is the service restarted and the queue
					// reloaded.
					resume();
					load();
				}
			});
		});
	}

	private void clearFinished() {
		// Only allowed while idle; a successful discard closes the screen, and a failure shows its
		// message.
		if (SteamDownloadService.active()) return;
		SteamDownloadService.discard(this, failure -> {
			if (failure != null) {
				error = failure;
				if (!destroyed) render();
			} else if (!destroyed) finish();
		});
	}

	private void pick(boolean selected) {
		if (queue == null || !reviewing) return;
		// Applies the choice to every entry in the queue, not only the visible rows, through
		// setSelected.
		for (WorkshopQueue.Entry entry : queue.entries) queue.setSelected(entry, selected);
		signature = "";
		render();
	}

	/**
	 * The central redraw, called by the refresh loop and after every user action; it also decides
	 * when the list needs rebuilding.
	 */
	private void render() {
		boolean active = SteamDownloadService.active();
		// A pending selection appears when the service waits for one; this reloads to fetch it for
		// review, unless a checklist is already open or a load is running.
		if (!reviewing && !loading && (queue == null || active) && SteamDownloadService.awaitingSelection()) {
			load();
			return;
		}
		WorkshopQueue live = SteamDownloadService.liveQueue();
		// Do not replace the reviewed snapshot with a newly pending live queue
		// while the checklist is on screen.
		if (active && !reviewing && live != null) queue = live;
		// With no queue, only a title and a status or error line are shown; every control is
		// hidden and the list is emptied.
		if (queue == null) {
			title.setText(loading ? "Loading…" : active ? "Preparing…" : "No Workshop collection in progress.");
			summary.setText(error != null ? error : loading ? "" : SteamDownloadService.status(this));
			space.setVisibility(View.GONE);
			linked.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			reviewControls.setVisibility(View.GONE);
			runControls.setVisibility(View.GONE);
			checklistControls.setVisibility(View.GONE);
			rows.clear();
			adapter.notifyDataSetChanged();
			return;
		}

		WorkshopQueue.Summary counts = queue.summary();
		title.setText(queue.name() + (queue.collection ? "" : " (Workshop item)"));
		StringBuilder info = new StringBuilder();
		info.append(counts.addons).append(counts.addons == 1 ? " addon, " : " addons, ")
				.append(GmodAddons.sizeText(counts.totalBytes));
		info.append("\nUp to date: ").append(counts.current).append("   Update available: ").append(counts.outdated)
				.append("   Not installed: ").append(counts.missing);
		// The not-downloadable line appears only when at least one entry is private or removed,
		// from another game, or not an addon.
		if (counts.unavailable + counts.otherGame + counts.notContent > 0) {
			List<String> unavailable = new ArrayList<>();
			if (counts.unavailable > 0) unavailable.add(counts.unavailable + " private or removed");
			if (counts.otherGame > 0) unavailable.add(counts.otherGame + " from another game");
			if (counts.notContent > 0) unavailable.add(counts.notContent + " not addons");
			info.append("\nNot downloadable: ").append(TextUtils.join(", ", unavailable));
		}
		// An error is placed above the counts and turns the whole summary red.
		summary.setText(error != null ? error + "\n\n" + info : info);
		summary.setTextColor(error != null ? ERROR : TEXT);

		// A queue counts as finished only once the service has also stopped.
		boolean finished = queue.phase == WorkshopQueue.Phase.FINISHED && !active;
		reviewControls.setVisibility(reviewing ? View.VISIBLE : View.GONE);
		checklistControls.setVisibility(reviewing ? View.VISIBLE : View.GONE);
		runControls.setVisibility(reviewing ? View.GONE : View.VISIBLE);
		// The toggle appears only during review, and only when the queue has linked collections to
		// add.
		linked.setVisibility(reviewing && counts.linkedCollections > 0 ? View.VISIBLE : View.GONE);
		linked.setText("Include " + counts.linkedCollections + " linked collection"
				+ (counts.linkedCollections == 1 ? "" : "s")
				+ " (" + counts.linkedAddons + " more addons, " + GmodAddons.sizeText(counts.linkedBytes) + ")");
		String caution = queue.truncated
				? "Linked collections are too large or too deeply nested to list completely; the first 10000 items are shown."
				: "";
		note.setText(caution);
		note.setVisibility(caution.isEmpty() ? View.GONE : View.VISIBLE);

		if (reviewing) {
			// Each preset is counted without changing the selection, so the buttons show what that
			// mode would pick next to the current manual selection.
			WorkshopQueue.Summary missing = presetSummary(WorkshopQueue.Mode.MISSING);
			WorkshopQueue.Summary everything = presetSummary(WorkshopQueue.Mode.ALL);
			downloadMissing.setText("Download missing and outdated (" + missing.selected + ", "
					+ GmodAddons.sizeText(missing.selectedBytes) + ")");
			downloadMissing.setEnabled(missing.selected > 0);
			downloadAll.setText("Download all, reinstalling up-to-date (" + everything.selected + ", "
					+ GmodAddons.sizeText(everything.selectedBytes) + ")");
			downloadAll.setEnabled(everything.selected > 0);
			downloadSelected.setText("Download selected (" + counts.selected + ", "
					+ GmodAddons.sizeText(counts.selectedBytes) + ")");
			downloadSelected.setEnabled(counts.selected > 0);
			space.setVisibility(View.VISIBLE);
			// For example, 800 MiB needed against 600 MiB free marks the text red and shows the
			// warning; unknown space never does.
			boolean tooLarge = usable >= 0 && counts.neededBytes > usable;
			space.setText((usable < 0 ? "Free space unknown" : GmodAddons.sizeText(usable) + " free on the game storage")
					+ (counts.selected == 0 ? "" : ". The selection needs about " + GmodAddons.sizeText(counts.neededBytes)
					+ (tooLarge ? ": not enough space. Deselect items or free up space." : " (including 512 MiB kept free).")));
			space.setTextColor(tooLarge ? ERROR : MUTED);
		} else {
			space.setVisibility(View.GONE);
			// Judging by the text built from it, the array holds position, count, bytes done and
			// bytes total for the current item.
			long[] item = SteamDownloadService.itemProgress();
			WorkshopQueue.Entry current = SteamDownloadService.currentItem();
			if (active && item != null && current != null) {
				String bytes = WorkshopQueue.ItemProgress.bytesText(item[2], item[3]);
				itemText.setText("Item " + item[0] + " of " + item[1] + ": "
						+ current.name() + (bytes.isEmpty() ? "" : "   " + bytes));
				itemBar.setIndeterminate(item[3] == 0);
				// Scaled to 0–1000 to match the bar maximum set in bar(); 250 of 1000 bytes gives
				// 250. A zero total shows an indeterminate bar instead of dividing by zero.
				itemBar.setProgress(item[3] == 0 ? 0 : (int) Math.min(1000.0, item[2] * 1000.0 / item[3]));
				itemBar.setVisibility(View.VISIBLE);
			} else {
				// An idle, finished queue says Finished; any other state shows the service status
				// text.
				itemText.setText(active || !finished ? SteamDownloadService.status(this) : "Finished.");
				itemBar.setVisibility(View.GONE);
			}
			long[] overall = queue.progressBytes();
			// While the service is active, use its completed count if it is ahead
			// of the snapshot's.
			long completed = active ? Math.max(overall[0], SteamDownloadService.completed(this)) : overall[0];
			overallText.setText("Overall " + GmodAddons.sizeText(completed) + " / " + GmodAddons.sizeText(overall[1])
					+ "\n" + counts.done + " installed, " + counts.skipped + " already up to date, "
					+ counts.failed + " failed, " + counts.remaining + " to go");
			// On the same 0–1000 scale; Math.min caps the bar when the completed count runs past
			// the total.
			overallBar.setProgress(overall[1] == 0 ? 0 : (int) Math.min(1000.0, completed * 1000.0 / overall[1]));
			pause.setEnabled(SteamDownloadService.canPause());
			// Resume is offered only when the service is idle, the queue is unfinished and no
			// discard is in progress.
			resume.setEnabled(!active && !finished && !SteamDownloadService.discarding());
			retry.setEnabled(!active && counts.failed > 0);
			retry.setText(counts.failed > 0 ? "Retry failed (" + counts.failed + ")" : "Retry failed");
			clear.setVisibility(active ? View.GONE : View.VISIBLE);
		}

		// Joins phase, review flag, linked flag, the key counts and the current item id, so the
		// list is rebuilt only when one of these changes, not on every 500 ms tick.
		String newSignature = queue.phase + "/" + reviewing + "/" + queue.includeLinked + "/" + counts.done
				+ "/" + counts.failed + "/" + counts.skipped + "/" + counts.selected + "/"
				+ (SteamDownloadService.currentItem() == null ? 0L : SteamDownloadService.currentItem().id);
		if (!newSignature.equals(signature)) {
			signature = newSignature;
			rows.clear();
			if (reviewing) {
				// During review, in-scope downloadable entries come first and in-scope entries
				// that cannot be downloaded follow them.
				for (WorkshopQueue.Entry entry : queue.entries) if (queue.inScope(entry) && entry.downloadable()) rows.add(entry);
				for (WorkshopQueue.Entry entry : queue.entries) if (queue.inScope(entry) && !entry.downloadable()) rows.add(entry);
			} else {
				// During a run, failed selected entries come first, without a scope check; other
				// selected entries follow only when in scope.
				for (WorkshopQueue.Entry entry : queue.entries) if (entry.selected && entry.status == WorkshopQueue.Status.FAILED) rows.add(entry);
				for (WorkshopQueue.Entry entry : queue.entries) if (entry.selected && entry.status != WorkshopQueue.Status.FAILED && queue.inScope(entry)) rows.add(entry);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counts what a preset would select without touching the queue: downloadable, in-scope
	 * entries, with MISSING also skipping CURRENT ones. With three such entries, one of them
	 * CURRENT, MISSING gives 2 and ALL gives 3. Only selected and selectedBytes are filled.
	 */
	private WorkshopQueue.Summary presetSummary(WorkshopQueue.Mode mode) {
		WorkshopQueue.Summary summary = new WorkshopQueue.Summary();
		for (WorkshopQueue.Entry entry : queue.entries) {
			if (!entry.downloadable() || !queue.inScope(entry)) continue;
			if (mode == WorkshopQueue.Mode.MISSING && entry.installed == WorkshopQueue.Installed.CURRENT) continue;
			summary.selected++;
			summary.selectedBytes += entry.size;
		}
		return summary;
	}

	private String detail(WorkshopQueue.Entry entry) {
		List<String> parts = new ArrayList<>();
		// Entries that cannot be downloaded show only their note, with no size or status.
		if (!entry.downloadable()) return entry.note;
		parts.add(GmodAddons.sizeText(entry.size));
		if (!reviewing) {
			// During a run, any status other than DONE, CURRENT or FAILED reads as downloading for
			// the service's current item and as waiting otherwise.
			switch (entry.status) {
				case DONE: parts.add("installed"); break;
				case CURRENT: parts.add("already up to date"); break;
				case FAILED: parts.add("failed: " + entry.error); break;
				default:
					WorkshopQueue.Entry current = SteamDownloadService.currentItem();
					parts.add(current != null && current.id == entry.id ? "downloading" : "waiting");
					break;
			}
		} else {
			parts.add(entry.installed == WorkshopQueue.Installed.CURRENT ? "installed, up to date"
					: entry.installed == WorkshopQueue.Installed.OUTDATED ? "update available" : "not installed");
		}
		// A requiredBy of 0 means no dependency; an owner missing from the queue is shown by its
		// id, printed as unsigned.
		if (entry.requiredBy != 0) {
			WorkshopQueue.Entry owner = queue.get(entry.requiredBy);
			parts.add("required by " + (owner == null ? Long.toUnsignedString(entry.requiredBy) : owner.name()));
		}
		// Only linked entries with more than one source name a collection, and it is the last
		// source in the list.
		if (entry.linked && entry.sources.size() > 1) {
			WorkshopQueue.Collection source = queue.collections.get(entry.sources.get(entry.sources.size() - 1));
			if (source != null) parts.add("from " + source.name());
		}
		return TextUtils.join(" · ", parts);
	}

	/**
	 * Uses the same rules as detail(): review colours by install state, a run colours by download
	 * status, and undownloadable entries are always dim.
	 */
	private int color(WorkshopQueue.Entry entry) {
		if (!entry.downloadable()) return DIM;
		if (reviewing) return entry.installed == WorkshopQueue.Installed.CURRENT ? OK : MUTED;
		if (entry.status == WorkshopQueue.Status.FAILED) return ERROR;
		if (entry.status == WorkshopQueue.Status.PENDING) return MUTED;
		return OK;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the 500 ms redraw loop with an immediate first render.
		ui.post(refresh);
	}

	@Override
	public void onPause() {
		ui.removeCallbacks(refresh);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Set first, so callbacks already posted by worker tasks return without touching views.
		// shutdown() still lets queued tasks finish, but their results are dropped by that check.
		destroyed = true;
		ui.removeCallbacksAndMessages(null);
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * A list row bound to a queue entry. Built once by the adapter and
	 * rebound when the view is recycled.
	 */
	public final class Row {
		/**
		 * The row layout: a checkbox, then a name and detail column that takes the remaining
		 * width.
		 */
		final LinearLayout view = new LinearLayout(WorkshopQueueActivity.this);
		final CheckBox box = check("");
		final TextView name = text("", 15, TEXT);
		final TextView info = text("", 12.5f, MUTED);
		WorkshopQueue.Entry entry;

		public Row() {
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(dp(8), dp(8), dp(8), dp(8));
			view.setMinimumHeight(dp(52));
			view.addView(box);
			LinearLayout text = vertical();
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			text.addView(name);
			text.addView(info);
			view.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			view.setTag(this);
			// Edits apply only during review; afterwards the box is reset to entry.selected, so it
			// shows the state the queue actually kept.
			box.setOnClickListener(v -> {
				if (entry != null && queue != null && reviewing) {
					queue.setSelected(entry, box.isChecked());
					box.setChecked(entry.selected);
					signature = "";
					render();
				}
			});
		}

		/**
		 * Rebinds a recycled row to a new entry; the click listener reads entry, so it must be set
		 * before any click.
		 */
		public void bind(WorkshopQueue.Entry value) {
			entry = value;
			name.setText(value.name());
			info.setText(detail(value));
			info.setTextColor(color(value));
			box.setVisibility(reviewing ? View.VISIBLE : View.GONE);
			box.setChecked(value.selected);
			// The box is visible only during review, and only downloadable entries can be ticked.
			box.setEnabled(reviewing && value.downloadable());
		}
	}

	/** The download settings stored in the service's preferences. */
	public final class SharedPrefsView {
		/**
		 * Each value is read once, when the object is built; language falls back to "english" and
		 * the others to "".
		 */
		final String profile = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("profile", "");
		final String workshop = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("workshop", "");
		final String language = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("language", "english");

		private SharedPrefsView() {}
	}

	// — Shared surface —

	private LinearLayout start(String heading) {
		// The skin is chosen from the "franchise" intent extra and backs every view helper below.
		skin = Skin.of(this, getIntent().getStringExtra("franchise"));
		LinearLayout root = vertical();
		root.setPadding(dp(20), dp(16), dp(20), dp(8));
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		Button back = skin.secondary("←", this::finish);
		back.setContentDescription("Back");
		bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
		TextView label = skin.heading(heading, 24);
		label.setPadding(dp(14), 0, 0, 0);
		bar.addView(label);
		root.addView(bar);
		return root;
	}

	private void showList(LinearLayout header, BaseAdapter items) {
		this.list = new ListView(this);
		this.list.setBackgroundColor(skin.BG); this.list.setDivider(new ColorDrawable(skin.LINE)); this.list.setDividerHeight(1);
		this.list.setItemsCanFocus(true); this.list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The header is added before setAdapter and marked not selectable, so only the entry rows
		// respond as list items.
		this.list.addHeaderView(header, null, false); this.list.setAdapter(items);
		this.list.setPadding(0, 0, 0, dp(24)); this.list.setClipToPadding(false);
		Skin.fitSystemBars(this.list);
		setContentView(this.list);
	}

	private TextView text(String value, float size, int color) { return skin.text(value, size, color); }
	private Button primary(String label, Runnable action) { return skin.primary(label, action); }
	private Button secondary(String label, Runnable action) { return skin.secondary(label, action); }
	private TextView link(String label, Runnable action) { return skin.link(label, action); }
	private CheckBox check(String label) { return skin.check(label); }
	/**
	 * The maximum of 1000 matches the 0–1000 scaling used for both progress bars in render().
	 */
	private ProgressBar bar() { ProgressBar result = skin.progress(); result.setMax(1000); return result; }
	/**
	 * A thin bar: the usual 8 dp top gap, with the height forced to 3 dp.
	 */
	private LinearLayout.LayoutParams barParams() { LinearLayout.LayoutParams spec = below(8); spec.height = dp(3); return spec; }
	private LinearLayout.LayoutParams below(float gap) { return skin.below(gap); }
	private int dp(float value) { return skin.dp(value); }
	private LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
}
