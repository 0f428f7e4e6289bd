/*
 * Checks a server's Workshop requirement list against the Garry's Mod addons on disk and installs
 * what is missing when joining. parse turns a comma-separated spec into required and shared
 * Requirements. run resolves the dependency graph through WorkshopCollection, using pinnedGraph to
 * answer from cached installed metadata, then walks required entries before shared ones: it
 * verifies, installs through Backend and reports each item to Progress. installedRemainder and
 * useInstalled check offline whether installed addons already satisfy the list, by walking their
 * cached "required" arrays through verifyClosure.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class WorkshopJoinSync
{
	/**
	 * Byte budget of 2^32 bytes (4 GiB) for installs; run treats a budget of zero or below as
	 * unlimited.
	 */
	static final long DEFAULT_BUDGET = 0x1_0000_0000L;
	/**
	 * Five minutes for shared downloads, counted from the first shared entry that reaches the
	 * download checks.
	 */
	static final long DEFAULT_SHARED_MILLIS = 300_000;

	public WorkshopJoinSync()
	{
	}

	/**
	 * A time and crc of zero mean the item is not pinned to a version or checksum; shared marks it
	 * optional.
	 */
	public static final class Requirement
	{
		final long id;
		final long time;
		final long crc;
		final boolean shared;

		public Requirement(long id, long time, long crc)
		{
			this(id, time, crc, false);
		}

		public Requirement(long id, long time, long crc, boolean shared)
		{
			this.id = id;
			this.time = time;
			this.crc = crc;
			this.shared = shared;
		}
	}

	/**
	 * The four-argument install ignores maxBytes unless overridden, and nanoTime can be replaced
	 * so the shared time limit can be driven by another clock.
	 */
	public interface Backend extends WorkshopCollection.Fetch
	{
		void install(SteammessagesPublishedfileSteamclient.PublishedFileDetails details, long crc, WorkshopIntegrity.Progress progress) throws Exception;

		default long nanoTime()
		{
			return System.nanoTime();
		}

		default void install(SteammessagesPublishedfileSteamclient.PublishedFileDetails details, long crc, long maxBytes, WorkshopIntegrity.Progress progress) throws Exception
		{
			install(details, crc, progress);
		}
	}

	/**
	 * Accepts pieces of the form "id", "id:time:crc" or "id:time:crc:flag" with flag 0 or 1, so
	 * "7:100:5:1" is a shared pin. Bad pieces are dropped silently. Required items come back
	 * first, in first-seen order, followed by shared items.
	 */
	public static List<Requirement> parse(String spec)
	{
		final Map<Long, Requirement> result = new LinkedHashMap<>();

		spec = spec == null ? "" : spec;

		final String[] pieces = spec.split(",");

		int explicitItems = 0;

		for (final String piece : pieces)
		{
			// The -1 limit keeps trailing empty fields, so "7::" yields three fields and fails in
			// parseLong instead of passing as a bare id.
			final String[] fields = piece.trim().split(":", -1);

			if (fields.length != 1 && fields.length != 3 && (fields.length != 4 || !fields[3].matches("[01]")))
				continue;

			try
			{
				// The regex bars signs and spaces; parseUnsignedLong still throws past 2^64-1, and
				// the catch below drops that piece.
				if (!fields[0].matches("[0-9]{1,20}"))
					continue;

				final long id = Long.parseUnsignedLong(fields[0]);
				final long time = fields.length >= 3 ? Long.parseLong(fields[1]) : 0;
				final long crc = fields.length >= 3 ? Long.parseLong(fields[2]) : 0;
				final boolean shared = fields.length == 4 && fields[3].equals("1");

				// Time and crc must fit in an unsigned 32-bit value.
				if (id == 0 || time < 0 || time > 0xFFFF_FFFFL || crc < 0 || crc > 0xFFFF_FFFFL)
					continue;

				final Requirement existing = result.get(id);

				// An earlier required entry is never replaced. An earlier shared entry is replaced
				// only by a required one, and it keeps its map position.
				if (existing != null && (shared || !existing.shared))
					continue;

				// Only newly added required ids count. Going over MAX_ITEMS rejects the whole spec
				// with an empty list rather than truncating it.
				if (!shared && ++explicitItems > WorkshopCollection.MAX_ITEMS)
					return Collections.emptyList();

				result.put(id, new Requirement(id, time, crc, shared));
			}
			catch (final NumberFormatException ignore)
			{
			}
		}

		final List<Requirement> required = new ArrayList<>();

		for (final Requirement requirement : result.values())
			if (!requirement.shared)
				required.add(requirement);

		// Shared items fill only the room left under MAX_ITEMS; the rest are dropped without a
		// report.
		for (final Requirement requirement : result.values())
			if (requirement.shared && required.size() < WorkshopCollection.MAX_ITEMS)
				required.add(requirement);

		return required;
	}

	public static void run(File gmodDir, List<Requirement> requirements, Backend backend, Progress progress) throws Exception
	{
		run(gmodDir, requirements, DEFAULT_BUDGET, backend, progress);
	}

	public static void run(File gmodDir, List<Requirement> requirements, long budget, Backend backend, Progress progress) throws Exception
	{
		run(gmodDir, requirements, budget, DEFAULT_SHARED_MILLIS, backend, progress);
	}

	public static void run(File gmodDir, List<Requirement> requirements, long budget, long sharedMillis, Backend backend, Progress progress) throws Exception
	{
		// Deduplicates with the same rule as parse: a required entry wins over a shared one,
		// otherwise the first entry wins.
		final Map<Long, Requirement> wanted = new LinkedHashMap<>();

		for (final Requirement requirement : requirements)
		{
			final Requirement existing = wanted.get(requirement.id);

			if (existing == null || (existing.shared && !requirement.shared))
				wanted.put(requirement.id, requirement);
		}

		final List<Long> requiredRoots = new ArrayList<>();
		final List<Long> sharedRoots = new ArrayList<>();

		for (final Requirement requirement : wanted.values())
		{
			(requirement.shared ? sharedRoots : requiredRoots).add(requirement.id);
		}

		final Map<Long, GmodAddons.Addon> installed = new HashMap<>();

		for (final GmodAddons.Addon addon : GmodAddons.listForJoin(gmodDir))
			installed.put(Long.parseUnsignedLong(addon.id), addon);

		// Unlimited stays at Long.MAX_VALUE and is never decreased below.
		long budgetLimit = budget <= 0 ? Long.MAX_VALUE : budget;
		final WorkshopCollection.Fetch pinned = pinnedGraph(wanted, installed, backend);
		final Map<Long, SteammessagesPublishedfileSteamclient.PublishedFileDetails> metadata = new HashMap<>();

		// Records every detail seen during resolution, whether built from cache or fetched, so
		// later steps can read children and update times without another request.
		final WorkshopCollection.Fetch fetch = new WorkshopCollection.Fetch()
		{
			@Override
			public void check() throws Exception
			{
				backend.check();
			}

			@Override
			public List<SteammessagesPublishedfileSteamclient.PublishedFileDetails> get(List<Long> ids) throws Exception
			{
				final List<SteammessagesPublishedfileSteamclient.PublishedFileDetails> details = pinned.get(ids);

				for (final SteammessagesPublishedfileSteamclient.PublishedFileDetails detail : details)
					metadata.put(detail.getPublishedfileid(), detail);

				return details;
			}
		};

		WorkshopQueue queue;

		int requiredCount;

		final WorkshopCollection.Progress totalProgress = total -> progress.status(0, total, "Checking Workshop dependencies (" + total + " items)", 0, 0);
		final WorkshopCollection collection = new WorkshopCollection(GameContentProfile.GARRYSMOD, fetch, Thread::sleep, totalProgress);

		// With no required roots an empty queue is still built, so shared resolution has somewhere
		// to append.
		if (requiredRoots.isEmpty())
			queue = new WorkshopQueue("join", 0, "Server Workshop content", false);
		else
			queue = collection.resolveRequired(requiredRoots, "join");

		// Entries before this index come from required roots. Shared resolution appends after it
		// in the same queue, which is how work and shared are split below.
		requiredCount = queue.entries.size();

		if (!sharedRoots.isEmpty())
		{
			// Each root is reported skipped once, with the first reason found.
			final Set<Long> skipped = new HashSet<>();

			try
			{
				// Roots returned here did not fit; the skipped set stops a second report for the
				// same id.
				for (final long id : collection.resolveShared(sharedRoots, queue))
					if (skipped.add(id))
						progress.skipped(Long.toUnsignedString(id), "More Workshop items than one join handles");
			}
			catch (final InterruptedException interrupted)
			{
				throw interrupted;
			}
			catch (final Exception failure)
			{
				backend.check();

				final String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();

				for (final long id : sharedRoots)
					if (queue.get(id) == null && skipped.add(id))
						progress.skipped(Long.toUnsignedString(id), message);
			}

			// Any shared root that is still absent and unreported was not accepted by resolution.
			for (final long id : sharedRoots)
				if (queue.get(id) == null && skipped.add(id))
					progress.skipped(Long.toUnsignedString(id), "Not a downloadable Garry's Mod addon");
		}

		final List<WorkshopQueue.Entry> work = new ArrayList<>(queue.entries.subList(0, requiredCount));

		final List<WorkshopQueue.Entry> shared = new ArrayList<>(queue.entries.subList(requiredCount, queue.entries.size()));
		// Whether the installed copy matches the pin, or the Workshop time from the queue when the
		// pin has time 0.
		final Map<Long, Boolean> sourceMatch = new HashMap<>();

		for (final WorkshopQueue.Entry entry : shared)
		{
			final GmodAddons.Addon source = installed.get(entry.id);
			final long time = wanted.getOrDefault(entry.id, new Requirement(entry.id, 0, 0, true)).time;

			sourceMatch.put(entry.id, source != null && !source.conflict && matches(source, time == 0 ? entry.time : time, wanted.getOrDefault(entry.id, new Requirement(entry.id, 0, 0, true)).crc));
		}

		// Matching installed entries go first, then by ascending size, so cheap checks and small
		// downloads run before the shared time limit or budget runs out.
		shared.sort((left, right) ->
		{
			final int match = Boolean.compare(sourceMatch.get(right.id), sourceMatch.get(left.id));
			return match == 0 ? Long.compare(left.size, right.size) : match;
		});

		// Children of required items whose details report result 1, consumer app 4000 and file
		// type 0 or 15. Such a child is never let through as a skip when it is not downloadable.
		final Set<Long> filterRequested = new HashSet<>();

		for (final WorkshopQueue.Entry entry : work)
		{
			final SteammessagesPublishedfileSteamclient.PublishedFileDetails detail = metadata.get(entry.id);

			if (detail != null && detail.getResult() == 1 && detail.getConsumerAppid() == 4000 && (detail.getFileType() == 0 || detail.getFileType() == 15))
				for (final SteammessagesPublishedfileSteamclient.PublishedFileDetails.Child child : detail.getChildrenList())
					filterRequested.add(child.getPublishedfileid());
		}

		work.addAll(shared);

		// Negative sizes count as zero in the total.
		long totalBytes = 0;

		for (final WorkshopQueue.Entry entry : work)
			totalBytes += Math.max(0, entry.size);

		progress.totalBytes(totalBytes);

		// -1 means the shared clock has not started.
		long sharedStarted = -1;

		for (int i = 0; i < work.size(); i++)
		{
			backend.check();

			final WorkshopQueue.Entry entry = work.get(i);
			final boolean optional = i >= requiredCount;
			final String label = (optional ? "Shared addon: " : "") + entry.name();

			final String id = Long.toUnsignedString(entry.id);

			progress.status(i + 1, work.size(), "Checking " + label, 0, 0);

			try
			{
				final Requirement need = wanted.getOrDefault(entry.id, new Requirement(entry.id, 0, 0, optional));

				// Optional entries that cannot be downloaded take the else branch and are only
				// reported as skipped.
				if (entry.downloadable() || !optional)
				{
					if (!entry.downloadable())
					{
						// A non-downloadable required entry is tolerated only when it is a listed
						// root, unpinned (time and crc 0) and not a child found through
						// filterRequested; anything else fails.
						if (!(wanted.containsKey(entry.id) && need.time == 0 && need.crc == 0 && !filterRequested.contains(entry.id)))
							throw new IOException(entry.note);

						progress.skipped(id, entry.note);

						continue;
					}

					// An unpinned requirement takes the time the queue reports.
					final long time = need.time == 0 ? entry.time : need.time;
					final GmodAddons.Addon current = installed.get(entry.id);
					final int finalIndex = i + 1;
					final WorkshopIntegrity.Progress integrityProgress = (name, done, total) ->
					{
						backend.check();
						progress.status(finalIndex, work.size(), "Verifying " + label, done, total);
					};

					final boolean already;

					// Required entries get the full integrity check with progress; shared entries
					// only the quick check.
					if (current == null || current.conflict || !matches(current, time, need.crc))
						already = false;
					else if (!optional)
						already = WorkshopIntegrity.verifyInstalled(current, integrityProgress);
					else
						already = WorkshopIntegrity.verifyQuick(current);

					if (already)
					{
						final SteammessagesPublishedfileSteamclient.PublishedFileDetails detail = metadata.get(entry.id);
						final JSONArray required = current.meta.optJSONArray("required");

						// Back-fills a missing "required" array from the details, but only when
						// their update time equals the verified time, so pinnedGraph and
						// verifyClosure can use this copy later. The file is written in a
						// temporary directory beside the addon and moved in place; the finally
						// removes the temporary directory.
						if (required == null && detail != null)
						{
							if (Integer.toUnsignedLong(detail.getTimeUpdated()) == time)
							{
								final JSONArray migrated = new JSONArray();

								for (final SteammessagesPublishedfileSteamclient.PublishedFileDetails.Child child : detail.getChildrenList())
									migrated.put(Long.toUnsignedString(child.getPublishedfileid()));

								current.meta.put("required", migrated);

								final File temporary = Files.createTempDirectory(current.folder.toPath().toAbsolutePath().getParent(), ".calvinor-meta-").toFile();

								try
								{
									GmodAddons.writeMeta(temporary, current.meta);
									SteamFiles.move(new File(temporary, "workshop.json"), new File(current.folder, "workshop.json"));
								}
								finally
								{
									SteamFiles.deleteTree(temporary);
								}
							}
						}

						progress.ready(id);

						continue;
					}

					final long oldTime = need.time;

					// A pinned version that differs from what the queue reports cannot be
					// downloaded, so this fails before any request.
					if (oldTime != 0 && entry.time != oldTime)
						throw new IOException("Server uses a different Workshop version; update the server's addon " + id);

					if (optional)
					{
						if (sharedStarted < 0)
							sharedStarted = backend.nanoTime();

						if (sharedMillis <= 0)
							throw new IOException("Shared addon downloads are off (cl_workshop_join_shared_seconds 0)");

						// Millis times 1,000,000 gives nanoseconds, so 300,000 ms allows 3e11 ns.
						// The check runs before each shared download, so a download that starts in
						// time may end after the limit.
						if (backend.nanoTime() - sharedStarted > sharedMillis * 1_000_000)
							throw new IOException("Not downloaded within this join's time limit for shared addons (cl_workshop_join_shared_seconds)");

						if (entry.size > budgetLimit)
							throw new IOException(SteamDownloads.overBudget(entry.size));
					}

					// Details are fetched again here, not taken from metadata, so a change since
					// resolution is caught.
					final SteammessagesPublishedfileSteamclient.PublishedFileDetails detail = backend.get(Collections.singletonList(entry.id)).stream().filter(item -> item.getPublishedfileid() == entry.id).findFirst().orElseThrow(() -> new IOException("Steam returned no details"));

					if (oldTime != 0 && (detail.getResult() == 1 && Integer.toUnsignedLong(detail.getTimeUpdated()) != need.time))
						throw new IOException("Server uses a different Workshop version; update the server's addon " + id);

					// time is the pin or the queue time, so the Workshop copy must still be
					// exactly that version.
					if (detail.getResult() != 1 || detail.getConsumerAppid() != 4000 || Integer.toUnsignedLong(detail.getTimeUpdated()) != time)
						throw new IOException("Workshop item changed or became unavailable; reconnect to retry");

					if (detail.getFileSize() > budgetLimit)
						throw new IOException(SteamDownloads.overBudget(detail.getFileSize()));

					backend.install(detail, need.crc, budgetLimit, integrityProgress);

					final GmodAddons.Addon fresh = GmodAddons.forJoin(gmodDir, id);

					// The installed result is read back from disk and fully verified; a mismatch
					// counts as a failure even though install returned.
					if (fresh == null || fresh.conflict || !matches(fresh, time, need.crc) || !WorkshopIntegrity.verify(fresh.folder, integrityProgress))
						throw new IOException("Installed addon does not match the required content");

					// Takes the larger of the installed and reported size, with a floor of zero.
					// For example, a limit of 1000 with sizes 300 and 400 leaves 600; unlimited
					// stays unlimited.
					budgetLimit = budgetLimit == Long.MAX_VALUE ? Long.MAX_VALUE : budgetLimit - Math.min(budgetLimit, Math.max(fresh.size, detail.getFileSize()));
					installed.put(entry.id, fresh);

					progress.ready(id);
				}
				else
				{
					progress.skipped(id, entry.note);
				}
			}
			catch (final InterruptedException interrupted)
			{
				throw interrupted;
			}
			catch (final Exception failure)
			{
				// Cancellation is checked first so it propagates. Other errors become failures for
				// required entries and skips for shared ones, and the loop goes on to the next
				// entry.
				backend.check();

				final String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();

				if (optional)
					progress.skipped(id, message);
				else
					progress.failed(id, message);
			}
		}
	}

	/**
	 * Builds details from installed metadata when the installed copy matches, and sends all other
	 * ids to the backend in one batch. discovered spans every call to the returned object, so
	 * children seen in earlier calls can use their stored time.
	 */
	private static WorkshopCollection.Fetch pinnedGraph(Map<Long, Requirement> pins, Map<Long, GmodAddons.Addon> installed, Backend backend)
	{
		final Set<Long> discovered = new HashSet<>();

		return new WorkshopCollection.Fetch()
		{
			@Override
			public void check() throws Exception
			{
				backend.check();
			}

			@Override
			public List<SteammessagesPublishedfileSteamclient.PublishedFileDetails> get(List<Long> ids) throws Exception
			{
				final List<SteammessagesPublishedfileSteamclient.PublishedFileDetails> details = new ArrayList<>();
				final List<Long> remote = new ArrayList<>();

				for (final long id : ids)
				{
					check();

					final Requirement pin = pins.get(id);
					final GmodAddons.Addon source = installed.get(id);
					// A pinned id uses the pin's time. An unpinned id uses its stored time only
					// after being found as a cached child; otherwise time 0 fails matches and the
					// id goes remote.
					final long time = pin != null ? pin.time : discovered.contains(id) && source != null ? source.meta.optLong("time", 0) : 0;
					final JSONArray required = source == null ? null : source.meta.optJSONArray("required");

					// Times above 32 bits cannot go into the int field below, so they go remote as
					// well.
					if (source == null || source.conflict || time > 0xFFFF_FFFFL || required == null || !matches(source, time, pin == null ? 0 : pin.crc))
					{
						remote.add(id);

						continue;
					}

					// The (int) cast wraps times above 2^31-1 to negative values, and readers undo
					// this with Integer.toUnsignedLong.
					final SteammessagesPublishedfileSteamclient.PublishedFileDetails.Builder detail = SteammessagesPublishedfileSteamclient.PublishedFileDetails.newBuilder().setPublishedfileid(id).setResult(1).setConsumerAppid(4000).setFileType(0).setTimeUpdated((int) time).setTitle(source.title());

					for (int i = 0; i < required.length(); i++)
					{
						final String value = required.optString(i, "");
						final long childId;

						try
						{
							if (!value.matches("[0-9]{1,20}"))
								throw new NumberFormatException();

							childId = Long.parseUnsignedLong(value);

							if (childId == 0)
								throw new NumberFormatException();
						}
						catch (final NumberFormatException malformed)
						{
							// A corrupt cached list aborts the whole lookup rather than falling
							// back to a remote fetch.
							throw new IOException("Invalid cached Workshop dependencies; reinstall addon " + Long.toUnsignedString(id));
						}

						detail.addChildrenBuilder().setPublishedfileid(childId);
						discovered.add(childId);

						// The cap counts distinct children across all calls, so large graphs stop
						// here even when fully cached.
						if (discovered.size() > WorkshopCollection.MAX_ITEMS)
							throw new IOException("Server requires too many Workshop dependencies");
					}

					details.add(detail.build());
				}

				if (!remote.isEmpty())
					details.addAll(backend.get(remote));

				return details;
			}
		};
	}

	/**
	 * Time 0 never matches. A crc of 0 skips the checksum test: time 5 with crc 0 matches any copy
	 * whose stored time is 5.
	 */
	private static boolean matches(GmodAddons.Addon addon, long time, long crc)
	{
		return time > 0 && addon.meta.optLong("time", 0) == time && (crc == 0 || addon.meta.optLong("gma_crc", 0) == crc);
	}

	/**
	 * skipped falls back to failed unless overridden, and totalBytes does nothing by default.
	 */
	public interface Progress
	{
		void ready(String id);

		void failed(String id, String reason);

		default void skipped(String id, String reason)
		{
			failed(id, reason);
		}

		default void totalBytes(long bytes)
		{
		}

		void status(int current, int total, String name, long done, long total_bytes);
	}

	/**
	 * Returns null when a required item is unpinned or its closure is not fully installed and
	 * verified. Otherwise it returns the shared requirements that are not satisfied, and reports
	 * verified ids as ready only at the end.
	 */
	public static List<Requirement> installedRemainder(File gmodDir, List<Requirement> requirements, Progress progress) throws Exception
	{
		final Map<Long, Requirement> wanted = new LinkedHashMap<>();

		for (final Requirement requirement : requirements)
			wanted.merge(requirement.id, requirement, (left, right) -> left.shared && !right.shared ? right : left);

		final List<Long> roots = new ArrayList<>();

		for (final Requirement requirement : wanted.values())
		{
			if (requirement.shared)
				continue;

			if (requirement.time == 0)
				return null;

			roots.add(requirement.id);
		}

		final Map<Long, GmodAddons.Addon> addonsById = new HashMap<>();

		for (final GmodAddons.Addon addon : GmodAddons.listForJoin(gmodDir))
			addonsById.put(Long.parseUnsignedLong(addon.id), addon);

		// Shared across every closure check, so a subgraph already verified is not checked again.
		final Set<Long> verified = new LinkedHashSet<>();

		if (!verifyClosure(roots, wanted, addonsById, false, verified, requirements.size(), progress))
			return null;

		final List<Requirement> missing = new ArrayList<>();

		for (final Requirement requirement : wanted.values())
		{
			if (!requirement.shared)
				continue;

			// An unpinned shared item is always reported as missing.
			if (requirement.time != 0 && verifyClosure(Collections.singletonList(requirement.id), wanted, addonsById, true, verified, requirements.size(), progress))
				continue;

			missing.add(requirement);
		}

		// No ids are reported ready once the thread is interrupted.
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedException();

		for (final long id : verified)
			progress.ready(Long.toUnsignedString(id));

		return missing;
	}

	public static boolean useInstalled(File gmodDir, List<Requirement> requirements, Progress progress) throws Exception
	{
		final List<Requirement> missing = installedRemainder(gmodDir, requirements, progress);

		// True only when every required item and every shared item is satisfied by installed
		// copies.
		return missing != null && missing.isEmpty();
	}

	/**
	 * Walks breadth-first through the cached "required" arrays. The result is all or nothing: ids
	 * are added to verified only when the whole closure passes, so a failing shared root leaves
	 * verified unchanged.
	 */
	private static boolean verifyClosure(List<Long> roots, Map<Long, Requirement> wanted, Map<Long, GmodAddons.Addon> addonsById, boolean quick, Set<Long> verified, int requestCount, Progress progress) throws Exception
	{
		final Deque<Long> pending = new ArrayDeque<>(roots);
		final Set<Long> local = new LinkedHashSet<>();
		final Set<Long> seen = new HashSet<>(roots);

		while (!pending.isEmpty())
		{
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();

			final long id = pending.removeFirst();

			if (verified.contains(id) || local.contains(id))
				continue;

			// The total verified across all closures is capped at MAX_ITEMS.
			if (verified.size() + local.size() >= WorkshopCollection.MAX_ITEMS)
				return false;

			final GmodAddons.Addon addon = addonsById.get(id);

			if (addon == null || addon.conflict)
				return false;

			final Requirement requirement = wanted.get(id);
			// Items that are not listed use their own stored time, which matches as long as it is
			// not 0.
			final long time = requirement == null ? addon.meta.optLong("time", 0) : requirement.time;
			final JSONArray required = addon.meta.optJSONArray("required");

			if (required == null || !matches(addon, time, requirement == null ? 0 : requirement.crc))
				return false;

			final int current = verified.size() + local.size() + 1;

			// The total never drops below the request count and grows as more ids are queued.
			progress.status(current, Math.max(requestCount, current + pending.size()), "Verifying " + addon.title(), 0, 0);

			if (quick ? !WorkshopIntegrity.verifyQuick(addon) : !WorkshopIntegrity.verifyInstalled(addon, (name, done, total) -> progress.status(current, Math.max(requestCount, current + pending.size()), "Verifying " + addon.title(), done, total)))
				return false;

			local.add(id);

			for (int i = 0; i < required.length(); i++)
			{
				final String value = required.optString(i, "");

				if (!value.matches("[0-9]{1,20}"))
					return false;

				try
				{
					final long child = Long.parseUnsignedLong(value);

					if (child == 0)
						return false;

					if (seen.add(child))
						pending.addLast(child);
				}
				catch (final NumberFormatException malformed)
				{
					return false;
				}

				// seen includes the roots, so a wide dependency list fails once it passes
				// MAX_ITEMS even before those ids are visited.
				if (seen.size() > WorkshopCollection.MAX_ITEMS)
					return false;
			}
		}

		verified.addAll(local);

		return true;
	}
}
