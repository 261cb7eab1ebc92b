/*
 * Provides what the tests share: one RSA key pair, a signer that wraps a manifest in the
 * payload-and-signature envelope, zip and manifest builders in the shape UpdateStore reads, a
 * writer for the folder UpdateServer serves, and reflection helpers for GameUpdates' private
 * fields. trust() has to run after LaunchActivity's onCreate and before its onPostCreate. settle()
 * pumps the main looper while worker threads finish.
 */
package org.zalsato.nativeclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Shared test helpers: the tests' own signing key, signed manifests, zips and the served folder. */
final class Updates {
    /**
     * Generated once when the class loads, so every test in a run signs and verifies with the same
     * pair.
     */
    static final KeyPair KEYS = keys();
    /**
     * Seconds since the epoch, fixed when the class loads. content() makes content expire one day
     * after it.
     */
    static final long NOW = System.currentTimeMillis() / 1_000L;

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The envelope that UpdateStore.verify reads, signed with the tests' key. */
    static byte[] sign(JSONObject payload) throws Exception {
        byte[] body = payload.toString().getBytes(UTF_8);
        // The signature covers exactly the bytes put base64-encoded into payload, so replacing
        // payload alone breaks verification.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(body);
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("payload", base64.encodeToString(body))
                .put("signature", base64.encodeToString(signer.sign())).toString().getBytes(UTF_8);
    }

    /** Names and contents in turn. */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name and content pairs. An odd count throws when the last name has
            // no content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** A manifest with native_content for the patch, packed as the app expects it. */
    static JSONObject content(long release, String base, byte[] patch) throws Exception {
        byte[] zip = zip("join-menu.bytes", patch);
        String hash = UpdateStore.hash(zip);
        // sha256 and bytes describe the zip, patch_sha256 describes the entry inside it, and the
        // url names the zip by its hash.
        JSONObject menu = new JSONObject().put("sha256", hash).put("patch_sha256", UpdateStore.hash(patch))
                .put("bytes", zip.length).put("url", UpdateStore.ORIGIN + "/updates/files/" + hash + ".zip");
        // Version codes 0 to 10 and an expiry one day after NOW make the content acceptable to a
        // store built by trust(), whose version is 0.
        return new JSONObject().put("schema", 1).put("native_content", new JSONObject().put("schema", 1)
                .put("package", UpdateStore.PACKAGE).put("base", base).put("min_version_code", 0)
                .put("max_version_code", 10).put("release", release).put("expires_epoch", NOW + 86_400)
                .put("join_menu", menu));
    }

    /** Puts the signed manifest and its content zip where the update service stand-in serves them. */
    static void serve(Path folder, JSONObject manifest, byte[] patch) throws Exception {
        Files.write(folder.resolve("manifest.json"), sign(manifest));
        // A null patch writes only the manifest, as the APK offers need.
        if (patch == null) return;
        Files.createDirectories(folder.resolve("files"));
        Files.write(folder.resolve("files/" + manifest.getJSONObject("native_content")
                .getJSONObject("join_menu").getString("sha256") + ".zip"), zip("join-menu.bytes", patch));
    }

    /** The app's store, rebuilt on the tests' public key, with the process flags of a new process. */
    static GameUpdates trust(GameUpdates updates) throws Exception {
        set(updates, "store", new UpdateStore((File) get(updates, "directory"),
                Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()), base(), 0));
        ((AtomicBoolean) get(null, "recoveredThisProcess")).set(false);
        ((AtomicBoolean) get(null, "watchingGame")).set(false);
        return updates;
    }

    /**
     * GameUpdates' BASE constant, so that test content names the same base as the app.
     */
    static String base() throws Exception { return (String) get(null, "BASE"); }

    static Object get(Object owner, String name) throws Exception {
        // A null owner means a static field of GameUpdates. Otherwise the field is looked up on
        // the owner's own class, not on its superclasses.
        Field field = (owner == null ? GameUpdates.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The text of the activity's only view. */
    static String shown(Activity activity) {
        // Assumes the content view's first child is a TextView, as both launcher activities set
        // it.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void settle(BooleanSupplier done) throws Exception {
        // Each pass idles the main looper, then sleeps 20 ms so worker threads can post their
        // results. After 10 s without the condition, the test fails.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }
}
