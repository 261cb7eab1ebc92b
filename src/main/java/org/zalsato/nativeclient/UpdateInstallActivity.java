package org.zalsato.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.TextView;

/** The installer's callback: it acts on the status that the committed session reports. */
public final class UpdateInstallActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent result = getIntent();
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android asks the user to confirm through the intent that the installer hands over.
            startActivity(result.getParcelableExtra(Intent.EXTRA_INTENT));
            finish();
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // The updated game starts through its launcher again.
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        } else {
            String reason = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            TextView text = new TextView(this);
            text.setText(GameUpdates.text(UpdateFailure.message(status, reason, true),
                    UpdateFailure.message(status, reason, false)));
            setContentView(text);
        }
    }
}
