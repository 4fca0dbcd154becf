// Stand-in for the Facebook SDK (Facebook sign-in): there is no Facebook user unless a test calls setUser.
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.bradanix.xdsdk.utils.SP;

public class FacebookHelper {
    public interface FacebookInviteListener {
        void onFinish(boolean success);
    }

    private static final FacebookHelper instance = new FacebookHelper();
    private volatile String facebookId;

    public static FacebookHelper model() {
        return instance;
    }

    /** Test hook: the Facebook user that sign-in finds. */
    public void setUser(String facebookId) {
        this.facebookId = facebookId;
    }

    public void onCreate(Context ctx) {
    }

    public void logout() {
        facebookId = null;
    }

    /** Gets the signed-in Facebook user: stores its id as FACEBOOK_ID and reports true, or reports false. */
    public void me(Activity ctx, FacebookInviteListener listener) {
        String id = facebookId;
        if (id == null) {
            listener.onFinish(false);
            return;
        }
        SP.putString(ctx, Constants.FACEBOOK_ID, id);
        listener.onFinish(true);
    }
}
