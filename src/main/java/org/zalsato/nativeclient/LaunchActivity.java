package org.zalsato.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** The start: shows one status line, checks for updates off the UI thread, then plays. */
public final class LaunchActivity extends Activity {
    static final String GAME = "com.dts.freefireth.FFMainActivity";
    private GameUpdates updates;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView line = new TextView(this);
        setContentView(line);
        // check() and the download report from worker threads.
        GameUpdates.Status status = (es, en) -> runOnUiThread(() ->
                line.setText(GameUpdates.text(es, en)));
        // The update check never blocks play.
        try { updates = new GameUpdates(this, status); }
        catch (Exception unavailable) { play(); }
    }

    /** Once per created activity, unlike onStart, which the settings round trip repeats. */
    @Override protected void onPostCreate(Bundle saved) {
        super.onPostCreate(saved);
        if (updates == null) return;
        new Thread(() -> {
            updates.check();
            runOnUiThread(() -> updates.offerOrContinue(this::play));
        }, "ffge-update-check").start();
    }

    @Override protected void onResume() {
        super.onResume();
        if (updates != null) updates.resumed();
    }

    private void play() {
        Intent game = new Intent().setClassName(this, GAME);
        if (updates != null) {
            updates.beforeGame();
            byte[] patch = updates.patch();
            if (patch != null) game.putExtra("join_menu", patch);
        }
        startActivity(game);
        finish();
    }
}
