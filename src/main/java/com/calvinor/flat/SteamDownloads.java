/*
 * Turns a SteamSession's app, depot and Workshop listings into SteamTransfer requests, downloads
 * them, and reports everything through one Progress callback. game gathers the files of depots
 * that match the language and profile, keyed by output path, and downloads them into the payload
 * folder. item checks a Workshop item's details and size budget, downloads its depot into
 * root/<id>/download, unpacks it into root/<id>/content with SteamWorkshop, and builds the item's
 * metadata. resolve wraps the session's batch lookups in a WorkshopCollection. keepPacked affects
 * only item calls made after it is set.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads game content and Workshop items from Steam and unpacks them for installation. */
final class SteamDownloads {
    /** Told what is happening and how many bytes of how many are done. */
    interface Progress {
        void update(String text, long done, long total);
    }

    /** A downloaded and unpacked Workshop item, ready for GmodAddons or SteamWorkshopInstall. */
    static final class WorkshopItem {
        final long id;
        final String title;
        final File folder;
        final JSONObject metadata;
        /**
         * The checksums are read from the SteamWorkshop instance after it has unpacked the item.
         */
        final List<WorkshopIntegrity.Entry> checksums;

        WorkshopItem(long id, String title, File folder, JSONObject metadata, List<WorkshopIntegrity.Entry> checksums) {
            this.id = id;
            this.title = title;
            this.folder = folder;
            this.metadata = metadata;
            this.checksums = checksums;
        }
    }

    private final SteamSession session;
    private final Progress progress;
    /**
     * False until keepPacked is called; each item call passes the current value to its
     * SteamWorkshop.
     */
    private boolean keepPacked;

    SteamDownloads(SteamSession session, Progress progress) {
        this.session = session;
        this.progress = progress;
    }

    /** Keeps downloaded .gma addons packed instead of extracting them. */
    SteamDownloads keepPacked(boolean value) {
        keepPacked = value;
        return this;
    }

    /** The message for an item larger than the bytes left in a join's download budget. */
    static String overBudget(long bytes) {
        return "This Workshop item (" + GmodAddons.sizeText(bytes) + ") is larger than the download budget left for this join";
    }

    /**
     * Downloads the game's matching depots into payload, laid out as the install folders; returns
     * the folders skipped because they are already installed under installedRoot.
     */
    List<String> game(GameContentProfile profile, String language, File payload, File installedRoot) throws Exception {
        // stagedDepots fills kept with folders that are already installed, and returns the
        // components still to be staged, which gamePath maps files into.
        List<String> kept = new ArrayList<>();
        List<ContentComponent> wanted = SteamInstallBridge.stagedDepots(profile, installedRoot, kept);
        int app = SteamCatalog.appId(profile);
        progress.update("Reading " + profile.displayName + " from Steam…", 0, 0);
        // Keyed by output path, so a later depot's copy of a file (a language depot) replaces an earlier one.
        Map<String, SteamTransfer.Request> requests = new LinkedHashMap<>();
        for (KeyValue depot : session.app(app).get("depots").getChildren()) {
            String name = depot.getName();
            // Only children named with 1 to 9 digits are treated as depots. Nine digits stay below
            // 2,147,483,647, so parseInt cannot overflow.
            if (name == null || !name.matches("[0-9]{1,9}")) continue;
            if (!SteamCatalog.depotMatches(depot, language) || !SteamCatalog.proxyWanted(profile, depot)) continue;
            SteamSession.Depot resolved = session.depot(app, Integer.parseInt(name), 0);
            // A depot the session cannot resolve is skipped rather than failing the whole game
            // download.
            if (resolved == null) continue;
            for (FileData file : files(session.manifest(resolved))) {
                String output = SteamCatalog.gamePath(wanted, file.getFileName());
                // Files with no output path for the wanted components, or already provided by
                // Half-Life 2 under installedRoot, are left out.
                if (output == null || SteamCatalog.providedByHalfLife2(installedRoot, file.getFileName())) continue;
                // The key is lower-cased, so paths that differ only in case collapse into one
                // request and the later depot wins. The request keeps the original case of the
                // output path.
                requests.put(output.toLowerCase(Locale.ROOT),
                        new SteamTransfer.Request(output, file, chunk -> session.chunk(resolved, chunk)));
            }
        }
        // Fails only when nothing is downloadable and nothing is already installed. If every
        // folder was kept, download still runs with an empty list and a total of 0.
        if (requests.isEmpty() && kept.isEmpty()) throw new IOException("Steam listed no files of " + profile.displayName + " to download");
        download(payload, new ArrayList<>(requests.values()), "Downloading " + profile.displayName);
        return kept;
    }

    /** The Workshop root: a single item (with what it requires) or a collection, as a queue to review. */
    WorkshopQueue resolve(GameContentProfile profile, long workshopId, String token, WorkshopCollection.Progress counted)
            throws Exception {
        int app = SteamCatalog.appId(profile);
        PublishedFileDetails root = session.workshop(app, workshopId);
        // check runs the session's check before each batch attempt, get uses the session's batch
        // query, and Thread::sleep provides the pause between retries.
        return new WorkshopCollection(profile, new WorkshopCollection.Fetch() {
            @Override
            public void check() throws Exception {
                session.check();
            }

            @Override
            public List<PublishedFileDetails> get(List<Long> ids) throws Exception {
                return session.workshopBatch(app, ids);
            }
        }, Thread::sleep, counted).resolve(root, token);
    }

    WorkshopItem item(GameContentProfile profile, PublishedFileDetails details, File root, JSONArray collections)
            throws Exception {
        // No size budget and no addons-only restriction.
        return item(profile, details, root, collections, Long.MAX_VALUE, false);
    }

    /**
     * Downloads the item into root/<id>/download and unpacks it into root/<id>/content, within
     * budget bytes; addonsOnly accepts only .gma addons.
     */
    WorkshopItem item(GameContentProfile profile, PublishedFileDetails details, File root, JSONArray collections,
                      long budget, boolean addonsOnly) throws Exception {
        long id = details.getPublishedfileid();
        // The id is printed as an unsigned 64-bit number for paths and messages.
        String idText = Long.toUnsignedString(id);
        // A blank title falls back to "Workshop item <id>" in every message.
        String label = details.getTitle().trim().isEmpty() ? "Workshop item " + idText : details.getTitle().trim();
        if (details.getResult() != EResult.OK.code()) throw new IOException(label + " is not available on Steam");
        if (!SteamCatalog.workshopApp(profile, details.getConsumerAppid()))
            throw new IOException(label + " belongs to another game");
        // The listed size is checked against the budget before anything is fetched. The summed
        // manifest size is checked again after the manifest is read.
        if (details.getFileSize() > budget) throw new IOException(overBudget(details.getFileSize()));
        if (details.getHcontentFile() == 0) throw new IOException(label + " has no downloadable content");
        // The work folder is root/<id>, resolved through inside, so a malformed id cannot point
        // outside root.
        File work = SteamFiles.inside(root, idText);
        File download = SteamFiles.inside(work, "download");
        File folder = SteamFiles.inside(work, "content");
        // Finished files in download are kept for a resume; the unpacked tree is always rebuilt.
        SteamFiles.deleteTree(folder);
        SteamFiles.mkdir(download);
        progress.update("Reading " + label + "…", 0, 0);
        int app = details.getConsumerAppid();
        // The item's depot uses the consumer app id both as app and depot, with the content file
        // handle as the manifest.
        SteamSession.Depot depot = session.depot(app, app, details.getHcontentFile());
        List<SteamTransfer.Request> requests = new ArrayList<>();
        long size = 0;
        for (FileData file : files(session.manifest(depot))) {
            // relative rejects absolute or ".." names, so one bad manifest entry fails the item
            // before any bytes are downloaded.
            requests.add(new SteamTransfer.Request(SteamFiles.relative(file.getFileName()), file,
                    chunk -> session.chunk(depot, chunk)));
            size += file.getTotalSize();
        }
        if (size > budget) throw new IOException(overBudget(size));
        download(download, requests, "Downloading " + label);
        // Copied into a final local for the lambda. While unpacking, progress reports total of
        // total, so the bar stays full.
        long total = size;
        SteamWorkshop workshop = new SteamWorkshop(profile, bytes -> progress.update("Unpacking " + label, total, total))
                .limit(budget).keepPacked(keepPacked);
        if (addonsOnly) workshop.addonsOnly();
        workshop.unpack(download, folder);
        List<String> tags = new ArrayList<>();
        for (PublishedFileDetails.Tag tag : details.getTagsList()) tags.add(tag.getTag());
        // The update time is read as an unsigned 32-bit value, so a time with the high bit set
        // does not turn negative.
        JSONObject metadata = GmodAddons.metadata(idText, details.getTitle(), Integer.toUnsignedLong(details.getTimeUpdated()),
                tags, workshop.gmaInfo(), size);
        JSONArray required = new JSONArray();
        // The ids of the required child items are stored as unsigned decimal strings.
        for (PublishedFileDetails.Child child : details.getChildrenList()) required.put(Long.toUnsignedString(child.getPublishedfileid()));
        metadata.put("required", required);
        if (collections != null) metadata.put("collections", collections);
        return new WorkshopItem(id, details.getTitle(), folder, metadata, workshop.checksums());
    }

    /**
     * Drops directory and symlink entries, leaving only regular file records to download.
     */
    private static List<FileData> files(DepotManifest manifest) {
        List<FileData> files = new ArrayList<>();
        for (FileData file : manifest.getFiles()) {
            if (file.getFlags().contains(EDepotFileFlag.Directory) || file.getFlags().contains(EDepotFileFlag.Symlink)) continue;
            files.add(file);
        }
        return files;
    }

    /**
     * Sums the sizes of all requests as the total, then adds each reported byte count to the
     * running done value. For example, two files of 300 and 700 bytes report 0/1000 first and
     * reach 1000/1000. The transfer is closed by try-with-resources even when the download throws.
     */
    private void download(File target, List<SteamTransfer.Request> requests, String text) throws Exception {
        long total = 0;
        for (SteamTransfer.Request request : requests) total += request.data.getTotalSize();
        long all = total;
        // A one-element array, because the lambda cannot assign a local variable.
        long[] done = {0};
        progress.update(text, 0, all);
        try (SteamTransfer transfer = new SteamTransfer()) {
            transfer.download(target, requests, (bytes, name) -> {
                done[0] += bytes;
                progress.update(text, done[0], all);
            });
        }
    }
}
