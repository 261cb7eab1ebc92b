package org.zalsato.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Checks the signed update manifest, installs signed content and offers
 * verified APK updates to the user.
 */
final class GameUpdates {
    private static final String BASE =
            "f4b8d7bd5d275d6b9b4bedb526301483e29b1406bee4807677a3cf5526004878";
    /**
     * Handed to UpdateStore, whose verify receives every downloaded manifest before any of its
     * fields are read.
     */
    private static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzSYQJtVC3Ptfks7YvqylY"
            + "CNUmjxiJJN2spEz4azOi2e09BJ6eA2o07clQS+rYIZYZV8XcJC8gl4XxPehoMXBOZ"
            + "Y+GWPZid7Bo4uta6OM4lYU6xcPD1cds/ttApWCjFJrrKBVP7WKy+HuabW02wOTUai"
            + "IMiNMz1fUZTmzJKy0O8sRI1hkqD0Svz29uanVzqHvsVjG3mFDJdrRCP2QHWeE2YHq"
            + "c6p685AsUIpbatrb2M3DUSKmbHfDUFxE1sJ4vYjiuD8vws4Bmb0agARXiwPyY8j05"
            + "/DOacRM/3lwdLhbktHdZBVN69T/yr3enEyeq0xYgX9aKhhroEMn4C/ignYcnLas3S"
            + "+xidao/wOPHfNk/h4b76CBwOBFhgiUpa18qHD4POQ/dsprTmrockFSIhJvnU0mbXG"
            + "SnfCWNVaXvzNYHIgQp+MLqWGzuxceJsCCi5ug9uZ5FqKQNUgqh9x7XqAPv0J0JeE"
            + "zql+kgHaCUVJ/QpWAuNOhTD/brvg1l7HPapPDAgMBAAE=";

    /**
     * Static so that interrupted-launch recovery runs once per process, even when the activity and
     * this object are recreated.
     */
    private static final AtomicBoolean recoveredThisProcess =
            new AtomicBoolean(false);
    /**
     * Static so that lifecycle callbacks are registered once per process, however many times
     * beforeGame is called.
     */
    private static final AtomicBoolean watchingGame =
            new AtomicBoolean(false);

    interface Status { void show(String es, String en); }

    private final Activity activity;
    private final Status status;
    private final File directory;
    private final UpdateStore store;
    private JSONObject apk;
    private boolean mandatory;
    private boolean installBusy;

    GameUpdates(Activity activity, Status status) throws Exception {
        this.activity = activity;
        this.status = status;
        directory = new File(activity.getNoBackupFilesDir(), "ffge-updates");
        store = new UpdateStore(directory, PUBLIC_KEY, BASE,
                PackageCompat.version(installed()));
    }

    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageCompat.flags());
    }

    /**
     * Redirects are disabled so the origin prefix check also holds for the host that actually
     * answers. The limit is enforced twice: against the declared length here, and while reading,
     * because an unknown length is reported as -1 and passes the first check.
     */
    static byte[] fetch(String address, int limit) throws Exception {
        if (!address.startsWith("https://updates.example/updates/"))
            throw new IOException("Unexpected origin");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address)
                .openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != 200)
                throw new IOException("Update service unavailable");
            if (connection.getContentLengthLong() > limit)
                throw new IOException("Download too large");
            try (InputStream in = connection.getInputStream()) {
                return UpdateStore.read(in, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Never throws. On any failure apk stays null, so offerOrContinue starts the game directly.
     */
    void check() {
        if (recoveredThisProcess.compareAndSet(false, true)) {
            try { store.recoverInterruptedLaunch(); }
            catch (Exception ignored) {
                Log.w("FFGEUpdates", "Previous launch state unavailable");
            }
        }
        try {
            status.show("Comprobando actualizaciones…",
                    "Checking for updates…");
            byte[] document = fetch(
                    "https://updates.example/updates/manifest.json",
                    UpdateStore.MANIFEST_LIMIT);
            // The manifest is verified before any key in it is trusted.
            JSONObject manifest = store.verify(document);
            if (manifest.has("native_content")) {
                // A content failure is contained here so that the APK offer is still evaluated.
                try {
                    // The time is passed in seconds.
                    if (store.update(document, GameUpdates::fetch,
                            System.currentTimeMillis() / 1_000L)) {
                        Log.i("FFGEUpdates", "Signed content installed");
                    }
                } catch (Exception exception) {
                    Log.w("FFGEUpdates", "Content retained: " +
                            exception.getClass().getSimpleName());
                }
            }
            if (manifest.has("native_android")) {
                JSONObject candidate = manifest.getJSONObject("native_android");
                PackageInfo current = installed();
                if (candidate.getLong("version_code") > PackageCompat.version(current)
                        && validApkOffer(candidate, current)) {
                    apk = candidate;
                    long minimum = candidate.optLong("minimum_version_code", 0L);
                    // Mandatory only when the minimum falls in (installed, offered]. For example,
                    // with installed 10 and offered 12, a minimum of 11 forces the update, but 13
                    // does not, because the offer could not satisfy it.
                    mandatory = minimum > PackageCompat.version(current) &&
                            minimum <= candidate.getLong("version_code");
                }
            }
        } catch (Exception ignored) {
            Log.i("FFGEUpdates", "Update check deferred; existing version retained");
        }
    }

    /**
     * The download URL must be built from the hash, which ties the file name to its content. The
     * size is capped at 1 GiB. The running app must have exactly one signer, and that
     * certificate's hash must match certificate_sha256.
     */
    private boolean validApkOffer(JSONObject offer, PackageInfo current)
            throws Exception {
        String hash = offer.getString("sha256");
        long bytes = offer.getLong("bytes");
        return offer.getString("package").equals(activity.getPackageName())
                && hash.matches("[a-f0-9]{64}")
                && bytes > 0 && bytes <= 1_073_741_824L
                && offer.getString("url")
                    .equals("https://updates.example/updates/files/" +
                            hash + ".apk")
                && PackageCompat.signers(current).length == 1
                && UpdateStore.hash(PackageCompat.signers(current)[0]
                    .toByteArray()).equals(offer.getString("certificate_sha256"));
    }

    byte[] patch() { return store.selectedPatch(); }
    boolean required() { return mandatory; }

    /**
     * Any Spanish locale counts, whatever its region.
     */
    static String text(String es, String en) {
        return Locale.getDefault().getLanguage().equals("es") ? es : en;
    }

    /**
     * The game runs through exactly one path. A mandatory update offers only Update or Close,
     * never Play.
     */
    void offerOrContinue(Runnable game) {
        if (apk == null) { game.run(); return; }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(text(mandatory ? "Actualización necesaria" :
                                "Actualización disponible",
                        mandatory ? "Update required" : "Update available"))
                .setMessage(text(
                    "Nueva versión del juego (", "New game version (") +
                    Math.round(apk.optLong("bytes") / 1_048_576d) + " MB). " +
                    text("Tu cuenta y recursos se conservan. Android puede pedirte confirmar.",
                        "Your account and resources are kept. Android may ask you to confirm."))
                .setPositiveButton(text("Actualizar", "Update"), (d, w) ->
                        downloadAndInstall());
        if (mandatory) dialog.setCancelable(false).setNegativeButton(
                text("Cerrar", "Close"), (d, w) -> activity.finish());
        else dialog.setNegativeButton(text("Jugar ahora", "Play now"),
                (d, w) -> game.run()).setOnCancelListener(d -> game.run());
        dialog.show();
    }

    /**
     * Produces lowercase hex, the same form the manifest's sha256 must match.
     */
    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(
                String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Checks the file against the manifest's size and hash, then checks the archive's own package,
     * version and signer against the offer and the installed app. The version must equal the
     * offered code and exceed the installed one.
     */
    private void validateApk(File file) throws Exception {
        if (apk == null || file.length() != apk.getLong("bytes") ||
                !fileHash(file).equals(apk.getString("sha256")))
            throw new IOException("APK integrity failed");
        PackageInfo current = installed();
        PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(
                file.getPath(), PackageCompat.flags());
        if (candidate == null || !candidate.packageName.equals(current.packageName)
                || PackageCompat.version(candidate) != apk.getLong("version_code")
                || PackageCompat.version(candidate) <= PackageCompat.version(current)
                || !PackageCompat.sameSigner(current, candidate))
            throw new IOException("APK identity failed");
    }

    private void downloadAndInstall() {
        // Ignores repeated taps while a download or install is already running.
        if (installBusy) return;
        installBusy = true;
        new Thread(() -> {
            File partial = null;
            try {
                // Cached copies are named by hash and reused only after full validation.
                File verified = new File(directory,
                        apk.getString("sha256") + ".apk");
                if (verified.isFile()) {
                    try {
                        validateApk(verified);
                        pendingApk = verified;
                        activity.runOnUiThread(this::installOrRequestPermission);
                        return;
                    } catch (Exception rejected) {
                        // An invalid cached copy is replaced by a fresh download.
                    }
                }
                long expected = apk.getLong("bytes");
                // Both the pending file and a cached copy may exist at once. With 64 MiB of
                // headroom, a 200 MiB APK needs 464 MiB free.
                if (directory.getUsableSpace() < expected * 2L + 64L * 1024L * 1024L)
                    throw new IOException("Insufficient storage");
                partial = new File(directory, "download.apk.pending");
                HttpsURLConnection connection = (HttpsURLConnection)
                        new URL(apk.getString("url")).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(30_000);
                    connection.setUseCaches(false);
                    if (connection.getResponseCode() != 200)
                        throw new IOException("APK download unavailable");
                    // An unknown length (-1) is accepted because the read loop enforces the
                    // expected size.
                    if (connection.getContentLengthLong() != -1L &&
                            connection.getContentLengthLong() != expected)
                        throw new IOException("APK size mismatch");
                    // This is an overall 30-minute cap. The read timeout only bounds each single
                    // read, so a slow trickle would otherwise never end.
                    long deadline = System.nanoTime() + 30L*60L*1_000_000_000L;
                    long written = 0;
                    long lastShown = -1;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[128 * 1024];
                        for (int count; (count = in.read(buffer)) != -1; ) {
                            written += count;
                            // Checked before writing, so the file never grows past the expected
                            // size.
                            if (written > expected || System.nanoTime() > deadline)
                                throw new IOException("APK download limit");
                            out.write(buffer, 0, count);
                            // validApkOffer guarantees bytes > 0, so this never divides by zero.
                            // The status updates only when the percentage changes, at most 101
                            // times.
                            long percent = written * 100L / expected;
                            if (percent != lastShown) {
                                lastShown = percent;
                                status.show(
                                        "Descargando actualización: " + percent + "%",
                                        "Downloading update: " + percent + "%");
                            }
                        }
                        // Synced before validation and rename, so a crash cannot leave a truncated
                        // file under the verified name.
                        out.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                validateApk(partial);
                // The atomic move means the verified path holds either the old file or a complete,
                // validated one.
                Files.move(partial.toPath(), verified.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                pendingApk = verified;
                activity.runOnUiThread(this::installOrRequestPermission);
            } catch (Exception exception) {
                failed(exception);
            } finally {
                // After a successful move this finds nothing to delete. After a failure it removes
                // the partial download.
                if (partial != null) partial.delete();
                installBusy = false;
            }
        }, "ffge-apk-download").start();
    }

    private void failed() {
        status.show("No se pudo actualizar. Tu versión y cuenta se conservan." +
                " Vuelve a abrir el juego para reintentar.",
            "Could not update. Your version and account are kept. Reopen the game to retry.");
        Log.w("FFGEUpdates", "APK update not applied; installed game preserved");
    }

    private void failed(Exception exception) {
        String reason = exception.getMessage();
        status.show(UpdateFailure.message(PackageInstaller.STATUS_FAILURE, reason, true),
            UpdateFailure.message(PackageInstaller.STATUS_FAILURE, reason, false));
        Log.w("FFGEUpdates", "Update failed: " +
            exception.getClass().getSimpleName() + ": " + reason);
    }

    private void installOrRequestPermission() {
        try {
            // Without install permission, the user is sent to settings and resumed() continues the
            // install afterwards.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                returningFromPermission = true;
                status.show("Autoriza actualizar desde este juego y vuelve atrás.",
                        "Allow updates from this game, then go back.");
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            returningFromPermission = false;
            new Thread(() -> {
                PackageInstaller installer =
                        activity.getPackageManager().getPackageInstaller();
                int id = -1;
                try {
                    // Validated again because the file may have changed since it was downloaded.
                    validateApk(pendingApk);
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(activity.getPackageName());
                    params.setSize(pendingApk.length());
                    // From Android S onward, explicit user confirmation is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                    // id stays -1 until a session exists, so only real sessions are abandoned.
                    id = installer.createSession(params);
                    PackageInstaller.Session session = installer.openSession(id);
                    try (InputStream in = new FileInputStream(pendingApk)) {
                        try (OutputStream out = session.openWrite(
                                "base.apk", 0, pendingApk.length())) {
                            byte[] buffer = new byte[128 * 1024];
                            for (int count; (count = in.read(buffer)) != -1; )
                                out.write(buffer, 0, count);
                            session.fsync(out);
                        }
                        Intent result = new Intent(activity, UpdateInstallActivity.class)
                                .setAction("org.zalsato.UPDATE_RESULT")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Mutable on S and later so the installer can add its result extras. Using
                        // the session id as the request code keeps callbacks for different
                        // sessions apart.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            flags |= PendingIntent.FLAG_MUTABLE;
                        PendingIntent callback = PendingIntent.getActivity(
                                activity, id, result, flags);
                        session.commit(callback.getIntentSender());
                    } finally { session.close(); }
                } catch (Exception exception) {
                    try { if (id >= 0) installer.abandonSession(id); }
                    catch (Exception ignored) {}
                    failed(exception);
                }
            }, "ffge-apk-install").start();
        } catch (Exception exception) { failed(exception); }
    }
    private File pendingApk;
    private boolean returningFromPermission;

    /**
     * Meant to be called from onResume. It acts only after a settings round trip started by
     * installOrRequestPermission.
     */
    void resumed() {
        if (returningFromPermission && pendingApk != null) {
            returningFromPermission = false;
            // If permission is still denied, the pending APK stays cached for the next attempt.
            if (activity.getPackageManager().canRequestPackageInstalls()) installOrRequestPermission();
            else failed();
        }
    }

    /** Marks the launch healthy once the game activity stays resumed for 45 s. */
    void beforeGame() {
        // Only the first call per process begins a launch and starts watching.
        if (!watchingGame.compareAndSet(false, true)) return;
        try { store.beginLaunch(); }
        catch (Exception ignored) {}
        Application app = activity.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // After recording a healthy launch, the callbacks unregister themselves, so it is
            // recorded at most once.
            Runnable timer = () -> {
                try { store.healthyLaunch(); }
                catch (Exception ignored) {}
                app.unregisterActivityLifecycleCallbacks(this);
            };

            // Each resume of the game activity schedules the timer, and each pause cancels it, so
            // the launch counts only after 45 s of uninterrupted foreground time.
            @Override public void onActivityResumed(Activity gameActivity) {
                if (gameActivity.getClass().getName()
                        .equals("com.dts.freefireth.FFMainActivity"))
                    main.postDelayed(timer, 45_000);
            }
            @Override public void onActivityPaused(Activity gameActivity) {
                if (gameActivity.getClass().getName()
                        .equals("com.dts.freefireth.FFMainActivity"))
                    main.removeCallbacks(timer);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
