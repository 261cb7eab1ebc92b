/*
 * Checks that a launch with no UpdateServer running still finishes by starting
 * LaunchActivity.GAME, and that the game intent carries no join_menu patch.
 */
package org.zalsato.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test public void withNoUpdateServiceTheGameStarts() throws Exception {
        LaunchActivity launcher = Robolectric.setupActivity(LaunchActivity.class);
        Updates.settle(launcher::isFinishing);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LaunchActivity.GAME, game.getComponent().getClassName());
        // With no content installed, play() puts no patch on the intent.
        assertFalse(game.hasExtra("join_menu"));
    }
}
