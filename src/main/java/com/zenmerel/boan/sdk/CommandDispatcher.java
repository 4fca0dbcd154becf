/*
 * Turns a numeric Unity command and its argument map into a JSON reply, calling the passport SDK,
 * device helpers or the patch and unzip jobs. handle builds the reply inside one try, sends it to
 * the callback if there is one, and only then runs any job the command prepared, so a job's events
 * always follow the reply. Failures of any kind become a code -1 reply and cancel the job. The
 * synchronous overload has no callback, so its job events go to the debug log instead.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.bradanix.GCUserInfo;
import com.bradanix.xdsdk.CometPassport;
import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.UnityCallBack;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity commands above 4. Every reply is JSON: {"code":0,...} on success, {"code":-1,"msg":...} on
 * error. The long jobs (11 unzip, 12 patch) reply {"code":0,"msg":"started"} and then send their
 * events ({"event":...}) to the callback from their worker thread.
 */
public class CommandDispatcher {
    private static final int PASSPORT_INFO = 5;
    private static final int USER_CENTER = 6;
    private static final int BUG_REPORT = 7;
    private static final int LIKE_PAGE = 8;
    private static final int GUEST_BINDING = 9;
    private static final int DEVICE_INFO = 10;
    private static final int UN_ZIP = 11;
    private static final int HOTFIX = 12;

    /**
     * Returns the reply; any job the command prepares is still run before this returns, and its
     * events are logged rather than sent.
     */
    public static String dispatch(int cmd, Map<String, Object> map, Activity activity) {
        return handle(cmd, map, activity, null);
    }

    /**
     * Replies through the callback instead of returning; job events follow on the same callback.
     */
    public static void dispatch(int cmd, Map<String, Object> map, Activity activity, UnityCallBack callBack) {
        handle(cmd, map, activity, callBack);
    }

    @SuppressWarnings("unchecked")
    private static String handle(int cmd, Map<String, Object> map, final Activity activity, final UnityCallBack callBack) {
        String result;
        Runnable job = null;
        try {
            // Read for every command; only 6, 7 and 8 use it, taking serverId, roleName and level
            // as strings, "" when missing.
            Map<String, Object> role = SdkCore.getInstance().getRole();
            switch (cmd) {
                case PASSPORT_INFO:
                    GCUserInfo info = CometPassport.model().getPassportInfo(activity);
                    // Not signed in is code 1, not an error, so the game can tell it apart from a
                    // failure.
                    if (info == null) {
                        result = json("code", 1, "msg", "not signed in");
                    } else {
                        result = json("code", 0, "uid", info.uid, "sid", info.sid, "uname", info.uname, "isGuest", info.isGuest);
                    }
                    break;
                case USER_CENTER:
                    // The cast throws if the activity is not a FragmentActivity; the catch turns
                    // that into a code -1 reply.
                    CometPassport.model().userCenter((FragmentActivity) activity, str(role.get("serverId")), str(role.get("roleName")), str(role.get("level")));
                    result = json("code", 0);
                    break;
                case BUG_REPORT:
                    CometPassport.model().bugReport((FragmentActivity) activity, str(role.get("serverId")), str(role.get("roleName")), str(role.get("level")));
                    result = json("code", 0);
                    break;
                case LIKE_PAGE:
                    CometPassport.model().iLikeWithSvrID(activity, str(role.get("serverId")), str(role.get("roleName")));
                    result = json("code", 0);
                    break;
                case GUEST_BINDING:
                    // A missing type becomes "" and is refused like any value other than google or
                    // facebook, e.g. {"code":-1,"msg":"unknown type: "}.
                    String type = str(map.get("type"));
                    if (!type.equals("google") && !type.equals("facebook")) {
                        throw new IllegalArgumentException("unknown type: " + type);
                    }
                    CometPassport.guestbinding(activity, type);
                    result = json("code", 0);
                    break;
                case DEVICE_INFO:
                    result = json("code", 0, "deviceNo", SDKUtils.getDeviceNo(activity), "network", SDKUtils.networkType(activity).name());
                    break;
                case UN_ZIP:
                    // A names value that is not a List throws here and is answered with code -1;
                    // null passes through to SDKUtils.unZip.
                    job = unZip(activity, (List<String>) map.get("names"), callBack);
                    result = json("code", 0, "msg", "started");
                    break;
                case HOTFIX:
                    job = hotfix(activity, map, callBack);
                    result = json("code", 0, "msg", "started");
                    break;
                default:
                    result = json("code", -1, "msg", "unknown cmd " + cmd);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared so a failed command never starts its job after the error reply.
            job = null;
            result = json("code", -1, "msg", msg(e));
        }
        if (callBack != null) {
            callBack.onResult(result);
        }
        // started after the reply, so the reply comes before any event
        if (job != null) {
            job.run();
        }
        return result;
    }

    /**
     * Wraps SDKUtils.unZip and turns each of its calls into a JSON event, e.g.
     * {"event":"progress","current":512,"total":2048,"name":"bundle1.zip"}.
     */
    private static Runnable unZip(final Activity activity, final List<String> names, final UnityCallBack callBack) {
        return new Runnable() {
            @Override
            public void run() {
                SDKUtils.unZip(activity, names, new SDKUtils.UnZipProgress() {
                    @Override
                    public void init(Runnable task, int total) {
                        // The unzip task runs on its own thread; the tests show that when nothing
                        // needs unzipping, finish arrives without init, on the calling thread with
                        // time 0.
                        new Thread(task).start();
                    }

                    @Override
                    public void error(Throwable throwable, String currentName) {
                        send(callBack, json("event", "error", "name", currentName, "msg", msg(throwable)));
                    }

                    @Override
                    public void progress(int current, int total, String currentName) {
                        send(callBack, json("event", "progress", "current", current, "total", total, "name", currentName));
                    }

                    @Override
                    public void diskOutOfSpace(int total) {
                        send(callBack, json("event", "diskOutOfSpace", "total", total));
                    }

                    @Override
                    public void finish(float time) {
                        send(callBack, json("event", "finish", "time", time));
                    }
                });
            }
        };
    }

    /**
     * Reads the arguments now, on the caller's thread, so a null map fails with code -1 before any
     * "started" reply; the patch itself runs later on a new thread.
     */
    private static Runnable hotfix(final Activity activity, Map<String, Object> map, final UnityCallBack callBack) {
        final String list = str(map.get("list"));
        final String resource = str(map.get("resource"));
        final String data = str(map.get("data"));
        Object show = map.get("showProgress");
        // Missing means true; otherwise only a case-insensitive "true" is true, e.g. "TRUE" gives
        // true while "yes" or "1" give false.
        final boolean showProgress = show == null || Boolean.parseBoolean(show.toString());
        return new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        // A one-element array so the anonymous callback can record a failure that
                        // this thread reads after apply returns.
                        final boolean[] failed = {false};
                        Hotfix.getInstance().apply(activity, list, resource, data, showProgress, new HotfixCallBack() {
                            @Override
                            public void progress(Type type, String name, int current, int total) {
                                send(callBack, json("event", "progress", "type", type.name(), "name", name, "current", current, "total", total));
                            }

                            @Override
                            public void error(Throwable throwable) {
                                failed[0] = true;
                                send(callBack, json("event", "error", "msg", msg(throwable)));
                            }
                        });
                        // apply turns every failure into a call to error, so finish is sent only
                        // when no error event was.
                        if (!failed[0]) {
                            send(callBack, json("event", "finish"));
                        }
                    }
                }.start();
            }
        };
    }

    /**
     * Without a callback, as in the synchronous dispatch, events are written to the debug log and
     * go nowhere else.
     */
    private static void send(UnityCallBack callBack, String event) {
        if (callBack != null) {
            callBack.onResult(event);
        } else {
            LogUtil.d(event);
        }
    }

    /**
     * Takes alternating keys and values, e.g. json("code", 0, "msg", "ok") gives
     * {"code":0,"msg":"ok"}; keys must be strings.
     */
    private static String json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String msg(Throwable e) {
        // Falls back to the exception's toString when it has no message, e.g.
        // "java.lang.NullPointerException".
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
