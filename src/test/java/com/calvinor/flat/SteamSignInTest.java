package com.calvinor.flat;

import android.content.Context;
import android.os.Bundle;

import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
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
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SteamSignInTest {
    static final long GARY = 76561198000000042L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes one file of the stand-in's folder. */
    static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void network() throws Exception {
        write(folder.getRoot(), "accounts/gary.properties", "password=hunter2\nsteamid=" + GARY
                + "\npersona=Gary\nguard=device\ncode=K7Q2P\napps=4000\n");
        System.setProperty("steam.standin", folder.getRoot().getPath());
    }

    @After
    public void unplug() {
        System.clearProperty("steam.standin");
    }

    @Test
    public void steamGuardCodeIsAskedAgainAfterAWrongOne() throws Exception {
        List<Boolean> asked = new ArrayList<>();
        IAuthenticator guard = new IAuthenticator() {
            @Override
            public CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect) {
                asked.add(previousCodeWasIncorrect);
                return CompletableFuture.completedFuture(asked.size() == 1 ? "AAAAA" : "K7Q2P");
            }

            @Override
            public CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect) {
                throw new AssertionError("This account uses the mobile authenticator.");
            }

            @Override
            public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                return CompletableFuture.completedFuture(false);
            }
        };
        try (SteamSession session = new SteamSession()) {
            AuthPollResult result = session.login("gary", "hunter2", null, true, guard, text -> { });
            assertEquals(Arrays.asList(false, true), asked);
            assertEquals(Long.valueOf(GARY), PlayerProfile.jwtSubject(result.getRefreshToken()));
            assertEquals(GARY, session.client.getSteamID().convertToUInt64());
        }
    }
}
