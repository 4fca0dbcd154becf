/*
 * Calls each static entry point of Unity as the game would and checks its reply, the requests the
 * StandInServer records and the channel log under "SDK GameCaffSDK". The tests run from the
 * getters and Sign, through the exception report, to a login whose token the server checks, and
 * then the game's U3dToSdk commands. Most of them start with Unity.Init, and the ones that need
 * the passport wait for its init reply first.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bradanix.xdsdk.CometPassport;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.Unity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Each Unity entry point, through SdkCore, the native SDKUtils and the bradanix channel. */
public class UnityBridgeTest extends SdkTestBase {
    /**
     * A one-element array so the callback lambdas can hand back their result; a local they capture
     * must be effectively final.
     */
    private final String[] reply = new String[1];

    @Test
    public void initAndGetters() {
        assertEquals("false", Unity.Init(""));
        assertEquals("SSJT_10162", Unity.GetChannelID(""));
        assertEquals("http://127.0.0.1:18765/report", Unity.GetURL(""));
        assertEquals("77", Unity.GetGameID(""));
        assertTrue(Unity.GetResourceDir("").endsWith("/assetbundles_android"));
        assertEquals("1.0", Unity.GetVersionName(""));
        assertEquals("1", Unity.GetVersionCode(""));
        // the larger of stored and installed wins; a stored game id overrides the config's
        SDCard.putString("VersionName", "1.0.1", game);
        SDCard.putString("VersionCode", "105", game);
        SDCard.putString("CURRENT_GAME_ID_KEY", "88", game);
        // "1.0.1" is stored and "1.0" installed, so the stored one is larger and wins.
        assertEquals("1.0.1", Unity.GetVersionName(""));
        // 105 stored against 1 installed.
        assertEquals("105", Unity.GetVersionCode(""));
        assertEquals("88", Unity.GetGameID(""));
        // the passport's init reached the server with the app id from the settings
        waitForInit();
        // Recorded by the StandInServer under the path of the init api.
        assertEquals("1001", server.last("/api/init").get("appid"));
    }

    @Test
    public void signUsesSortedParamsAndTheConfigKey() throws Exception {
        Unity.Init("");
        // The expected sign: the params in key order a, b, c, the config key appended, and the MD5
        // written as 32 lowercase hex digits, padded with leading zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest("a=1&b=2&c=testsignkey".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), Unity.Sign("{\"b\":2,\"a\":1,\"c\":null}"));
        // Input that is not JSON gives "fail" instead of a sign.
        assertEquals("fail", Unity.Sign("not json"));
    }

    @Test
    public void reportExceptionReachesTheServer() {
        Unity.Init("");
        // Returns "success" before the report is sent, hence the wait below.
        assertEquals("success", Unity.ReportExcepton("boom"));
        waitFor(() -> server.last("/report") != null);
        Map<String, String> report = server.last("/report");
        assertEquals("boom", report.get("text"));
        // The game id GetGameID gives without a stored override.
        assertEquals("77", report.get("gameId"));
    }

    @Test
    public void loginChecksThePassportTokenAndEntersTheGame() throws Exception {
        Unity.Init("");
        waitForInit();
        // Login starts the sign-in screen; the guest click below signs in and the verdict reaches
        // the callback.
        Unity.Login(result -> reply[0] = result, "userData");
        signInScreen().findViewById(R.id.btn_guest).performClick();
        waitFor(() -> reply[0] != null);
        JSONObject verdict = new JSONObject(reply[0]);
        // The StandInServer's check answers code 0 only if the sorted-param sign matches the
        // config key and the sid is the account's current one.
        assertEquals(0, verdict.getInt("code"));
        GCUserInfo info = CometPassport.model().getPassportInfo(game);
        assertEquals(String.valueOf(info.uid), verdict.getString("uid"));
        // The sid sent to the check is the one of the signed-in passport.
        assertEquals(info.sid, server.last("/check").get("sid"));

        // Cleared so the log checks below see only these three commands.
        ShadowLog.clear();
        // cmd 4 passes the game server's verdict with the game uid, cmd 1 enters the game and cmd
        // 2 reports a level up.
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":4,\"data\":{\"uid\":\"g7\"}}"));
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":1,\"data\":{\"serverId\":\"s1\",\"roleName\":\"Hero\",\"level\":3}}"));
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":2,\"data\":{\"serverId\":\"s1\",\"roleName\":\"Hero\",\"level\":4}}"));
        String log = ShadowLog.getLogsForTag("SDK GameCaffSDK").toString();
        assertTrue(log, log.contains("loginSuccess gameUid=g7"));
        assertTrue(log, log.contains("enterGameSuccess uid=g7"));
        assertTrue(log, log.contains("upgradeSuccess level=4"));

        // the user centre page uses the role of the last level up
        JSONObject page = new JSONObject(Unity.U3dToSdk("{\"cmd\":6,\"data\":{}}"));
        assertEquals(6, page.getInt("cmd"));
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        String url = shadowOf(game).getNextStartedActivity().getStringExtra("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:18765/usercenter?appid=1001&s=s1&") && url.contains("nickname=Hero"));

        // Logout signs the passport out, so its info becomes null.
        assertEquals("success", Unity.Logout(""));
        assertNull(CometPassport.model().getPassportInfo(game));
        assertEquals("success", Unity.ExitApp(""));
        // ExitApp finishes the game's activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void failedVerdictsAndUnsignedEntry() {
        Unity.Init("");
        // Signed out first, so no player is signed in for the commands below.
        Unity.Logout("");
        ShadowLog.clear();
        // A verdict with a msg and no uid ends as loginFail carrying that msg.
        Unity.U3dToSdk("{\"cmd\":4,\"data\":{\"msg\":\"banned\"}}");
        // Without roleName or level and with no player signed in, entering and levelling up are
        // both expected to fail.
        Unity.U3dToSdk("{\"cmd\":1,\"data\":{\"serverId\":\"s1\"}}");
        Unity.U3dToSdk("{\"cmd\":2,\"data\":{\"serverId\":\"s1\"}}");
        String log = ShadowLog.getLogsForTag("SDK GameCaffSDK").toString();
        assertTrue(log, log.contains("loginFail banned"));
        assertTrue(log, log.contains("enterGameFail"));
        assertTrue(log, log.contains("upgradeFail"));
    }

    @Test
    public void commandCodes() throws Exception {
        Unity.Init("");
        // cmds 0 and -2 answer "error=" plus the command code.
        assertEquals("error=0", Unity.U3dToSdk("{\"cmd\":0,\"data\":{}}"));
        assertEquals("error=-2", Unity.U3dToSdk("{\"cmd\":-2,\"data\":{}}"));
        // A command without data and input that is not JSON both answer "Exception".
        assertEquals("Exception", Unity.U3dToSdk("{\"cmd\":5}"));
        assertEquals("Exception", Unity.U3dToSdk("not json"));
        // An unknown command still answers JSON; its data is a JSON string that must be parsed
        // again, with code -1.
        JSONObject unknown = new JSONObject(new JSONObject(Unity.U3dToSdk("{\"cmd\":99,\"data\":{}}")).getString("data"));
        assertEquals(-1, unknown.getInt("code"));
        // A binding type other than the ones the SDK knows also answers code -1.
        JSONObject binding = new JSONObject(new JSONObject(Unity.U3dToSdk("{\"cmd\":9,\"data\":{\"type\":\"twitter\"}}")).getString("data"));
        assertEquals(-1, binding.getInt("code"));

        Unity.asynU3dToSdk("{\"cmd\":10,\"data\":{}}", result -> reply[0] = result);
        // Read right after the call, with no waitFor, so this test needs the callback to run
        // before asynU3dToSdk returns.
        JSONObject device = new JSONObject(reply[0]);
        assertEquals(new JSONObject(new JSONObject(Unity.U3dToSdk("{\"cmd\":10,\"data\":{}}")).getString("data")).getString("deviceNo"),
                device.getString("deviceNo"));
        // The synchronous and asynchronous answers give the same device number, 32 characters
        // long.
        assertEquals(32, device.getString("deviceNo").length());
    }
}
