/*
 * Keeps one signed content patch on disk and chooses which stored release a launch should use,
 * falling back to an earlier release when one keeps failing. update checks an RSA-signed manifest
 * against this build, downloads the zip it names and checks size and SHA-256 at each stage. It
 * then stores the unpacked patch under its own hash and makes the manifest active, keeping the old
 * intact release as previous. selectedPatch and beginLaunch try active, then previous, skipping
 * rejected releases and re-hashing the cached patch. beginLaunch leaves a marker that
 * healthyLaunch clears, and recoverInterruptedLaunch must run before the next beginLaunch to count
 * a leftover marker as a failure.
 */
package org.zalsato.nativeclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class UpdateStore {
    /**
     * limit is the most bytes the caller will accept; update passes ZIP_LIMIT.
     */
    interface Fetch { byte[] get(String url, int limit) throws Exception; }
    static final String ORIGIN = "https://updates.example";
    static final String PACKAGE = "com.zalsato.normalprobe";
    /**
     * Byte caps: 131072 for manifests and unpacked patches, 196608 for the downloaded zip.
     */
    static final int MANIFEST_LIMIT = 128 * 1024, ZIP_LIMIT = 192 * 1024, PATCH_LIMIT = 128 * 1024;
    private final File root;
    private final PublicKey key;
    private final String base;
    private final long version;
    /**
     * publicKey is a Base64 X.509 RSA key, and a bad key throws before the directory is created;
     * baseVersion and versionCode must match each manifest's base and version range.
     */
    UpdateStore(File directory, String publicKey, String baseVersion, long versionCode) throws Exception {
        root = directory; base = baseVersion; version = versionCode;
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Update storage unavailable");
    }
    /**
     * Produces 64 lowercase hex characters, the same form content() requires, so plain string
     * comparison works.
     */
    static String hash(byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }
    /**
     * Buffers the whole stream and throws once the running total would pass limit; with limit 32,
     * a 40-byte file fails on its first chunk. An empty stream yields an empty array.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] part = new byte[8192]; int amount;
        while ((amount = input.read(part)) != -1) { if (output.size() + amount > limit) throw new IOException("Update too large"); output.write(part, 0, amount); }
        return output.toByteArray();
    }
    static byte[] read(File file, int limit) throws IOException { try (InputStream input = new FileInputStream(file)) { return read(input, limit); } }
    // Writes to a side file first and moves it into place so readers never see a partial file.
    static void write(File file, byte[] value) throws IOException {
        // The data is synced before the move; if writing fails, finally removes the side file, and
        // after a successful move the delete does nothing.
        File next = new File(file.getPath() + ".pending");
        try { try (FileOutputStream output = new FileOutputStream(next)) { output.write(value); output.getFD().sync(); } Files.move(next.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(next.toPath()); }
    }
    /**
     * Only the decoded payload bytes are signed, so every field returned comes from signed data.
     */
    JSONObject verify(byte[] manifest) throws Exception {
        if (manifest.length > MANIFEST_LIMIT) throw new IOException("Manifest too large");
        JSONObject envelope = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        Signature checker = Signature.getInstance("SHA256withRSA"); checker.initVerify(key); checker.update(payload);
        if (!checker.verify(Base64.getDecoder().decode(envelope.getString("signature")))) throw new IOException("Invalid update signature");
        JSONObject value = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (value.getInt("schema") != 1) throw new IOException("Unknown manifest version");
        return value;
    }
    /**
     * The version range is inclusive: code 40 passes 30..40 and 41 fails. The URL must be exactly
     * the origin plus a path built from sha256, tying the download location to the zip hash.
     */
    private JSONObject content(JSONObject manifest) throws Exception {
        JSONObject value = manifest.getJSONObject("native_content");
        if (value.getInt("schema") != 1 || !PACKAGE.equals(value.getString("package")) || !base.equals(value.getString("base")) || version < value.getLong("min_version_code") || version > value.getLong("max_version_code")) throw new IOException("Content incompatible");
        if (value.getLong("release") < 1) throw new IOException("Invalid content release");
        JSONObject patch = value.getJSONObject("join_menu");
        if (!patch.getString("sha256").matches("[a-f0-9]{64}") || !patch.getString("patch_sha256").matches("[a-f0-9]{64}") || patch.getInt("bytes") < 1 || patch.getInt("bytes") > ZIP_LIMIT) throw new IOException("Invalid content descriptor");
        if (!patch.getString("url").equals(ORIGIN + "/updates/files/" + patch.getString("sha256") + ".zip")) throw new IOException("Invalid content origin");
        return value;
    }
    /**
     * Accepts exactly one non-directory entry named join-menu.bytes, non-empty and at most
     * PATCH_LIMIT bytes unpacked; any further entry throws.
     */
    static byte[] unpack(byte[] value) throws Exception {
        try (ZipInputStream archive = new ZipInputStream(new ByteArrayInputStream(value))) {
            ZipEntry entry = archive.getNextEntry();
            if (entry == null || entry.isDirectory() || !"join-menu.bytes".equals(entry.getName())) throw new IOException("Unexpected content entry");
            byte[] result = read(archive, PATCH_LIMIT);
            if (result.length == 0 || archive.getNextEntry() != null) throw new IOException("Unexpected content entries");
            return result;
        }
    }
    /**
     * The cached file is named by its own hash and re-hashed on every read, so a truncated or
     * altered file throws instead of being used.
     */
    private byte[] verifiedPatch(JSONObject manifest) throws Exception {
        JSONObject patch = manifest.getJSONObject("join_menu");
        byte[] value = read(new File(root, patch.getString("patch_sha256") + ".bytes"), PATCH_LIMIT);
        if (!hash(value).equals(patch.getString("patch_sha256"))) throw new IOException("Cached content corrupted");
        return value;
    }
    private JSONObject cached(String name) throws Exception { return content(verify(read(new File(root, name), MANIFEST_LIMIT))); }
    /**
     * A missing or unreadable counter reads as 0, so the first update accepts any release of 1 or
     * more.
     */
    private long highest() { try { return Long.parseLong(new String(read(new File(root, "highest"), 32), StandardCharsets.US_ASCII)); } catch (Exception ignored) { return 0; } }
    synchronized boolean update(byte[] manifest, Fetch fetcher, long now) throws Exception {
        JSONObject value = content(verify(manifest));
        long release = value.getLong("release");
        // An equal release passes, letting the current manifest be sent again to repair its patch.
        if (release < highest()) throw new IOException("Content downgrade rejected");
        // expires_epoch must fall in [now, now + 366 days] in seconds; with now 1000 it must lie
        // between 1000 and 31623400.
        if (value.getLong("expires_epoch") < now || value.getLong("expires_epoch") > now + 366L * 86400L) throw new IOException("Content expired");
        // A rejected release is ignored without downloading.
        if (isRejected(release)) return false;
        JSONObject current = null; try { current = cached("active.json"); } catch (Exception ignored) {}
        // The same release number must carry identical content. If its cached patch still verifies
        // there is nothing to do; if not, it falls through and is downloaded again.
        if (current != null && current.getLong("release") == release) {
            if (!current.toString().equals(value.toString())) throw new IOException("Content release reused");
            try { verifiedPatch(current); return false; } catch (IOException ignored) {}
        }
        JSONObject patch = value.getJSONObject("join_menu");
        byte[] zip = fetcher.get(patch.getString("url"), ZIP_LIMIT);
        // Size and hash are checked before the zip is opened.
        if (zip.length != patch.getInt("bytes") || !hash(zip).equals(patch.getString("sha256"))) throw new IOException("Download incomplete");
        byte[] bytes = unpack(zip);
        if (!hash(bytes).equals(patch.getString("patch_sha256"))) throw new IOException("Patch verification failed");
        // The patch is stored before any manifest names it, and active.json is written last, so a
        // crash in between leaves the old active release in force.
        write(new File(root, patch.getString("patch_sha256") + ".bytes"), bytes);
        File active = new File(root, "active.json");
        // Keep the currently active, still intact release as the fallback.
        if (active.isFile()) { try { JSONObject activeManifest = cached("active.json"); if (activeManifest.getLong("release") != release) { verifiedPatch(activeManifest); write(new File(root, "previous.json"), read(active, MANIFEST_LIMIT)); } } catch (Exception ignored) {} }
        write(new File(root, "highest"), Long.toString(release).getBytes(StandardCharsets.US_ASCII));
        write(active, manifest);
        return true;
    }
    private boolean isRejected(long release) { return new File(root, "rejected-" + release).exists(); }
    /**
     * Returns the first non-rejected candidate whose manifest and patch verify, or null when
     * neither does; expiry is not checked here.
     */
    synchronized byte[] selectedPatch() {
        for (String name : new String[] {"active.json", "previous.json"}) {
            try { JSONObject manifest = cached(name); if (!isRejected(manifest.getLong("release"))) return verifiedPatch(manifest); }
            catch (Exception ignored) {}
        }
        return null;
    }
    // A launch marker left behind means the last launch never reported healthy; two such failures reject the release.
    synchronized void recoverInterruptedLaunch() throws Exception {
        File pending = new File(root, "launch.pending");
        if (!pending.isFile()) return;
        long release = Long.parseLong(new String(read(pending, 32), StandardCharsets.US_ASCII));
        File failures = new File(root, "failures-" + release);
        int count = failures.isFile() ? Integer.parseInt(new String(read(failures, 16), StandardCharsets.US_ASCII)) + 1 : 1;
        write(failures, Integer.toString(count).getBytes(StandardCharsets.US_ASCII));
        if (count >= 2) write(new File(root, "rejected-" + release), new byte[] {1});
        Files.deleteIfExists(pending.toPath());
    }
    /**
     * Uses the same candidate order as selectedPatch and records the chosen release; if none
     * verifies, no marker is written. Any existing marker is overwritten.
     */
    synchronized void beginLaunch() throws Exception {
        for (String name : new String[] {"active.json", "previous.json"}) {
            try { JSONObject manifest = cached(name); long release = manifest.getLong("release"); if (!isRejected(release)) { verifiedPatch(manifest); write(new File(root, "launch.pending"), Long.toString(release).getBytes(StandardCharsets.US_ASCII)); return; } }
            catch (Exception ignored) {}
        }
    }
    /**
     * Clearing the count means only two failures without a healthy launch between them reject a
     * release.
     */
    synchronized void healthyLaunch() throws Exception {
        File pending = new File(root, "launch.pending");
        if (!pending.isFile()) return;
        long release = Long.parseLong(new String(read(pending, 32), StandardCharsets.US_ASCII));
        Files.deleteIfExists(new File(root, "failures-" + release).toPath());
        Files.deleteIfExists(pending.toPath());
    }
}
