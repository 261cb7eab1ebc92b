package org.zalsato.nativeclient;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

/** Version codes and signers moved to new APIs at P; minSdk is 26, so both forms are read. */
final class PackageCompat {
    private static final boolean P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    static long version(PackageInfo info) { return P ? info.getLongVersionCode() : info.versionCode; }

    /** The flags under which signers() is filled. */
    static int flags() { return P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }

    /** Empty, never null, when the package carries no signers. */
    static Signature[] signers(PackageInfo info) {
        Signature[] value = !P ? info.signatures
                : info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return value == null ? new Signature[0] : value;
    }

    /** An unsigned pair never counts as the same signer. */
    static boolean sameSigner(PackageInfo a, PackageInfo b) {
        Signature[] first = signers(a), second = signers(b);
        return first.length > 0 && new HashSet<>(Arrays.asList(first)).equals(new HashSet<>(Arrays.asList(second)));
    }
}
