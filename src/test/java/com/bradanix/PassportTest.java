/*
 * Drives the sign-in screen that CometPassport starts and checks the signed-in player it keeps,
 * against the StandInServer that SdkTestBase starts for each test. Each test opens the screen with
 * open(), whose callback counts sign-ins in signedIn, then clicks the screen's buttons and waits
 * for that count before reading passport(). The tests cover registration and refusals, guest,
 * Google and Facebook sign-in, error replies with a bad sign or a page, automatic sign-in from a
 * saved session, guest binding, the service pages and the update dialog.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.utils.SP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in screen and CometPassport against the stand-in passport server. */
public class PassportTest extends SdkTestBase {
    /**
     * Counts calls of the callback that open() passes to showSignIn; tests wait for exact values,
     * so each successful sign-in must raise it by one and a refused one not at all.
     */
    private int signedIn;

    @Before
    public void setAppInfo() {
        // Runs after SdkTestBase.startGame, because JUnit runs a superclass's @Before methods
        // first, so game and the server already exist here.
        CometPassport.model().setAppInfo(game, "1001", "testappkey", "fuid01");
        // Without this wait a test's first sign-in could race the init reply.
        waitForInit();
    }

    private MainActivity open() {
        // toast() returns the latest toast once one exists, so clearing it here makes toast() wait
        // for one shown on this screen.
        ShadowToast.reset();
        CometPassport.model().showSignIn(game, () -> signedIn++, false);
        // signInScreen consumes the next started activity, so open() fits only where showSignIn
        // starts the screen; with a fresh session it calls back at once instead, as
        // freshSessionAndAutoSignin calls it directly.
        return signInScreen();
    }

    private static void submit(MainActivity screen, String name, String password, int button) {
        ((EditText) screen.findViewById(R.id.et_account)).setText(name);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        // button is a view id such as R.id.btn_register or R.id.btn_signin; both fields are set
        // first because the click reads them.
        screen.findViewById(button).performClick();
    }

    private GCUserInfo passport() {
        // Null before any sign-in and after signOut, as the tests assert.
        return CometPassport.model().getPassportInfo(game);
    }

    @Test
    public void registerSignInAgainAndRefusals() {
        MainActivity screen = open();
        // The StandInServer answers reg by creating the account and signing it in, so registering
        // an unused name counts as a sign-in.
        submit(screen, "alice", "pw1", R.id.btn_register);
        waitFor(() -> signedIn == 1);
        assertEquals("alice", passport().uname);
        assertFalse(passport().isGuest);
        assertTrue(screen.isFinishing());
        // Kept to show that the later sign-in by name reaches this same account rather than a new
        // one.
        int uid = passport().uid;
        CometPassport.model().signOut(game);
        assertNull(passport());

        screen = open();
        // The expected toast is the app's own string, not the message the StandInServer gives for
        // a missing name.
        submit(screen, "", "pw1", R.id.btn_signin);
        assertEquals(game.getString(R.string.ERROR_EMPTY_ACCOUNT), toast());
        // Cleared so the next toast() waits for the wrong-password toast instead of returning this
        // one.
        ShadowToast.reset();
        submit(screen, "alice", "wrong", R.id.btn_signin);
        // The server's message is shown as is: the StandInServer answers a wrong password with
        // 1002 and this text.
        assertEquals("Wrong password", toast());
        assertNull(passport());
        submit(screen, "alice", "pw1", R.id.btn_signin);
        waitFor(() -> signedIn == 2);
        assertEquals(uid, passport().uid);
    }

    @Test
    public void guestGoogleAndFacebook() {
        open().findViewById(R.id.btn_guest).performClick();
        waitFor(() -> signedIn == 1);
        assertTrue(passport().isGuest);
        CometPassport.model().signOut(game);

        MainActivity screen = open();
        screen.findViewById(R.id.btn_facebook).performClick();
        // With no Facebook user set in FacebookHelper the click ends in the app's own error and no
        // sign-in callback.
        assertEquals(game.getString(R.string.ERROR_FACEBOOK_SIGNIN), toast());
        FacebookHelper.model().setUser("fb42");
        screen.findViewById(R.id.btn_facebook).performClick();
        waitFor(() -> signedIn == 2);
        // The StandInServer names a Facebook account "fb_" plus its id, so this shows the id set
        // above reached the server.
        assertEquals("fb_fb42", passport().uname);
        CometPassport.model().signOut(game);

        // Robolectric's ShadowAccountManager registers a Google-type account on the device; the
        // expected name below is "google_" plus that account's name.
        shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", "com.google"));
        open().findViewById(R.id.btn_google).performClick();
        waitFor(() -> signedIn == 3);
        assertEquals("google_ann@example.com", passport().uname);
    }

    @Test
    public void badSignAndServerPage() {
        MainActivity screen = open();
        // goodSign false makes the StandInServer sign this error reply wrongly; the expected toast
        // is the sign-check error, not the reply's own message.
        server.failNext(1002, "forged", false);
        screen.findViewById(R.id.btn_guest).performClick();
        assertEquals(game.getString(R.string.ERROR_SIGNAUTH_FAILED), toast());
        assertNull(passport());

        // A rightly signed error; for code 32210 the test expects a WebViewsShow page in
        // fl_content and no sign-in callback.
        server.failNext(32210, "see the page", true);
        screen.findViewById(R.id.btn_guest).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof WebViewsShow);
        assertEquals(0, signedIn);
    }

    @Test
    public void freshSessionAndAutoSignin() {
        open().findViewById(R.id.btn_guest).performClick();
        waitFor(() -> signedIn == 1);
        // A fresh session: the callback runs before showSignIn returns (no waitFor before the
        // assert) and no activity is started.
        CometPassport.model().showSignIn(game, () -> signedIn++, false);
        assertEquals(2, signedIn);
        assertNull(shadowOf(game).peekNextStartedActivity());

        // an old session: the screen signs the last player in again by the saved type and token
        SP.putLong(game, Constants.TIMESTAMP, 100L);
        open();
        waitFor(() -> signedIn == 3);
        // The StandInServer's auth api needs the uid and token of the last sign-in, so this shows
        // the automatic sign-in went through /api/auth with the saved uid.
        assertEquals(String.valueOf(passport().uid), server.last("/api/auth").get("uid"));
    }

    @Test
    public void expiredTokenSignsInAgainWithTheSavedAccount() {
        submit(open(), "bob", "pw2", R.id.btn_register);
        waitFor(() -> signedIn == 1);
        SP.putLong(game, Constants.TIMESTAMP, 100L);
        // The next sign-in reply is 8898 with a good sign, the same code the StandInServer gives
        // for a token that does not match.
        server.failNext(8898, "expired", true);
        open();
        waitFor(() -> signedIn == 2);
        // The test expects the client to sign in again by name with the saved account after the
        // token is refused.
        assertEquals("bob", server.last("/api/signin").get("username"));
    }

    @Test
    public void guestBindingAndPages() {
        open().findViewById(R.id.btn_guest).performClick();
        waitFor(() -> signedIn == 1);
        shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", "com.google"));
        ShadowToast.reset();
        CometPassport.guestbinding(game, "google");
        // The toast shows the reply msg, which the StandInServer sets to this text for a Google
        // binding.
        assertEquals("Bound to Google", toast());
        FacebookHelper.model().setUser("fb9");
        ShadowToast.reset();
        CometPassport.guestbinding(game, "facebook");
        assertEquals("Bound to Facebook", toast());

        // Expected to open a MainActivity whose url extra is the service centre page with the app
        // id and the server id.
        CometPassport.model().bugReport(game, "s1", "Hero", "3");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("http://127.0.0.1:18765/servicecenter?appid=1001&s=s1&"));
        CometPassport.model().iLikeWithSvrID(game, "s1", "Hero");
        // This page opens through ACTION_VIEW, outside the SDK's own screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void updateCodeShowsTheDialog() {
        // Set before a second setAppInfo, because the init in setAppInfo already ran with update
        // code 0.
        server.setUpdate(1, "http://127.0.0.1:18765/new.apk", "Version 2 is out");
        CometPassport.model().setAppInfo(game, "1001", "testappkey", "fuid01");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Version 2 is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
