/*
 * Robolectric tests of Steam sign-in and the engine's Steam calls, run against account files and a
 * server list that each test writes into a temporary folder named by the steam.standin system
 * property. Setup writes the files and sets the property. Teardown shuts down GModSteamAuth,
 * resets GModSteamPersona and clears the property, because those classes keep static state between
 * tests. signedIn() logs in, saves the refresh token and registers SteamIdentityProvider, and the
 * ticket and persona tests need it before GModSteamAuth.initialize. Background work is awaited by
 * polling, and results are checked afterwards.
 */
package com.calvinor.flat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fennotro.platform.GModServerDirectory;
import com.fennotro.platform.GModSteamAuth;
import com.fennotro.platform.GModSteamPersona;

import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steam sign-in, the saved identity and the engine's Steam calls, against the stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
public class SteamTest {
    /**
     * SteamIDs that setup writes into the two account files; the assertions compare against them,
     * so the files and these constants must change together.
     */
    static final long GARY = 76561198000000042L;
    static final long ALYX = 76561198000000077L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context context;

    /**
     * Parent folders are created first so nested paths such as accounts/gary.properties work, and
     * Files.write truncates an existing file, which lets a test replace an account written in
     * setup.
     */
    static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls every 100 ms at most 200 times, about 20 seconds, and returns quietly on timeout, so a
     * stalled wait shows up as the failing assertion that follows.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    @Before
    public void network() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        // guard=none lets this account sign in without a Steam Guard code; only the Steam Guard
        // test rewrites it.
        write(folder.getRoot(), "accounts/gary.properties", "password=hunter2\nsteamid=" + GARY
                + "\npersona=Gary\nguard=none\napps=4000\n");
        write(folder.getRoot(), "accounts/alyx.properties", "password=x\nsteamid=" + ALYX + "\npersona=Alyx\n");
        // Two servers list 4000, the app id in gary's file, and one lists 220; the second is
        // marked secure. The directory test expects only the two 4000 entries, and the VAC test
        // uses the secure one.
        write(folder.getRoot(), "servers.txt", "192.0.2.10:27015 4000\n192.0.2.11:27016 4000 secure\n"
                + "192.0.2.12:27015 220\n");
        System.setProperty("steam.standin", folder.getRoot().getPath());
    }

    @After
    public void unplug() {
        // Clears the static sign-in and persona state, so each test starts again from initialize.
        GModSteamAuth.shutdown();
        GModSteamPersona.reset();
        System.clearProperty("steam.standin");
    }

    /** Signs in as the launcher does and saves the session; the game reads it through the provider. */
    GModServerDirectory.IdentityProvider signedIn() throws Exception {
        try (SteamSession session = new SteamSession()) {
            AuthPollResult result = session.login("gary", "hunter2", null, true, null, text -> { });
            new SteamCredentialStore(context).save(result.getAccountName(), result.getRefreshToken());
        }
        // The provider is registered only after the save, and the returned lambda calls
        // savedIdentity on every use, so it reads whatever the store holds at that moment.
        Robolectric.setupContentProvider(SteamIdentityProvider.class, "com.calvinor.flat.steam_identity");
        return () -> SteamIdentityProvider.savedIdentity(context);
    }

    @Test
    public void steamGuardCodeIsAskedAgainAfterAWrongOne() throws Exception {
        write(folder.getRoot(), "accounts/gary.properties", "password=hunter2\nsteamid=" + GARY
                + "\npersona=Gary\nguard=device\ncode=K7Q2P\n");
        SteamDownloadService.signIn(context, new SteamDownloadService.Credentials("gary", "hunter2", true));
        // Robolectric records started services without running them, so the test takes the intent
        // signIn sent and drives onStartCommand itself.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        Robolectric.buildService(SteamDownloadService.class, intent).create().get().onStartCommand(intent, 0, 1);
        List<String> prompts = new ArrayList<>();
        // The first code is wrong and draws the retry prompt; the second is the file's K7Q2P in
        // lower case, and the expected success shows codes are matched regardless of case.
        for (String code : new String[] {"AAAAA", "k7q2p"}) {
            await(() -> !SteamDownloadService.challenge().isEmpty());
            prompts.add(SteamDownloadService.challenge());
            SteamDownloadService.submitCode(code);
        }
        await(() -> !SteamDownloadService.active());
        assertEquals(Arrays.asList("Approve in the Steam mobile app, or enter its Steam Guard code here.",
                "Incorrect code. Enter a new Steam Guard code."), prompts);
        assertEquals("Steam sign-in saved. You can now join servers.", SteamDownloadService.signInMessage());
        assertEquals(Long.valueOf(GARY), PlayerProfile.linkedSteamId(context));
    }

    @Test
    public void identityCallGivesTheSavedSession() throws Exception {
        LogOnDetails saved = signedIn().savedIdentity();
        assertEquals("gary", saved.getUsername());
        assertEquals(Long.valueOf(GARY), PlayerProfile.jwtSubject(saved.getAccessToken()));
    }

    @Test
    public void profileRefreshSavesThePersonaName() throws Exception {
        signedIn();
        SteamProfileSync.refresh(context);
        assertEquals("Gary", PlayerProfile.compute(context).steamName);
    }

    @Test
    public void serverDirectoryListsTheGamesServers() throws Exception {
        GModServerDirectory.initialize(null);
        int job = GModServerDirectory.start();
        List<String> events = new ArrayList<>();
        // One poll may return several events; they are collected until "done" arrives, and the app
        // 220 server must not be among them.
        await(() -> {
            events.addAll(Arrays.asList(GModServerDirectory.poll(job)));
            return events.contains("done");
        });
        GModServerDirectory.cancel(job);
        assertEquals(Arrays.asList("address=192.0.2.10:27015", "address=192.0.2.11:27016", "done"), events);
    }

    @Test
    public void joinTicketIsAcceptedByTheServer() throws Exception {
        GModSteamAuth.initialize(signedIn());
        // The wait ends on state 3 or -1; the accepted-ticket test expects 3, the VAC test -1 with
        // an error text.
        GModSteamAuth.request("192.0.2.10", 27015, 0L, false);
        await(() -> GModSteamAuth.state() == 3 || GModSteamAuth.state() == -1);
        assertEquals(GModSteamAuth.error(), 3, GModSteamAuth.state());
        assertEquals(GARY, GModSteamAuth.steamID());
    }

    @Test
    public void vacSecuredServerRefusesTheTicket() throws Exception {
        GModSteamAuth.initialize(signedIn());
        GModSteamAuth.request("192.0.2.11", 27016, 0L, true);
        await(() -> GModSteamAuth.state() == 3 || GModSteamAuth.state() == -1);
        assertEquals(-1, GModSteamAuth.state());
        assertTrue(GModSteamAuth.error(), GModSteamAuth.error().contains("VAC-secured"));
    }

    @Test
    public void playerNamesComeFromSteam() throws Exception {
        GModSteamAuth.initialize(signedIn());
        GModSteamAuth.request("192.0.2.10", 27015, 0L, false);
        // Persona lookups wait until GModSteamPersona reports itself available, which here follows
        // the join request.
        await(GModSteamPersona::available);
        GModSteamPersona.request(ALYX, false);
        await(() -> GModSteamPersona.name(ALYX) != null);
        assertEquals("Alyx", GModSteamPersona.name(ALYX));
    }
}
