/*
 * Robolectric tests of the launcher's game-file flows, driven through its visible buttons. A tap
 * opens a system picker, and pick answers it with a chosen tree or document Uri. For imports,
 * runImport builds the ImportService the launcher asked for and polls until ImportService.running
 * clears. install lays out a minimal game tree under shared external storage, and setUp grants
 * all-files access to it. Results are checked in the files, in the "import" preferences status and
 * in the text the launcher shows. Docs serves a folder as a document tree, so the copy path reads
 * through a content provider.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's game-file jobs: import by move and by copy, play from a folder, verify, saves. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    /**
     * This is the authority Docs is registered under in the copy test, so tree Uris built from it
     * route reads to Docs.
     */
    private static final String DOCS = "com.calvinor.flat.test.documents";
    private Application app;
    private File shared;
    private LauncherActivity launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Paths under this root match the "primary:" document ids in the external-storage tree
        // Uris used below.
        shared = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** A tiny complete install; a damaged one has a broken garrysmod_dir.vpk. */
    private static void install(File root, boolean damaged) throws IOException {
        // A version 1 VPK directory holding an empty tree: signature, version, tree size, NUL.
        byte[] vpk = {0x34, 0x12, (byte) 0xAA, 0x55, 1, 0, 0, 0, 1, 0, 0, 0, 0};
        write(new File(root, "garrysmod/gameinfo.txt"), "\"GameInfo\" {}".getBytes(StandardCharsets.UTF_8));
        write(new File(root, "garrysmod/garrysmod_dir.vpk"), damaged ? new byte[13] : vpk);
        write(new File(root, "platform/platform_misc_dir.vpk"), vpk);
        // Each pack named in GameFolder.GMOD_HL2_PACKS gets a directory file, so the layout holds
        // every pack that check knows about.
        for (String pack : GameFolder.GMOD_HL2_PACKS) write(new File(root, "sourceengine/" + pack + "_dir.vpk"), vpk);
    }

    private static void write(File file, byte[] data) throws IOException {
        // Missing parent folders are created first; otherwise Files.write would fail with
        // NoSuchFileException.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void open() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private void tap(String text) {
        // Screens.find may return a label inside a row, so the loop climbs to the first clickable
        // ancestor and clicks that.
        View view = Screens.find(launcher.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** Answers the picker the last tap opened with the given Uri. */
    private Intent pick(String expectedAction, Uri picked) {
        ShadowActivity shadow = shadowOf(launcher);
        // This takes the recorded request off the queue, so each pick answers exactly one tap.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(expectedAction, request.getAction());
        // This delivers RESULT_OK with the Uri as data to the launcher's result handling, as a
        // real picker would.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return request;
    }

    private boolean shows(String text) {
        return LauncherActivityTest.shows(launcher.getWindow().getDecorView(), text);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper so
        // posted UI updates run. When time runs out it returns quietly and leaves the next
        // assertion to fail.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle runs anything posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the ImportService the launcher started, as Android would, until its worker ends. */
    private Intent runImport() throws InterruptedException {
        // Under Robolectric the launcher's startService is only recorded, and nothing runs until
        // the service is built here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ImportService.class.getName(), started.getComponent().getClassName());
        // startCommand passes no flags and start id 1. The worker it starts is then waited on
        // through the running flag.
        Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
        until(() -> !ImportService.running);
        return started;
    }

    private String importStatus() {
        // Mode 0 is MODE_PRIVATE. Assertions pass the last status as their message, so a failure
        // shows why the import stopped.
        return app.getSharedPreferences("import", 0).getString("status", null);
    }

    @Test
    public void importingByMoveMakesTheGameReady() throws Exception {
        install(new File(shared, "Games/gmod"), false);
        open();
        assertTrue(shows("Game files not ready"));
        tap("Import a game folder");
        // The tree Uri names Games/gmod on primary storage, which is the folder install just
        // wrote.
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games/gmod"));
        Intent started = runImport();
        // The default of true makes a missing extra fail, so the move path must set copy to false
        // explicitly.
        assertFalse(started.getBooleanExtra("copy", true));
        assertTrue(importStatus(), Storage.ready(app));
        // A move puts the game under srceng and removes the source's garrysmod folder.
        assertTrue(new File(shared, "srceng/garrysmod/gameinfo.txt").isFile());
        assertFalse(new File(shared, "Games/gmod/garrysmod").exists());
        assertTrue(shows("Game files ready"));
    }

    @Test
    public void importingByCopyReadsTheDocumentTree() throws Exception {
        File base = new File(app.getCacheDir(), "provider");
        install(new File(base, "gmod"), false);
        // Docs reads this static base on every call, so it must be set before the provider is
        // created.
        Docs.base = base;
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        open();
        // Choosing the copy option first makes the next import send copy=true.
        tap("Copy the files and keep the picked folder as it is");
        tap("Import a game folder");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(DOCS, "gmod"));
        assertTrue(runImport().getBooleanExtra("copy", false));
        assertTrue(importStatus(), Storage.ready(app));
        // A copy leaves the source intact, and its staging folder under srceng is gone once the
        // copy completes.
        assertTrue(new File(base, "gmod/garrysmod/gameinfo.txt").isFile());
        assertFalse(CopyImporter.staging(new File(shared, "srceng")).exists());
    }

    @Test
    public void discardingAPausedCopyClearsThePausedPanel() throws Exception {
        // The preferences are seeded as a paused import, with the error flag, 40 percent progress
        // and the paused status text, so the launcher opens on the paused panel.
        app.getSharedPreferences("import", 0).edit().putBoolean("error", true).putInt("progress", 40)
                .putString("status", "Import paused. Select the same parent folder to resume.").commit();
        // A staging folder holding a .copy-origin file is the leftover of a paused copy, and
        // Discard must remove it.
        File staging = CopyImporter.staging(LocalFolder.destination(GameContentProfile.DEFAULT));
        write(new File(staging, ".copy-origin"), new byte[1]);
        open();
        assertTrue(shows("Import paused"));
        tap("Discard the paused copy");
        // Discarding finishes asynchronously, so the test polls for the confirmation text.
        until(() -> shows("The paused copy was discarded."));
        assertFalse(staging.exists());
        assertFalse(shows("Import paused"));
    }

    @Test
    public void aFolderWithoutTheGameFoldersIsRefused() throws Exception {
        // Only garrysmod/gameinfo.txt exists and the platform and sourceengine folders are
        // missing. The import must stop with the missing-folders status and leave the game not
        // ready.
        write(new File(shared, "Games/partial/garrysmod/gameinfo.txt"), new byte[]{'x'});
        open();
        tap("Import a game folder");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games/partial"));
        runImport();
        assertEquals("Missing required game folders for Garry's Mod", importStatus());
        assertTrue(shows("Missing required game folders for Garry's Mod"));
        assertFalse(Storage.ready(app));
    }

    @Test
    public void playingFromAFolderUsesItInPlace() throws Exception {
        install(new File(shared, "Games/gmod"), false);
        open();
        tap("Play from a folder");
        // The picked folder is Games, the parent of the install. The launcher must find gmod
        // inside it and store that folder's canonical path as the custom content.
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games"));
        assertEquals(new File(shared, "Games/gmod").getCanonicalPath(), Storage.customContent(app));
        assertTrue(Storage.ready(app));
        assertTrue(shows("Game files ready"));
    }

    @Test
    public void aPickedFolderThatCannotBeResolvedIsNotPlayedFromTheVolumeRoot() throws Exception {
        install(new File(shared, "gmod"), false);
        open();
        tap("Play from a folder");
        // The double slash leaves an empty path component. The launcher must refuse it with an
        // error rather than resolving to the storage root, where a gmod install does exist.
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games//gmod"));
        assertFalse(Storage.ready(app));
        assertTrue(shows("Invalid file path component"));
    }

    @Test
    public void savesAreBackedUpAndRestored() throws Exception {
        // Saves live under Storage.user(app), and backup then restore must round-trip slot.sav.
        File save = new File(Storage.user(app), "save/slot.sav");
        write(save, "first".getBytes(StandardCharsets.UTF_8));
        File backup = new File(app.getCacheDir(), "saves.zip");
        open();
        tap("Back up saves");
        // Answering the create request with a file Uri in the cache lets the restore read the same
        // zip back.
        pick(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(backup));
        until(() -> shows("Saves backed up."));
        // Overwriting after the backup proves that the restore brings back "first", rather than
        // the file simply staying unchanged.
        write(save, "second".getBytes(StandardCharsets.UTF_8));
        tap("Restore saves");
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(backup));
        until(() -> shows("Saves restored."));
        assertEquals("first", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void verifyReportsADamagedVpk() throws Exception {
        // The install is written straight into srceng, where the move import puts the game, so
        // Verify checks it with no import first.
        install(new File(shared, "srceng"), true);
        open();
        tap("Verify game files");
        // Waiting for the checking text to disappear, rather than for a specific result, ends the
        // wait whatever result shows.
        until(() -> !shows("Checking the game files…"));
        assertTrue(shows("Invalid VPK directory: garrysmod_dir.vpk"));
    }

    @Test
    public void verifyReportsADamagedVpkOutsideTheCorePacks() throws Exception {
        install(new File(shared, "srceng"), false);
        // A broken directory file under addons must also be reported, so Verify scans beyond the
        // fixed pack list.
        write(new File(shared, "srceng/garrysmod/addons/broken_dir.vpk"), new byte[13]);
        open();
        tap("Verify game files");
        until(() -> !shows("Checking the game files…"));
        assertTrue(shows("Invalid VPK directory: broken_dir.vpk"));
    }

    /** A documents provider over a folder; a document's id is its path below that folder. */
    public static final class Docs extends DocumentsProvider {
        /**
         * This field is static so the test can point it at a folder before the provider exists.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * No roots are reported, so documents are reached only through tree Uris built for the
         * authority.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

        /**
         * Single-document queries return no rows, so file names, types and sizes come only from
         * child listings.
         */
        @Override public Cursor queryDocument(String id, String[] projection) { return new MatrixCursor(projection); }

        /**
         * Lists only direct children, each with an id of parent + "/" + name, so deeper folders
         * are reached by querying those ids in turn.
         */
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : new File(base, parent).listFiles()) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + file.getName())
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, file.length())
                        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Every document opens read-only whatever mode is requested, so the copy flow cannot
            // write into the picked tree.
            return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The trailing slash keeps "gmod2/x" from counting as a child of "gmod".
         */
        @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent + "/"); }
    }
}
