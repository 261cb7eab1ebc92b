package com.dts.freefireth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the game's own activity, a host that is not rebuilt here. It keeps the class name
 * that GameUpdates.beforeGame watches and only shows the join-menu patch it was handed.
 */
public class FFMainActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        byte[] patch = getIntent().getByteArrayExtra("join_menu");
        TextView text = new TextView(this);
        text.setText(patch == null ? "Game started without a join-menu patch"
                : "Game started with a join-menu patch of " + patch.length + " bytes");
        setContentView(text);
    }
}
