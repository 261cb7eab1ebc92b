/*
 * Tests the content update path end to end. Updates.serve writes a signed manifest and its content
 * zip into the folder UpdateServer serves. launch() runs LaunchActivity, with a store that trusts
 * the tests' key, until it starts the game, and the started intent shows whether the join_menu
 * patch was handed over. The tests also check that the launch.pending marker clears after 45
 * seconds of uninterrupted play, and that launches that never clear it fall back to the previous
 * release.
 */
package org.zalsato.nativeclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dts.freefireth.FFMainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updates.UpdateServer;

/** The check against the update service stand-in, the patch hand-over, launch health. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Path folder;
    private UpdateServer server;

    @Before public void serve() throws Exception {
        folder = Files.createTempDirectory("updates").toRealPath();
        server = new UpdateServer(folder);
    }

    @After public void stop() { server.close(); }

    /** The launcher, its GameUpdates trusting the tests' key, run until it starts the game. */
    private Intent launch() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).create();
        LaunchActivity launcher = controller.get();
        // Must come after create, which builds the GameUpdates, and before postCreate, which
        // starts the check.
        Updates.trust((GameUpdates) Updates.get(launcher, "updates"));
        controller.start().postCreate(null).resume().visible();
        Updates.settle(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test public void signedContentIsInstalledAndHandedToTheGame() throws Exception {
        byte[] patch = "menu v1".getBytes(UTF_8);
        Updates.serve(folder, Updates.content(1, Updates.base(), patch), patch);
        Intent game = launch();
        assertEquals(LaunchActivity.GAME, game.getComponent().getClassName());
        assertArrayEquals(patch, game.getByteArrayExtra("join_menu"));
    }

    /**
     * The payload is swapped for release 2 while the signature still covers release 1, so
     * verification fails and the game starts without a patch.
     */
    @Test public void aManifestThatDoesNotVerifyInstallsNothing() throws Exception {
        byte[] patch = "menu v1".getBytes(UTF_8);
        Updates.serve(folder, Updates.content(1, Updates.base(), patch), patch);
        JSONObject envelope = new JSONObject(new String(Files.readAllBytes(folder.resolve("manifest.json")), UTF_8));
        envelope.put("payload", Base64.getEncoder().encodeToString(
                Updates.content(2, Updates.base(), patch).toString().getBytes(UTF_8)));
        Files.write(folder.resolve("manifest.json"), envelope.toString().getBytes(UTF_8));
        Intent game = launch();
        assertEquals(LaunchActivity.GAME, game.getComponent().getClassName());
        assertFalse(game.hasExtra("join_menu"));
    }

    /**
     * The game runs 30 s, pauses and resumes, and runs 30 s more, yet the marker stays. 15 s more
     * makes 45 s since the resume, and the marker is removed.
     */
    @Test public void fortyFiveSecondsOfGameMarkTheLaunchHealthy() throws Exception {
        byte[] patch = "menu v1".getBytes(UTF_8);
        Updates.serve(folder, Updates.content(1, Updates.base(), patch), patch);
        Intent started = launch();
        Path pending = RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath()
                .resolve("ffge-updates/launch.pending");
        // Built from the launcher's intent, as the host would build it.
        ActivityController<FFMainActivity> game = Robolectric.buildActivity(FFMainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        game.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The pause cancelled the first 45 s, so 30 s after the resume the launch is still pending.
        assertTrue(Files.exists(pending));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(Files.exists(pending));
    }

    /**
     * Release 1 installs, then release 2 is handed to the game. Release 2's launches never reach
     * 45 s, so the fourth launch hands over release 1's patch again.
     */
    @Test public void twoUnhealthyLaunchesRejectTheReleaseForThePreviousOne() throws Exception {
        byte[] first = "menu v1".getBytes(UTF_8), second = "menu v2".getBytes(UTF_8);
        Updates.serve(folder, Updates.content(1, Updates.base(), first), first);
        launch();
        Updates.serve(folder, Updates.content(2, Updates.base(), second), second);
        assertArrayEquals(second, launch().getByteArrayExtra("join_menu"));
        // That launch never got healthy; the next process counts it, and then one more.
        launch();
        assertArrayEquals(first, launch().getByteArrayExtra("join_menu"));
    }
}
