/*
 * Tests UpdateStore.update directly, without activities. Each manifest is signed with the tests'
 * key. Downloads come from the served map through a fetcher that counts its calls. refused()
 * expects an IOException with exactly the given message. The store is built for base "base" and
 * version code 5, so min_version_code 6 or max_version_code 4 makes content incompatible.
 */
package org.zalsato.nativeclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UpdateStore.update's rules, one case for each branch that can fail. */
@RunWith(RobolectricTestRunner.class)
public class UpdateStoreTest {
    private static final byte[] PATCH = "menu v1".getBytes(UTF_8);
    /**
     * Keyed by url. A url that is not in the map makes the fetcher return null.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts fetches, so releasesOnlyMoveForward can show that a repeated release downloads
     * nothing.
     */
    private int fetched;
    private UpdateStore store;

    @Before public void store() throws Exception {
        store = new UpdateStore(Files.createTempDirectory("store").toFile(),
                Base64.getEncoder().encodeToString(Updates.KEYS.getPublic().getEncoded()), "base", 5);
    }

    private boolean update(JSONObject manifest) throws Exception {
        // The fetcher ignores the size limit. The current time passed in is Updates.NOW, the same
        // clock the manifests' expiry comes from.
        return store.update(Updates.sign(manifest), (url, limit) -> { fetched++; return served.get(url); }, Updates.NOW);
    }

    /** A release of the patch, its zip served, then changed by the case. */
    private JSONObject release(long release, byte[] patch, Consumer<JSONObject> change) throws Exception {
        JSONObject manifest = Updates.content(release, "base", patch), content = manifest.getJSONObject("native_content");
        // The zip is registered under the original url before the case runs, so a case that
        // rewrites the url points at a url that is not served.
        served.put(content.getJSONObject("join_menu").getString("url"), Updates.zip("join-menu.bytes", patch));
        change.accept(content);
        return manifest;
    }

    private void refused(String reason, JSONObject manifest) throws Exception {
        // Any return value fails the test. Only an IOException with exactly this message passes.
        try { update(manifest); fail(reason); } catch (IOException e) { assertEquals(reason, e.getMessage()); }
    }

    private static Consumer<JSONObject> field(String key, Object value) {
        return content -> Updates.put(content, key, value);
    }

    private static Consumer<JSONObject> menu(String key, Object value) {
        return content -> Updates.put(content.optJSONObject("join_menu"), key, value);
    }

    /** Serves the archive for the release's own descriptor, rewritten to the archive's size and hash. */
    private JSONObject archive(byte[] zip) throws Exception {
        // Rewrites release 1's descriptor to the archive's own hash, size and url, so the download
        // checks pass and only the archive's entries can fail.
        return release(1, PATCH, content -> { try {
            String hash = UpdateStore.hash(zip), url = UpdateStore.ORIGIN + "/updates/files/" + hash + ".zip";
            content.getJSONObject("join_menu").put("sha256", hash).put("bytes", zip.length).put("url", url);
            served.put(url, zip);
        } catch (Exception e) { throw new IllegalStateException(e); } });
    }

    /**
     * expires_epoch must be after NOW and no more than 366 days ahead, so NOW + 366 × 86400 + 1 is
     * one second too far. A bytes value one over ZIP_LIMIT is refused as a bad descriptor, and a
     * patch_sha256 that differs from the entry's hash fails after download.
     */
    @Test public void incompatibleOrMalformedContentIsRefused() throws Exception {
        Object[][] cases = {
            {"Content incompatible", field("package", "other.app")},
            {"Content incompatible", field("base", "other")},
            {"Content incompatible", field("min_version_code", 6)},
            {"Content incompatible", field("max_version_code", 4)},
            {"Invalid content release", field("release", 0)},
            {"Invalid content descriptor", menu("sha256", "ABC")},
            {"Invalid content descriptor", menu("bytes", UpdateStore.ZIP_LIMIT + 1)},
            {"Invalid content origin", menu("url", UpdateStore.ORIGIN + "/updates/files/other.zip")},
            {"Content expired", field("expires_epoch", Updates.NOW - 1)},
            {"Content expired", field("expires_epoch", Updates.NOW + 366L * 86_400L + 1)},
            {"Patch verification failed", menu("patch_sha256", UpdateStore.hash("other".getBytes(UTF_8)))},
        };
        for (Object[] row : cases) {
            @SuppressWarnings("unchecked") Consumer<JSONObject> change = (Consumer<JSONObject>) row[1];
            refused((String) row[0], release(1, PATCH, change));
        }
        // None of the refused manifests left a patch selected.
        assertNull(store.selectedPatch());
    }

    @Test public void downloadsAndArchivesAreChecked() throws Exception {
        JSONObject manifest = release(1, PATCH, c -> {});
        String url = manifest.getJSONObject("native_content").getJSONObject("join_menu").getString("url");
        byte[] zip = served.get(url);
        // One extra byte changes the size, and flipping the lowest bit of the last byte keeps the
        // size but changes the hash. Both count as Download incomplete.
        served.put(url, Arrays.copyOf(zip, zip.length + 1));
        refused("Download incomplete", manifest);
        byte[] altered = zip.clone();
        altered[altered.length - 1] ^= 1;
        served.put(url, altered);
        refused("Download incomplete", manifest);
        refused("Unexpected content entry", archive(Updates.zip("other.bytes", PATCH)));
        // A second entry, or a single empty entry, counts as unexpected entries.
        refused("Unexpected content entries", archive(Updates.zip("join-menu.bytes", PATCH, "extra", PATCH)));
        refused("Unexpected content entries", archive(Updates.zip("join-menu.bytes", new byte[0])));
    }

    /**
     * Release 1 and then release 2 install. Release 1 again is a downgrade. Release 2 again
     * returns false without a fetch. Release 2 with other content counts as a reused release.
     * Release 2's patch stays selected throughout.
     */
    @Test public void releasesOnlyMoveForward() throws Exception {
        byte[] second = "menu v2".getBytes(UTF_8);
        assertTrue(update(release(1, PATCH, c -> {})));
        assertTrue(update(release(2, second, c -> {})));
        refused("Content downgrade rejected", release(1, PATCH, c -> {}));
        int before = fetched;
        assertFalse(update(release(2, second, c -> {})));
        assertEquals(before, fetched);
        refused("Content release reused", release(2, "menu v3".getBytes(UTF_8), c -> {}));
        assertArrayEquals(second, store.selectedPatch());
    }
}
