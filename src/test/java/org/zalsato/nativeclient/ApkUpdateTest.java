/*
 * Robolectric tests of the APK self-update: an offer served by UpdateServer from a temp folder,
 * the dialog LaunchActivity shows, the download into ffge-updates, its checks, the unknown-sources
 * settings round trip and UpdateInstallActivity's handling of installer results. A test writes an
 * offer with offer() and fakes the downloaded archive's identity with archive(). launch() then
 * builds the launcher, gives it a store that trusts the tests' key and pumps the main looper until
 * a dialog shows or the activity finishes. The installed package is version 10, signed by SIGNER,
 * so an offer of version 11 from that signer is an upgrade.
 */
package org.zalsato.nativeclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import updates.UpdateServer;

/** The APK offer, its download, the install and the installer's result. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The installed app and a matching archive both carry this signer, and the offer's
     * certificate_sha256 is its hash.
     */
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
    private static final byte[] APK = "apk v11".getBytes(UTF_8);
    /**
     * HASH names the APK both on the server and as the kept copy. OTHER_SIGNER is a certificate
     * hash that matches no signer in these tests.
     */
    private static final String HASH = sha(APK), OTHER_SIGNER = sha(new byte[] {9});
    private final String app = RuntimeEnvironment.getApplication().getPackageName();
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    /**
     * The directory the tests inspect for the pending download and the kept APK.
     */
    private final File directory = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "ffge-updates");
    /**
     * Saved so that stop() can restore the locale that two tests switch to Spanish.
     */
    private final Locale locale = Locale.getDefault();
    private Path folder;
    private UpdateServer server;
    private ActivityController<LaunchActivity> launcher;

    private static String sha(byte[] value) {
        try { return UpdateStore.hash(value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static PackageInfo signed(PackageInfo info, String name, long version, Signature signer) {
        info.packageName = name;
        info.setLongVersionCode(version);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        return info;
    }

    @Before public void serve() throws Exception {
        folder = Files.createTempDirectory("updates").toRealPath();
        server = new UpdateServer(folder);
        // Each test starts with the app at version 10, signed by SIGNER, one below the offered 11,
        // and with installs from unknown sources allowed.
        signed(packages.getInternalMutablePackageInfo(app), app, 10, SIGNER);
        packages.setCanRequestPackageInstalls(true);
    }

    @After public void stop() { server.close(); Locale.setDefault(locale); }

    /** Serves a signed offer of version 11, changed by the case, and the APK it names. */
    private void offer(Consumer<JSONObject> change) throws Exception {
        // The url names the file by HASH, and bytes and sha256 describe APK, so an unchanged offer
        // matches the file that is served.
        JSONObject offer = new JSONObject().put("package", app).put("version_code", 11).put("sha256", HASH)
                .put("bytes", APK.length).put("url", UpdateStore.ORIGIN + "/updates/files/" + HASH + ".apk")
                .put("certificate_sha256", sha(SIGNER.toByteArray()));
        change.accept(offer);
        // The offer sits under native_android in a schema 1 manifest. The null patch means no
        // content zip is written.
        Updates.serve(folder, new JSONObject().put("schema", 1).put("native_android", offer), null);
        Files.createDirectories(folder.resolve("files"));
        // The APK is served under the name the url gives, so the download hashes to HASH unless a
        // case rewrites this file.
        Files.write(folder.resolve("files/" + HASH + ".apk"), APK);
    }

    /** The downloaded file's identity, as Android reads it from the archive. */
    private void archive(String name, long version, Signature signer) {
        // Both the in-progress name and the kept name get the same fake PackageInfo, and that
        // PackageInfo is what the identity check reads.
        for (String file : new String[] {"download.apk.pending", HASH + ".apk"})
            packages.setPackageArchiveInfo(new File(directory, file).getPath(), signed(new PackageInfo(), name, version, signer));
    }

    /** Launches until the offer shows or the game starts. */
    private AlertDialog launch() throws Exception {
        // Clears the last dialog so that a loop of launches cannot pick up a stale one.
        ShadowAlertDialog.reset();
        launcher = Robolectric.buildActivity(LaunchActivity.class).create();
        // Done between create and start: onCreate has built the GameUpdates, and the check only
        // begins in onPostCreate, so the store must trust the tests' key before then.
        Updates.trust((GameUpdates) Updates.get(launcher.get(), "updates"));
        launcher.start().postCreate(null).resume().visible();
        // Either outcome ends the wait. When the game started with no dialog, this returns null,
        // which the invalid-offer cases assert.
        Updates.settle(() -> launcher.get().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String status() { return Updates.shown(launcher.get()); }

    private Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * Without minimum_version_code, the dialog offers Play now, and cancelling it starts the game.
     * With minimum 11, above the installed 10, the Spanish dialog cannot be cancelled, and its
     * negative button finishes the launcher without starting anything.
     */
    @Test public void theOfferIsOptionalOrMandatory() throws Exception {
        offer(o -> {});
        AlertDialog optional = launch();
        assertEquals("Play now", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        optional.cancel();
        Updates.settle(launcher.get()::isFinishing);
        assertEquals(LaunchActivity.GAME, shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());

        // Set before launch so that the dialog is built in Spanish.
        Locale.setDefault(new Locale("es", "MX"));
        offer(o -> Updates.put(o, "minimum_version_code", 11));
        AlertDialog mandatory = launch();
        assertEquals("Actualización necesaria", shadowOf(mandatory).getTitle().toString());
        assertEquals("Actualizar", mandatory.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(mandatory).isCancelable());
        mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Updates.settle(launcher.get()::isFinishing);
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    /**
     * Each change breaks one thing the offer must match: the package, a well-formed hash, a
     * positive size, a url named by the hash, or the signer. Each case must show no dialog and
     * start the game.
     */
    @Test public void anInvalidOfferShowsNothingAndPlays() throws Exception {
        List<Consumer<JSONObject>> cases = List.of(
            o -> Updates.put(o, "package", "other.app"),
            o -> Updates.put(o, "sha256", "ABC"),
            o -> Updates.put(o, "bytes", 0),
            o -> Updates.put(o, "url", UpdateStore.ORIGIN + "/updates/files/other.apk"),
            o -> Updates.put(o, "certificate_sha256", OTHER_SIGNER));
        for (Consumer<JSONObject> change : cases) {
            offer(change);
            assertNull(launch());
            assertEquals(LaunchActivity.GAME, shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Taps Update and waits for what it starts or a failure. */
    private Intent update() throws Exception {
        launch().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next();
    }

    private Intent next() throws Exception {
        Intent[] callback = new Intent[1];
        // Stops at the first started activity, which is the installer callback or the settings
        // screen, or at a failure status line. On failure callback[0] stays null.
        Updates.settle(() -> (callback[0] = started()) != null || status().startsWith("Could not update"));
        return callback[0];
    }

    /**
     * After a full download the status reads 100% and the APK is kept as HASH.apk. Deleting the
     * served file shows that the second offer installs from the kept copy, so the status never
     * leaves the check message.
     */
    @Test public void theVerifiedApkIsDownloadedKeptAndInstalled() throws Exception {
        offer(o -> {});
        archive(app, 11, SIGNER);
        Intent callback = update();
        assertEquals(UpdateInstallActivity.class.getName(), callback.getComponent().getClassName());
        assertEquals("Downloading update: 100%", status());
        assertTrue(new File(directory, HASH + ".apk").isFile());
        // The next offer of the same APK is installed from the kept copy.
        Files.delete(folder.resolve("files/" + HASH + ".apk"));
        assertEquals(UpdateInstallActivity.class.getName(), update().getComponent().getClassName());
        assertEquals("Checking for updates…", status());
    }

    /**
     * With installs not allowed, Update opens the unknown-sources settings. Resuming without the
     * grant reports a failure. Once installs are granted, the next resume goes on to the installer
     * callback.
     */
    @Test public void withoutPermissionTheSettingsRoundTripGoesOn() throws Exception {
        offer(o -> {});
        archive(app, 11, SIGNER);
        packages.setCanRequestPackageInstalls(false);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update().getAction());
        // The pause and resume stand in for the return from the settings screen, which
        // LaunchActivity.onResume passes to GameUpdates.resumed.
        launcher.pause().resume();
        assertTrue(status().startsWith("Could not update"));
        // Granted on the next round trip, the kept copy is installed.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update().getAction());
        packages.setCanRequestPackageInstalls(true);
        launcher.pause().resume();
        assertEquals(UpdateInstallActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Each row gives the expected reason, then the archive's package, version and signer, then the
     * bytes served. The rows cover content that is too long, content of the same 7 bytes but a
     * different hash, a wrong package, a wrong version and a wrong signer. Each row must end in a
     * failure and leave no kept APK.
     */
    @Test public void aWrongDownloadFailsAndKeepsNothing() throws Exception {
        Object[][] cases = {
            {"APK size mismatch", app, 11L, SIGNER, "apk v11 and more".getBytes(UTF_8)},
            {"APK integrity failed", app, 11L, SIGNER, "apk v12".getBytes(UTF_8)},
            {"APK identity failed", "other.app", 11L, SIGNER, APK},
            {"APK identity failed", app, 12L, SIGNER, APK},
            {"APK identity failed", app, 11L, new Signature(new byte[] {4}), APK}};
        for (Object[] row : cases) {
            offer(o -> {});
            Files.write(folder.resolve("files/" + HASH + ".apk"), (byte[]) row[4]);
            archive((String) row[1], (Long) row[2], (Signature) row[3]);
            assertNull(update());
            assertEquals(UpdateFailure.message(PackageInstaller.STATUS_FAILURE, (String) row[0], false), status());
            assertFalse(new File(directory, HASH + ".apk").exists());
        }
    }

    /**
     * Pending user action starts the confirm intent, success starts LaunchActivity again, and
     * STATUS_FAILURE_STORAGE with reason full shows the Spanish storage message with the reason
     * appended.
     */
    @Test public void theInstallerResultIsActedOn() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent result = new Intent(RuntimeEnvironment.getApplication(), UpdateInstallActivity.class);
        Robolectric.buildActivity(UpdateInstallActivity.class, new Intent(result)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).setup();
        assertEquals(confirm.getAction(), started().getAction());
        Robolectric.buildActivity(UpdateInstallActivity.class, new Intent(result)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).setup();
        assertEquals(LaunchActivity.class.getName(), started().getComponent().getClassName());
        Locale.setDefault(new Locale("es"));
        assertEquals("No hay espacio suficiente para actualizar. Tu versión y cuenta se conservan."
                + " Vuelve a abrir el juego para reintentar. (full)", Updates.shown(Robolectric.buildActivity(
                UpdateInstallActivity.class, new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "full")).setup().get()));
        // A status it does not know is worded as a plain failure.
        assertEquals(UpdateFailure.message(PackageInstaller.STATUS_FAILURE, null, false), UpdateFailure.message(99, null, false));
    }
}
