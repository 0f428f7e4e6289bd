package com.calvinor.flat;

import java.io.File;
import java.util.List;
import org.json.JSONObject;

/** Downloads game content and Workshop items from Steam and unpacks them for installation. */
final class SteamDownloads {
    /** A downloaded and unpacked Workshop item, ready for GmodAddons or SteamWorkshopInstall. */
    static final class WorkshopItem {
        final long id;
        final String title;
        final File folder;
        final JSONObject metadata;
        final List<WorkshopIntegrity.Entry> checksums;

        WorkshopItem(long id, String title, File folder, JSONObject metadata, List<WorkshopIntegrity.Entry> checksums) {
            this.id = id;
            this.title = title;
            this.folder = folder;
            this.metadata = metadata;
            this.checksums = checksums;
        }
    }

    /** The message for an item larger than the bytes left in a join's download budget. */
    static String overBudget(long bytes) {
        return "This Workshop item (" + GmodAddons.sizeText(bytes) + ") is larger than the download budget left for this join";
    }
}
