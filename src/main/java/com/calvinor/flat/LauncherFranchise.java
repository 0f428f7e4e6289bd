/*
 * Describes one game family the launcher shows: an id, a display name, an accent color and a
 * read-only list of content profiles. defaultFranchises gives a one-item list holding only the
 * Garry's Mod entry with the default profile.
 */
package com.calvinor.flat;

import java.util.Collections;
import java.util.List;

/** A game family shown by the launcher, with its content profiles. */
public final class LauncherFranchise {
	public static final String GARRYSMOD_ID = "garrysmod";
	public static final String PORTAL_ID = "portal";
	public static final String HALF_LIFE_ID = "half_life";

	public final String id;
	public final String displayName;
	public final int accentColor;
	public final List<GameContentProfile> profiles;

	public LauncherFranchise(String id, String displayName, int accentColor,
			List<GameContentProfile> profiles) {
		this.id = id;
		this.displayName = displayName;
		this.accentColor = accentColor;
		// unmodifiableList wraps the caller's list rather than copying it, so later changes the
		// caller makes to that list still show through here.
		this.profiles = Collections.unmodifiableList(profiles);
	}

	/** Built-in franchise list containing only Garry's Mod. */
	public static List<LauncherFranchise> defaultFranchises() {
		// Both singleton lists are immutable, so callers cannot add franchises or profiles to the
		// result.
		return Collections.singletonList(new LauncherFranchise(GARRYSMOD_ID, "Garry's Mod", 0xFF2D9CFF,
				Collections.singletonList(GameContentProfile.DEFAULT)));
	}
}
