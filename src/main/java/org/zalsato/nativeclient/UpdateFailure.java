/*
 * Turns a PackageInstaller failure status and the installer's optional reason into one message in
 * Spanish or English. The status picks a sentence from two parallel tables. A fixed sentence
 * follows, saying the version and account are kept and the game can be reopened to retry. The
 * reason comes last, in parentheses, when one is given.
 */
package org.zalsato.nativeclient;

import android.content.pm.PackageInstaller;

/** The user's message for a PackageInstaller status; every one promises what failed() does. */
final class UpdateFailure {
    // Indexed by status - 1, from STATUS_FAILURE to STATUS_FAILURE_INCOMPATIBLE.
    private static final String[] ES = {
        "No se pudo actualizar.", "Android bloqueó la actualización.", "La actualización se canceló.",
        "El archivo de actualización no es válido.", "La actualización choca con la versión instalada.",
        "No hay espacio suficiente para actualizar.", "La actualización no es compatible con este dispositivo."};
    /**
     * Must keep the same length and order as ES, because both tables are read with one index.
     */
    private static final String[] EN = {
        "Could not update.", "Android blocked the update.", "The update was cancelled.",
        "The update file is not valid.", "The update conflicts with the installed version.",
        "There is not enough storage to update.", "The update is not compatible with this device."};

    static String message(int status, String reason, boolean spanish) {
        // Statuses outside STATUS_FAILURE to STATUS_FAILURE_INCOMPATIBLE, such as STATUS_SUCCESS
        // or 99, fall back to index 0, the generic sentence. For example, STATUS_FAILURE_STORAGE,
        // 6, reads entry 5, the storage sentence.
        int index = status >= PackageInstaller.STATUS_FAILURE
                && status <= PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ? status - 1 : 0;
        // A null reason adds nothing, so no empty parentheses appear.
        return (spanish ? ES : EN)[index] + (spanish
                ? " Tu versión y cuenta se conservan. Vuelve a abrir el juego para reintentar."
                : " Your version and account are kept. Reopen the game to retry.")
                + (reason == null ? "" : " (" + reason + ")");
    }
}
