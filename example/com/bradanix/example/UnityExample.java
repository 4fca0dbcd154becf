/*
 * Calls each Unity entry point once, in the order a game would, under Robolectric: it starts a
 * server on a bare FragmentActivity, registers one product with the server and with IabHelper,
 * then runs Init, the getters, Login through the real sign-in screen, the U3dToSdk commands,
 * Logout and ExitApp, printing each result. Asynchronous steps are awaited with waitUntil, which
 * pumps the main looper so that posted work (toasts, activity starts, callbacks) can run on the
 * test thread. The server is stopped in a finally block, so a failing call does not leave it
 * running.
 */
package com.bradanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.bradanix.MainActivity;
import com.bradanix.R;
import com.bradanix.billing.IabHelper;
import com.bradanix.billing.SkuDetails;
import com.bradanix.standin.StandInServer;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.utils.SP;
import com.unity3d.player.UnityPlayer;
import com.zenmerel.boan.pub.Unity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity engine's part under Robolectric against the stand-in server on 127.0.0.1,
 * calling each Unity entry point and printing what it returns.
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Written by the Login callback and polled by waitUntil; it stays null until the reply
     * arrives.
     */
    private final String[] reply = new String[1];

    @Test
    public void run() throws Exception {
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StandInServer server = StandInServer.start(game);
        // gem_small is registered with the server and with IabHelper before any Unity call,
        // because the pay command below asks for it by that id.
        server.addProduct("gem_small", "0.99", "USD");
        IabHelper.addProduct(new SkuDetails("gem_small", "$0.99", "Small gems"));
        // Set before the first Unity call, in the static where a Unity game keeps its current
        // activity.
        UnityPlayer.currentActivity = game;
        try {
            print("Init", Unity.Init(""));
            // the passport's init runs in the background; its reply is stored before a player signs in
            waitUntil(() -> !SP.getString(game, Constants.PUBKEY, "").isEmpty());
            print("GetVersionName", Unity.GetVersionName(""));
            print("GetVersionCode", Unity.GetVersionCode(""));
            print("GetChannelID", Unity.GetChannelID(""));
            print("GetURL", Unity.GetURL(""));
            print("GetGameID", Unity.GetGameID(""));
            print("GetResourceDir", Unity.GetResourceDir(""));
            print("Sign {\"b\":2,\"a\":1,\"c\":null}", Unity.Sign("{\"b\":2,\"a\":1,\"c\":null}"));
            print("ReportExcepton", Unity.ReportExcepton("example exception"));

            Unity.Login(result -> reply[0] = result, "userData");
            // Robolectric records the activity start requested by Login instead of running it, so
            // the recorded Intent is taken and MainActivity is built from it by hand.
            MainActivity signIn = Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            // Tapping Guest starts signWithGuest, and the reply reaches the Login callback only
            // later, hence the wait that follows.
            signIn.findViewById(R.id.btn_guest).performClick();
            waitUntil(() -> reply[0] != null);
            print("Login (Guest tapped)", reply[0]);

            // optString gives "" when the reply has no uid, and the check-token command is then
            // sent with an empty uid.
            String uid = new JSONObject(reply[0]).optString("uid");
            print("U3dToSdk 4 check token result", Unity.U3dToSdk("{\"cmd\":4,\"data\":{\"uid\":\"" + uid + "\"}}"));
            print("U3dToSdk 1 enter game", Unity.U3dToSdk("{\"cmd\":1,\"data\":{\"serverId\":\"s1\",\"roleName\":\"Hero\",\"level\":1}}"));
            print("U3dToSdk 2 level up", Unity.U3dToSdk("{\"cmd\":2,\"data\":{\"serverId\":\"s1\",\"roleName\":\"Hero\",\"level\":2}}"));
            // Cleared so that the wait below sees only a toast raised by the payment, not an
            // earlier one.
            ShadowToast.reset();
            print("U3dToSdk 3 pay", Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"productId\":\"gem_small\",\"serverId\":\"s1\",\"mark\":\"m1\",\"level\":2}}"));
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            System.out.println("  the payment ended with the toast: " + ShadowToast.getTextOfLatestToast());
            print("U3dToSdk 5 passport info", Unity.U3dToSdk("{\"cmd\":5,\"data\":{}}"));
            print("Logout", Unity.Logout(""));
            print("ExitApp", Unity.ExitApp(""));
            // Shows whether ExitApp finished the game activity.
            System.out.println("  the game activity is finishing: " + game.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle, so a condition that is already true returns at
        // once. On timeout the method just returns without failing, and the next printed result
        // shows what is missing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due now, then sleeps 20 ms so that background threads can
            // post more work before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(String call, String result) {
        System.out.println("Unity." + call + " -> " + result);
    }
}
