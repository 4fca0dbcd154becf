/*
 * Sets up every Robolectric test: a fresh FragmentActivity as game, installed as
 * UnityPlayer.currentActivity, and a StandInServer started from the game's settings and stopped
 * afterwards. SDK work and server replies arrive later on the main looper or on server threads, so
 * the helpers poll: waitFor drives the looper, and waitForInit and toast build on it.
 */
package com.bradanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.bradanix.standin.StandInServer;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.utils.SP;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The game's activity as UnityPlayer.currentActivity and the stand-in server, for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected FragmentActivity game;
    protected StandInServer server;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Set so that code reading UnityPlayer.currentActivity finds this test's activity.
        UnityPlayer.currentActivity = game;
        // StandInServer.start stops a server still running on the same port before it starts a new
        // one.
        server = StandInServer.start(game);
    }

    @After
    public void stopServer() {
        // Frees the ports for the next test's server.
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the timeout, so a condition true at once returns
            // without idling the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, where replies and callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the server threads time; at about 20 ms a round, the 10 s limit allows
                // some 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the passport init's reply is stored: it may clear the session, and it stores the billing key last. */
    protected void waitForInit() {
        // The StandInServer's init reply always carries a non-empty pubkey, so this ends once the
        // reply is stored.
        waitFor(() -> !SP.getString(game, Constants.PUBKEY, "").isEmpty());
    }

    /** Waits for a toast and returns its text. */
    protected static String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The latest toast, not the first one, which is why callers reset ShadowToast beforehand.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** The sign-in screen that the game started. */
    protected MainActivity signInScreen() {
        // Consumes the game's next started intent; it fails if the game started no activity.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }
}
