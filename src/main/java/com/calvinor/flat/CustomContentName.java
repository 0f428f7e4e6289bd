/*
 * Converts addon entry names between their on-disk form and a canonical name plus an enabled flag.
 * A name without a leading dot is enabled. Disabled names carry one of two dot prefixes when
 * parsed, but physicalName only ever writes DISABLED_PREFIX. Parsed keeps both forms, offers a
 * case-folded key for comparison, and can build the name for the opposite state.
 */
package com.calvinor.flat;

import java.util.Locale;

/** Parser and renamer for managed {@code .sourceandroid-disabled*} addon entries. */
public final class CustomContentName {
    public static final String DISABLED_PREFIX = ".sourceandroid-disabled-";
    public static final String DISABLED_MARKER = ".sourceandroid-disabled";

    private CustomContentName() {
    }

    /**
     * Returns null for null, empty or other dot names, and for a canonical part that is empty or
     * starts with a dot. For example, ".sourceandroid-disabled-maps" gives canonical "maps" with
     * enabled false.
     */
    public static Parsed parse(String entryName) {
        if (entryName == null || entryName.isEmpty()) {
            return null;
        }
        final String canonical;
        final boolean enabled;
        if (!entryName.startsWith(".")) {
            canonical = entryName;
            enabled = true;
        } else if (entryName.startsWith(DISABLED_PREFIX)) {
            canonical = entryName.substring(DISABLED_PREFIX.length());
            enabled = false;
        } else if (entryName.startsWith(".sourcevr-disabled-")) {
            canonical = entryName.substring(".sourcevr-disabled-".length());
            enabled = false;
        } else {
            return null;
        }
        if (canonical.isEmpty() || canonical.startsWith(".")) {
            return null;
        }
        return new Parsed(entryName, canonical, enabled);
    }

    /**
     * Rejects the same names parse refuses as canonical, so parse(physicalName(n, e)) gives back n
     * and e.
     */
    public static String physicalName(String canonicalName, boolean enabled) {
        if (canonicalName == null || canonicalName.isEmpty() || canonicalName.startsWith(".")) {
            throw new IllegalArgumentException("invalid custom-content name");
        }
        return enabled ? canonicalName : DISABLED_PREFIX + canonicalName;
    }

    public static final class Parsed {
        public final String physicalName;
        public final String canonicalName;
        public final boolean enabled;

        private Parsed(String physicalName, String canonicalName, boolean enabled) {
            this.physicalName = physicalName;
            this.canonicalName = canonicalName;
            this.enabled = enabled;
        }

        /**
         * Folded with Locale.ROOT, so "Maps" and "maps" get the same key whatever the device
         * locale.
         */
        public String identityKey() {
            return canonicalName.toLowerCase(Locale.ROOT);
        }

        public String oppositePhysicalName() {
            return physicalName(canonicalName, !enabled);
        }
    }
}
