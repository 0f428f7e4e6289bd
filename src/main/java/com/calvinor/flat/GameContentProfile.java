/*
 * Describes each supported game by id, display name, engine game directory, Steam app id and an
 * ordered list of content components whose first entry is the primary one. Seven instances are
 * built statically and indexed by lower-cased id. forId and all expose only DEFAULT, the Garry's
 * Mod profile.
 */
package com.calvinor.flat;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content and launch description for one supported Source game.
 */
public final class GameContentProfile {
	public static final String GARRYSMOD_ID = "garrysmod";
    public static final String HL2_ID = "hl2";
    public static final String PORTAL_ID = "portal";
    public static final String PORTAL2_ID = "portal2";
    public static final String EP1_ID = "ep1";
    public static final String EP2_ID = "ep2";
    public static final String LOSTCOAST_ID = "lostcoast";

    public final String id;
    public final String displayName;
    public final String gameDir;
    public final int steamAppId;
    public final List<ContentComponent> depots;
    /**
     * First entry of depots, or null when the list is empty.
     */
    public final ContentComponent primary;

    /**
     * Each list starts with the game's own component, which becomes primary, followed by shared
     * content. The episode and Lost Coast profiles reuse app id 220.
     */
    public static final GameContentProfile HL2 = new GameContentProfile(
            HL2_ID, "Half-Life 2", "hl2", 220,
            Arrays.asList(ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile PORTAL = new GameContentProfile(
            PORTAL_ID, "Portal", "portal", 400,
            Arrays.asList(ContentComponent.PORTAL, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile PORTAL2 = new GameContentProfile(
            PORTAL2_ID, "Portal 2", "portal2", 620,
            Arrays.asList(ContentComponent.PORTAL2, ContentComponent.PORTAL2_UPDATE,
                    ContentComponent.PORTAL2_DLC1, ContentComponent.PORTAL2_DLC2,
                    ContentComponent.PORTAL2_PLATFORM));
    public static final GameContentProfile EP1 = new GameContentProfile(
            EP1_ID, "Half-Life 2: Episode One", "episodic", 220,
            Arrays.asList(ContentComponent.EPISODIC, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile EP2 = new GameContentProfile(
            EP2_ID, "Half-Life 2: Episode Two", "ep2", 220,
            Arrays.asList(ContentComponent.EP2, ContentComponent.EPISODIC, ContentComponent.HL2,
                    ContentComponent.PLATFORM));
    public static final GameContentProfile LOSTCOAST = new GameContentProfile(
            LOSTCOAST_ID, "Half-Life 2: Lost Coast", "lostcoast", 220,
            Arrays.asList(ContentComponent.LOSTCOAST, ContentComponent.HL2, ContentComponent.PLATFORM));
    public static final GameContentProfile GARRYSMOD = new GameContentProfile(
			GARRYSMOD_ID, "Garry's Mod", "garrysmod", 4000,
			Arrays.asList(ContentComponent.GARRYSMOD, ContentComponent.SOURCEENGINE,
					ContentComponent.PLATFORM));
	public static final GameContentProfile DEFAULT = GARRYSMOD;

	private static final Map<String, GameContentProfile> ALL_PROFILES;

	static {
		final Map<String, GameContentProfile> profiles = new LinkedHashMap<>();
		// DEFAULT is the same instance as GARRYSMOD, so it is registered once and comes first in
		// iteration order.
		for (final GameContentProfile profile : new GameContentProfile[]{
				DEFAULT, HL2, PORTAL, PORTAL2, EP1, EP2, LOSTCOAST}) {
			profiles.put(profile.id.toLowerCase(Locale.ROOT), profile);
		}
		ALL_PROFILES = Collections.unmodifiableMap(profiles);
	}

	public GameContentProfile(final String id, final String displayName, final String gameDir,
							   final int steamAppId, final List<ContentComponent> depots) {
		this.id = id;
		this.displayName = displayName;
		this.gameDir = gameDir;
		this.steamAppId = steamAppId;
        // Read-only view; the profile never modifies depots.
        this.depots = Collections.unmodifiableList(depots);
        primary = depots.isEmpty() ? null : depots.get(0);
    }

    /**
     * Matches by directory name, ignoring case, so components with equal directory names count as
     * the same dependency.
     */
    public boolean dependsOn(final ContentComponent component) {
        for (final ContentComponent dependency : depots) {
            if (dependency.dirName.equalsIgnoreCase(component.dirName)) return true;
        }
        return false;
    }

	public static GameContentProfile forId(final String id) {
		if (id == null) return null;
		// The lookup ignores case, but only the DEFAULT instance is returned: "GarrysMod"
		// resolves, while a registered id such as "hl2" gives null, as does a null id.
		final GameContentProfile profile = ALL_PROFILES.get(id.toLowerCase(Locale.ROOT));
		return profile == DEFAULT ? profile : null;
	}

	/**
	 * Throws IllegalArgumentException for anything forId rejects, so callers never receive null.
	 */
	public static GameContentProfile require(final String id) {
		final GameContentProfile profile = forId(id);
		if (profile == null) {
			throw new IllegalArgumentException("Unknown game profile: " + id);
        }
        return profile;
    }

	public static List<GameContentProfile> all() {
		// A one-element immutable list holding DEFAULT.
		return Collections.singletonList(DEFAULT);
    }
}
