/*
 * Defines a fixed set of content components, each pairing a directory name with a display label,
 * an import directory name and an optional relative path to its core archive. The constants are
 * registered in a static table keyed by lower-cased directory name. That table backs both the
 * ordered listing from all() and the case-insensitive lookup in forDir. The constants must be
 * declared above the static block so they already exist when it fills the table.
 */
package com.calvinor.flat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Source-engine content component, looked up by its directory name. */
public final class ContentComponent {

    public static final String HL2_DIR = "hl2";
    public static final String PLATFORM_DIR = "platform";
    public static final String EPISODIC_DIR = "episodic";
    public static final String EP2_DIR = "ep2";
    public static final String LOSTCOAST_DIR = "lostcoast";
    public static final String PORTAL_DIR = "portal";
    public static final String PORTAL2_DIR = "portal2";
    public static final String PORTAL2_UPDATE_DIR = "update";
    public static final String PORTAL2_DLC1_DIR = "portal2_dlc1";
    public static final String PORTAL2_DLC2_DIR = "portal2_dlc2";
    public static final String PORTAL2_PLATFORM_DIR = "portal2_platform";
    public static final String GARRYSMOD_DIR = "garrysmod";
    public static final String SOURCEENGINE_DIR = "sourceengine";

    /**
     * Each core path is the directory name, a slash and an archive file name, e.g.
     * "hl2/hl2_misc_dir.vpk".
     */
    public static final ContentComponent HL2 =
            new ContentComponent(HL2_DIR, "Half-Life 2", HL2_DIR + "/hl2_misc_dir.vpk");
    public static final ContentComponent PLATFORM =
            new ContentComponent(PLATFORM_DIR, "Platform (Source 2007)", PLATFORM_DIR + "/platform_misc_dir.vpk");
    public static final ContentComponent EPISODIC =
            new ContentComponent(EPISODIC_DIR, "Episode One", EPISODIC_DIR + "/ep1_pak_dir.vpk");
    public static final ContentComponent EP2 =
            new ContentComponent(EP2_DIR, "Episode Two", EP2_DIR + "/ep2_pak_dir.vpk");
    public static final ContentComponent LOSTCOAST =
            new ContentComponent(LOSTCOAST_DIR, "Lost Coast", LOSTCOAST_DIR + "/lostcoast_pak_dir.vpk");
    public static final ContentComponent PORTAL =
            new ContentComponent(PORTAL_DIR, "Portal", PORTAL_DIR + "/portal_pak_dir.vpk");
    public static final ContentComponent PORTAL2 =
            new ContentComponent(PORTAL2_DIR, "Portal 2", PORTAL2_DIR + "/pak01_dir.vpk");
    /** No VPK of its own. */
    public static final ContentComponent PORTAL2_UPDATE =
            new ContentComponent(PORTAL2_UPDATE_DIR, "Portal 2 Update", null);
    public static final ContentComponent PORTAL2_DLC2 =
            new ContentComponent(PORTAL2_DLC2_DIR, "Portal 2 DLC 2", PORTAL2_DLC2_DIR + "/pak01_dir.vpk");
    public static final ContentComponent PORTAL2_DLC1 =
            new ContentComponent(PORTAL2_DLC1_DIR, "Portal 2 DLC 1", PORTAL2_DLC1_DIR + "/pak01_dir.vpk");
    /**
     * The four-argument constructor gives this component the import directory "platform" instead
     * of its own directory name, and no core archive path.
     */
    public static final ContentComponent PORTAL2_PLATFORM =
            new ContentComponent(PORTAL2_PLATFORM_DIR, "Portal 2 Platform",
                    PLATFORM_DIR, null);
    public static final ContentComponent GARRYSMOD =
            new ContentComponent(GARRYSMOD_DIR, "Garry's Mod", GARRYSMOD_DIR + "/garrysmod_dir.vpk");
    /**
     * Reuses the archive file name of HL2 under its own directory, giving
     * "sourceengine/hl2_misc_dir.vpk".
     */
    public static final ContentComponent SOURCEENGINE =
            new ContentComponent(SOURCEENGINE_DIR, "Source Engine content", SOURCEENGINE_DIR + "/hl2_misc_dir.vpk");

    public final String dirName;
    public final String displayName;
    public final String importDirName;
    /**
     * Null when the component has no core archive, so callers must check before building a path
     * from it.
     */
    public final String coreVpkRelPath;

    /**
     * Returns a read-only view whose order is the registration order in the static block.
     */
    public static Collection<ContentComponent> all() {
        return ALL_BY_DIR.values();
    }

    public ContentComponent(String dirName, String displayName, String coreVpkRelPath) {
        this(dirName, displayName, dirName, coreVpkRelPath);
    }

    public ContentComponent(String dirName, String displayName,
                            String importDirName, String coreVpkRelPath) {
        this.dirName = dirName;
        this.displayName = displayName;
        this.importDirName = importDirName;
        this.coreVpkRelPath = coreVpkRelPath;
    }

    /** Descriptor for a known component dir name, or null for unknown. */
    public static ContentComponent forDir(String dirName) {
        // A null name yields null instead of reaching toLowerCase.
        if (dirName == null) return null;
        // Lower-casing with the root locale matches the stored keys, so "HL2" and "hl2" find the
        // same entry on any device locale.
        return ALL_BY_DIR.get(dirName.toLowerCase(Locale.ROOT));
    }

    static final Map<String, ContentComponent> ALL_BY_DIR;

    static {
        Map<String, ContentComponent> m = new LinkedHashMap<>();
        // The order of this array is the order all() returns, with DLC 2 ahead of DLC 1.
        for (ContentComponent c : new ContentComponent[]{
                HL2, PLATFORM, EPISODIC, EP2, LOSTCOAST,
                PORTAL, PORTAL2, PORTAL2_UPDATE, PORTAL2_DLC2, PORTAL2_DLC1, PORTAL2_PLATFORM,
                GARRYSMOD, SOURCEENGINE}) {
            // A second component with the same lower-cased name would replace the first, so
            // directory names must stay distinct.
            m.put(c.dirName.toLowerCase(Locale.ROOT), c);
        }
        ALL_BY_DIR = Collections.unmodifiableMap(m);
    }
}
