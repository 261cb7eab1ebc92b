/*
 * Runs a launch end to end and prints what each step shows: the launcher's status line, the class
 * it started, and the text of that activity when it is built from the same intent. It asserts
 * nothing, so the output is only for reading.
 */
package org.zalsato.nativeclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start as a user sees it, with Robolectric doing the host's part: mvn -B test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        LaunchActivity launcher = Robolectric.setupActivity(LaunchActivity.class);
        Updates.settle(launcher::isFinishing);
        System.out.println("Launcher: " + Updates.shown(launcher));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Started: " + started.getComponent().getClassName());
        // The started class is loaded by name and built with the launcher's own intent, so the
        // game activity receives any join_menu extra.
        Activity game = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        System.out.println("Game: " + Updates.shown(game));
    }
}
