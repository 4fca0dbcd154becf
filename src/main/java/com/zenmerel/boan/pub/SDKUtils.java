/*
 * Static helpers for a game SDK. A native library, loaded when the class is initialized, supplies
 * signing, hashing and built-in values, and the Java code wraps them with Base64 decoding and
 * key-sorted parameter joining. Other helpers read manifest meta-data, turn org.json trees into
 * plain maps and lists, compare stored and installed version values, probe network and service
 * state, and delete or locate files. The HTTP helpers share one OkHttpClient and report through
 * CallBack on OkHttp's worker threads. unZip sizes asset archives on a background thread and hands
 * a ready UnZipTask to an UnZipProgress without running it.
 */
package com.zenmerel.boan.pub;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenmerel.boan.pub.hotfix.HotfixCallBack;
import com.zenmerel.boan.sdk.DeviceManager;
import com.zenmerel.boan.sdk.StorageSpaceUtils;
import com.zenmerel.boan.sdk.UnZipTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SDKUtils {
    /**
     * Package-visible and non-final, so other classes in the package can change the tag that
     * sign(Map, boolean) logs under.
     */
    static String TAG = "Unity";

    private static native String uri();

    static {
        // Runs once, before any static member here can be used; the library name is taken from the
        // simple class name, so renaming the class changes which native library is looked up, and
        // a load failure leaves every native method here unusable.
        System.loadLibrary(SDKUtils.class.getSimpleName());
    }

    private static native String crcValue();

    private static native String gameID();

    public static native String md5(String content);

    public static native void init(AssetManager asset);

    /**
     * One client for every request helper below, so they all share its connection pool and
     * dispatcher threads.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Keys are copied into a TreeMap so they join in natural String order whatever the caller's
     * map order; e.g. {b=2, a=1, c=null} becomes "a=1&b=2&c=", which goes to the native
     * sign(String). The map must hold at least one entry and no null key.
     */
    public static String sign(Map<String, Object> param, boolean isDebug) {
        Map<String, Object> tempMap = new TreeMap<>();
        tempMap.putAll(param);
        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, Object>> entries = tempMap.entrySet();
        for(Map.Entry<String,Object> item : entries){
            stringBuilder.append("&").append(item.getKey()).append("=");
            // A null value still writes "key=", so the key takes part in the signed string with an
            // empty value.
            if(item.getValue()!=null){
                stringBuilder.append(item.getValue().toString());
            }
        }
        // Drops the leading '&' added before the first key; on an empty map the builder is empty
        // and this substring throws.
        String signParam = stringBuilder.toString().substring(1,stringBuilder.length());
        String sign = sign(signParam);
        if(isDebug) {
            Log.d(TAG, String.format("param-->%s,sign=%s",signParam,sign));
        }
        return sign;
    }

    public static native String sign(String content);

    /**
     * The native value is Base64 text; it is decoded as UTF-8, and an empty or null native value
     * yields "" without decoding.
     */
    public static String getUri() {
        String u = uri();
        if(TextUtils.isEmpty(u)){
            return "";
        }
        try {
            return new String(Base64.decode(u, Base64.NO_WRAP),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only reached if the UTF-8 charset is unsupported, which Java platforms are required to
        // support.
        return "UnsupportedEncodingException";
    }

    /**
     * Reads the manifest <meta-data> bundle of this package; a missing key gives null from
     * Bundle.getString, while any exception (e.g. no meta-data at all, so the bundle is null)
     * gives the literal text "Exception".
     */
    public static String getMetaDataString(Context context,String name){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Exception";
    }

    /**
     * A missing key and any exception both give 0, so callers cannot tell an absent entry from a
     * stored zero.
     */
    public static int getMetaDataInt(Context context,String name){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * As with the int reader, absent, failing and false all come back as false.
     */
    public static boolean getMetaDataBool(Context context,String name){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getBoolean(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recursive conversion: JSON null becomes a Java null value, nested arrays become Lists and
     * nested objects become Maps; e.g. {"a":[1,{"b":null}]} gives {a=[1,{b=null}]}. The result is
     * a HashMap, so key order is lost, which sign(Map, boolean) undoes by re-sorting.
     */
    public static Map<String,Object> JsonObjToMap(JSONObject json){
        Map<String,Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()){
            String key = keys.next();
            if(json.isNull(key)){
                map.put(key,null);
            }else{
                try {
                    Object obj = json.get(key);
                    if(obj instanceof JSONArray){
                        obj = JsonArryToList((JSONArray)obj);
                    }else if(obj instanceof JSONObject){
                        obj = JsonObjToMap((JSONObject)obj);
                    }
                    map.put(key,obj);
                } catch (JSONException e) {
                    // A key whose value cannot be read is left out of the map rather than failing
                    // the whole conversion.
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Counterpart of JsonObjToMap for arrays, keeping element order; a null element is not turned
     * into a Java null here, since isNull is not checked as it is for objects.
     */
    public static List JsonArryToList(JSONArray json){
        List list = new ArrayList();
        for (int i = 0; i < json.length(); i++) {
            try {
                Object obj = json.get(i);
                if(obj instanceof JSONArray){
                    obj = JsonArryToList((JSONArray)obj);
                }else if(obj instanceof JSONObject){
                    obj = JsonObjToMap((JSONObject)obj);
                }
                list.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static String getDeviceNo(Context context){
        DeviceManager deviceManager = new DeviceManager(context);
        return deviceManager.getDeviceNo();
    }

    /**
     * Returns the larger of the number stored under "VersionCode" and the installed versionCode;
     * e.g. stored "120" and installed 100 give "120". A stored value that is not an integer throws
     * NumberFormatException, and a failed package lookup leaves the installed side at 0.
     */
    public static String getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int spVersion = 0;
        int localVersion = 0;
        String spCode = SDCard.getString("VersionCode",context);
        if(!TextUtils.isEmpty(spCode)){
            spVersion = Integer.parseInt(spCode);
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String code = String.valueOf(spVersion>localVersion?spVersion:localVersion);
        LogUtil.i("getVersionCode",code);
        return code;
    }

    /**
     * True only when the installed versionCode is greater than the stored one; with nothing stored
     * the stored side is 0, so any positive installed code counts, while equal codes give false.
     */
    public static boolean isCoverInstall(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int spVersion = 0;
        int localVersion = 0;
        String spCode = SDCard.getString("VersionCode",context);
        if(!TextUtils.isEmpty(spCode)){
            spVersion = Integer.parseInt(spCode);
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion>spVersion;
    }

    /**
     * Both names are reduced to their digits and compared as integers, and the original text of
     * the larger one is returned, with ties going to the installed name; e.g. stored "1.2.10"
     * becomes 1210 and installed "1.3.0" becomes 130, so "1.2.10" wins. A name with no digits, or
     * with too many to fit an int, throws NumberFormatException.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String spVersionName = SDCard.getString("VersionName",context);
        Pattern p = Pattern.compile("[^0-9]");
        int spNumber = 0;
        if(!TextUtils.isEmpty(spVersionName)){
            spNumber = Integer.parseInt(p.matcher(spVersionName).replaceAll("").trim());
        }
        // Used only if the package lookup throws; a successful lookup replaces it with the
        // package's own versionName.
        String versionName = "1.1.1";
        int localNumber = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if(!TextUtils.isEmpty(versionName)){
                localNumber = Integer.parseInt(p.matcher(versionName).replaceAll("").trim());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String name = String.valueOf(spNumber>localNumber?spVersionName:versionName);
        LogUtil.i("getVersionName",name);
        return name;
    }

    /**
     * Every interface from getAllNetworkInfo is checked first and the first one that is available
     * or connected returns true; the active network is consulted only after that scan finds none.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = mgr.getAllNetworkInfo();
        for (NetworkInfo item : networkInfos) {
            if (item != null) {
                if (item.isAvailable()) {
                    return true;
                }
                if (item.isConnected()) {
                    return true;
                }
            }
        }

        NetworkInfo current = mgr.getActiveNetworkInfo();
        if (current == null) {
            return false;
        }
        if (current.isAvailable()) {
            return true;
        }
        if (current.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * An empty or null path counts as already deleted and returns true, unlike a missing file,
     * which the File overload reports as false.
     */
    public static boolean delFile(String path) {
        if(TextUtils.isEmpty(path)){
            return true;
        }
        File file = new File(path);
        return delFile(file);
    }

    /**
     * Only existing regular files are handled; null, missing and directory arguments return false.
     */
    public static boolean delFile(File file) {
        if (file == null||!file.exists()||file.isDirectory()) {
            return false;
        }
        String prefixName;
        // The new name is the text before the first dot plus the current millisecond time, in the
        // same folder; e.g. "data.bundle.zip" becomes "data" followed by the millis. A name made
        // only of dots splits into an empty array, so the else branch keeps the whole name.
        String[] temp = file.getName().split("\\.");
        if(temp.length>0){
            prefixName = temp[0]+System.currentTimeMillis();
        }else{
            prefixName = file.getName()+System.currentTimeMillis();
        }
        File renamed = new File(file.getParentFile(), prefixName);
        // If the rename fails, the original file is deleted instead, so the result reflects a
        // deletion either way.
        boolean result = (file.renameTo(renamed) ? renamed : file).delete();
        LogUtil.d(String.format("delFile path=%s,delResult=%s",file.getAbsolutePath(),result));
        return result;
    }

    /**
     * Anything but an active Wi-Fi network, including no active network at all, is reported as
     * NETWORK_4G.
     */
    public static HotfixCallBack.Type networkType(Context context){
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo current = mgr.getActiveNetworkInfo();
        if (current!=null&&current.getType() == ConnectivityManager.TYPE_WIFI) {
            return HotfixCallBack.Type.NETWORK_WIFI;
        }
        return HotfixCallBack.Type.NETWORK_4G;
    }

    /**
     * A value stored under "CURRENT_CRC32_KEY" takes precedence; the native built-in value is used
     * only when that is empty or null.
     */
    public static String getCrcValue(Context context) {
        String crc = SDCard.getString("CURRENT_CRC32_KEY",context);
        if(TextUtils.isEmpty(crc)){
            return crcValue();
        }
        return crc;
    }

    /**
     * Same precedence as getCrcValue: the stored "CURRENT_GAME_ID_KEY" wins over the native
     * built-in id.
     */
    public static String getGameID(Context context) {
        String gameId = SDCard.getString("CURRENT_GAME_ID_KEY",context);
        if(TextUtils.isEmpty(gameId)){
            return gameID();
        }
        return gameId;
    }

    public static boolean isBackgroundRun(Context context){
        return SDCard.getBoolean("ACTIVITY_RUN_IN_BACKGROUND",context);
    }

    /**
     * Only services running under this process's uid are considered, and the fully qualified class
     * name must match exactly.
     */
    public static boolean isServiceExist(String className,Context context) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        int uid = android.os.Process.myUid();
        for (int i = 0; i < runningService.size(); i++) {
            ActivityManager.RunningServiceInfo item = runningService.get(i);
            if(item.uid!=uid){
                continue;
            }
            if (item.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a form-encoded POST with null values sent as empty strings, and returns at once. Both
     * callbacks run on an OkHttp thread, not the caller's. On a 2xx reply, string() reads the
     * whole body and closes it. Any other status is turned into an IOException whose message is
     * e.g. "code=404".
     */
    public static void httpPostFrom(String uri, Map<String,Object> params,final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        FormBody.Builder formBody = new FormBody.Builder();
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for(Map.Entry<String,Object> item : entries){
            formBody.add(item.getKey(),item.getValue()==null?"":item.getValue().toString());
        }
        Request request = new Request.Builder()
                .url(uri)
                .post(formBody.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        callBack.success(response.body().string(),response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                }else{
                    // The body of a non-2xx reply is never read, so it is closed here to release
                    // the connection.
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * Form POST like the three-argument overload, plus extra headers; addHeader appends, so a name
     * already set gets a second value, and addHeads must not be null.
     */
    public static void httpPostFrom(String uri, Map<String,Object> params,Map<String,String> addHeads,CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        FormBody.Builder formBody = new FormBody.Builder();
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for(Map.Entry<String,Object> item : entries){
            formBody.add(item.getKey(),item.getValue()==null?"":item.getValue().toString());
        }
        Request.Builder builder = new Request.Builder()
                .url(uri)
                .post(formBody.build());
        for (Map.Entry<String,String> item:
                addHeads.entrySet()) {
            builder.addHeader(item.getKey(),item.getValue());
        }
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        callBack.success(response.body().string(),response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                }else{
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * JSON body sent as UTF-8 with the given headers; the full JSON text is logged before sending.
     */
    public static void httpPostJson(String uri,String json,Map<String,String> addHeads,CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        LogUtil.i(String.format("json=%s",json));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder builder = new Request.Builder()
                .url(uri)
                .post(requestBody);
        for (Map.Entry<String,String> item:
                addHeads.entrySet()) {
            builder.addHeader(item.getKey(),item.getValue());
        }
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        callBack.success(response.body().string(),response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                }else{
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * Header-free variant of the JSON POST above, with the same reply handling.
     */
    public static void httpPostJson(String uri,String json,CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        LogUtil.i(String.format("json=%s",json));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
                .post(requestBody)
                .url(uri)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        callBack.success(response.body().string(),response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                }else{
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * GET with extra headers; the default method of Request.Builder is GET, so no explicit get()
     * is needed.
     */
    public static void httpGet(String uri,Map<String,String> addHeads,CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        Request.Builder builder = new Request.Builder()
                .url(uri);
        for (Map.Entry<String,String> item:
                addHeads.entrySet()) {
            builder.addHeader(item.getKey(),item.getValue());
        }
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    try {
                        callBack.success(response.body().string(),response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                }else{
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * Plain GET with the same success and failure rules as the POST helpers.
     */
    public static void httpGet(String uri,CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        Request request = new Request.Builder()
                .get()
                .url(uri)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        callBack.success(response.body().string(), response.headers().toMultimap());
                    } catch (IOException e) {
                        callBack.fail(e);
                    }
                } else {
                    response.close();
                    callBack.fail(new IOException(String.format("code=%d", response.code())));
                }
            }
        });
    }

    /**
     * success gets the full body text and the reply headers, whose names okhttp3 lower-cases in
     * toMultimap; fail gets transport errors, body-read errors and "code=N" errors for non-2xx
     * replies.
     */
    public interface CallBack{
        void success(String result,Map<String,List<String>> headers);
        void fail(IOException error);
    }

    /**
     * The greedy "(.*)/" strips everything up to the last slash, and then only the last 20
     * characters are kept; e.g. "dir/abcdefghijklmnopqrstuvwxyz.bin" gives "klmnopqrstuvwxyz.bin".
     * A path ending in "/" gives "".
     */
    public static String getFileNameByPath(String path){
        Pattern p = Pattern.compile("(.*)/");
        Matcher m = p.matcher(path);
        String result = m.replaceAll("");
        if(TextUtils.isEmpty(result)){
            return "";
        }
        int length = result.length();
        if(length>=20){
            result = result.substring(length-20,length);
        }
        return result;
    }

    /**
     * A null context or progress only logs and returns. If the "UN_ZIP_KEY" flag is set or the
     * list is empty, finish(0f) is called at once on the caller's thread. Otherwise the sizing
     * runs on a new thread, and init, diskOutOfSpace and error are called from that thread.
     */
    public static void unZip(final Context ctx,final List<String> zipName,final UnZipProgress progress){
        if(ctx==null||progress==null){
            LogUtil.e("UnZipProgress is null or Context is null");
            return;
        }
        boolean solved = SDCard.getBoolean("UN_ZIP_KEY",ctx);
        if(solved||zipName==null||zipName.size()<1){
            progress.finish(0f);
            return;
        }
        new Thread(){
            @Override
            public void run() {
                InputStream zipInput = null;
                String currentName = "";
                try {
                    int total = 0;
                    for (String item :
                            zipName) {
                        currentName = item;
                        zipInput = ctx.getAssets().open(item);
                        // Sizes come from available() on each asset stream and are summed as an
                        // int, giving the space the extraction is checked against.
                        int fileTotal = zipInput.available();
                        LogUtil.i(String.format("fileName=%s,fileTotal=%d",item,fileTotal));
                        total += fileTotal;
                        zipInput.close();
                    }
                    // This is the same folder that Unity.GetResourceDir returns to the game.
                    String fileDir = SDKUtils.getFilesDir(ctx,"assetbundles_android");
                    if(StorageSpaceUtils.getAvailableSpace(fileDir)<total){
                        progress.diskOutOfSpace(total);
                        return;
                    }
                    // The task is only built and handed to init; running it is left to whoever
                    // receives it.
                    UnZipTask unZipTask = new UnZipTask(total,progress,zipName,new VersionInfo(ctx));
                    progress.init(unZipTask, total);
                } catch (Throwable e) {
                    // currentName is the asset being opened or sized when the failure happened, or
                    // the last one if it came later.
                    progress.error(e,currentName);
                }finally {
                    // Closes a stream left open when available() or logging threw before the
                    // in-loop close.
                    if(zipInput!=null){
                        try {
                            zipInput.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Callbacks for unZip; which of init, error, diskOutOfSpace or finish fires depends on the
     * checks traced in unZip, and progress is not called by unZip itself.
     */
    public interface UnZipProgress{
        void init(Runnable task,int total);
        void error(Throwable throwable,String currentName);
        void progress(int current, int total, String currentName);
        void diskOutOfSpace(int total);
        void finish(float time);
    }

    public static String getFilesDir(Context context){
        return getFilesDir(context,"");
    }

    /**
     * Internal storage is chosen only when external storage is not mounted and is removable;
     * otherwise the app's external files folder is used. An empty name returns the base folder,
     * and the folder is created if missing.
     */
    public static String getFilesDir(Context context,String name){
        String ret;
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())&&Environment.isExternalStorageRemovable()){
            ret = context.getFilesDir().getAbsolutePath()+(TextUtils.isEmpty(name)?"":File.separator+name);
        }else{
            ret = context.getExternalFilesDir("").getAbsolutePath()+(TextUtils.isEmpty(name)?"":File.separator+name);
        }
        File file = new File(ret);
        if(!file.exists()){
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getCacheDir(Context context){
        return getCacheDir(context,"");
    }

    /**
     * Same storage choice and folder creation as getFilesDir, but rooted at the cache folders.
     */
    public static String getCacheDir(Context context,String name){
        String ret;
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())&&Environment.isExternalStorageRemovable()){
            ret = context.getCacheDir().getAbsolutePath()+(TextUtils.isEmpty(name)?"":File.separator+name);
        }else{
            ret = context.getExternalCacheDir().getAbsolutePath()+(TextUtils.isEmpty(name)?"":File.separator+name);
        }
        File file = new File(ret);
        if(!file.exists()){
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
}
