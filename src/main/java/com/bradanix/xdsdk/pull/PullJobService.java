package com.bradanix.xdsdk.pull;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.HttpHelper;
import com.bradanix.xdsdk.utils.SP;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Pulls the passport init (as CometPassport.init does) and keeps the update notice and billing key it returns.
 */
public class PullJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                pull(PullJobService.this);
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    static void pull(Context ctx) {
        long timestamp = System.currentTimeMillis() / 1000;
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&sid=%s&l=%s",
                SP.getString(ctx, Constants.APPID, ""),
                CometOptions.version,
                timestamp,
                SP.getString(ctx, Constants.FUID, ""),
                SP.getString(ctx, Constants.DEVICEID, ""),
                SP.getString(ctx, Constants.SID, ""),
                CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
        post = CometUtility.setPost(ctx, post);
        String url = String.format(Locale.CHINESE, "http://%s/%s/init", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        JSONObject json = HttpHelper.post(url, post + "&sig=" + CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, "")), ctx);
        try {
            if (json.has("update_code")) SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));
            if (json.has("update_url")) SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());
            if (json.has("update_msg")) SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());
            if (json.has("pubkey")) SP.putString(ctx, Constants.PUBKEY, json.get("pubkey").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
