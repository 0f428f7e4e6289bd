/*
 * Recognises Steam Community links, pulls Workshop item ids out of them and builds canonical item
 * page links. communityPage gates itemId, and itemId gates itemPage; any value that fails falls
 * back to the Workshop browse page for app 4000.
 */
package com.calvinor.flat;

import java.net.URI;

/** Strict parsing of Steam Community links. */
final class WorkshopLinks {
    public WorkshopLinks() {}

    public static String home() {
        return "https://steamcommunity.com/workshop/browse/?appid=4000";
    }

    /**
     * A malformed string makes URI.create throw IllegalArgumentException, giving false. A URI
     * without a host fails the host comparison.
     */
    public static boolean communityPage(String value) {
        if (value == null) return false;
        try {
            URI u = URI.create(value);
            return "https".equalsIgnoreCase(u.getScheme()) && "steamcommunity.com".equalsIgnoreCase(u.getHost())
                    && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Returns the item id as an unsigned decimal only for Workshop item pages. */
    public static String itemId(String value) {
        if (!communityPage(value)) return null;
        URI u = URI.create(value); String path = u.getRawPath();
        // Only these four raw paths qualify, with or without a trailing slash, and a query is
        // required.
        if (!("/sharedfiles/filedetails/".equals(path) || "/sharedfiles/filedetails".equals(path)
                || "/workshop/filedetails/".equals(path) || "/workshop/filedetails".equals(path)) || u.getRawQuery() == null) return null;
        String id = null;
        // The raw query is split, so percent-escapes stay undecoded. A second id= makes the link
        // ambiguous: ?id=5&searchtext=x gives "5", but ?id=1&id=2 gives null.
        for (String parameter : u.getRawQuery().split("&")) {
            if (parameter.startsWith("id=")) { if (id != null) return null; id = parameter.substring(3); }
        }
        if (id == null || !id.matches("[0-9]{1,20}")) return null;
        // Twenty digits can be out of range; when workshopId throws IllegalArgumentException, the
        // result is null.
        try { return Long.toUnsignedString(SteamFiles.workshopId(id)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /** Returns the item page for a Workshop item link or numeric id, otherwise the Workshop home. */
    public static String itemPage(String value) {
        String id = itemId(value);
        if (id != null) return "https://steamcommunity.com/sharedfiles/filedetails/?id=" + id;
        // A bare number is accepted here, after the link forms have failed.
        if (value != null && value.trim().matches("[0-9]{1,20}")) {
            try { return "https://steamcommunity.com/sharedfiles/filedetails/?id=" + Long.toUnsignedString(SteamFiles.workshopId(value)); }
            catch (IllegalArgumentException ignored) { return home(); }
        }
        return home();
    }
}
