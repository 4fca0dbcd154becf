/*
 * Plays two roles, chosen by the launching Intent. With a non-empty "url" extra it hides the
 * sign-in form and shows the page in a WebViewsShow fragment. Otherwise it wires the sign-in
 * form's buttons to CometPassport: account, register, guest, Google and Facebook. Account sign-in
 * and register both take their fields from readAccount, which hashes and stores them first. Views
 * and strings are found by name through XDHelper.getIdentifier, so the gc_main layout and the
 * string resources must carry the names used here.
 */
package com.bradanix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.GoogleHelper;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.utils.SP;

/**
 * The sign-in screen and the SDK's page container (extra "url").
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(XDHelper.getIdentifier(this, "gc_main", "layout"));
        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            view("ll_signin").setVisibility(View.GONE);
            // Only on first creation: after a recreate the fragment manager restores the fragment
            // itself, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                WebViewsShow fragment = new WebViewsShow(false);
                Bundle data = new Bundle();
                data.putString("url", url);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().add(XDHelper.getIdentifier(this, "fl_content", "id"), fragment).commit();
            }
            // Returns early, so the sign-in buttons are never wired in page mode.
            return;
        }

        // reviewMode hides the Google and Facebook buttons; their listeners are still set below,
        // on the hidden views.
        if (intent.getBooleanExtra("reviewMode", false)) {
            view("btn_google").setVisibility(View.GONE);
            view("btn_facebook").setVisibility(View.GONE);
        }
        view("btn_signin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] account = readAccount();
                // readAccount returns null after showing a message, so an empty field stops here.
                // The "" and 0 arguments go to signIn unchanged.
                if (account != null) CometPassport.model().signIn(MainActivity.this, account[0], account[1], "", 0);
            }
        });
        view("btn_register").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] account = readAccount();
                if (account != null) CometPassport.model().registSubmit(MainActivity.this, account[0], account[1], "");
            }
        });
        view("btn_guest").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CometPassport.model().signWithGuest(MainActivity.this);
            }
        });
        view("btn_google").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleHelper.geteEmail(MainActivity.this);
            }
        });
        view("btn_facebook").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookHelper.model().me(MainActivity.this, new FacebookHelper.FacebookInviteListener() {
                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            // On success the Facebook id is read from SP under FACEBOOK_ID; if
                            // nothing is stored there, "" is sent.
                            CometPassport.model().signWithFb(MainActivity.this, SP.getString(MainActivity.this, Constants.FACEBOOK_ID, ""), "");
                        } else {
                            toast("ERROR_FACEBOOK_SIGNIN");
                        }
                    }
                });
            }
        });

        String intype = SP.getString(this, Constants.INTYPE, "");
        // Auto sign-in needs the extra "autologin" as the string "true" and a stored INTYPE. A
        // boolean extra would not match, since getStringExtra is used.
        if ("true".equals(intent.getStringExtra("autologin")) && !intype.isEmpty()) {
            CometPassport.model().autoSignin(this, intype);
        }
    }

    /** Name and hashed password from the form, kept for autoSigninAgain; null (with a message) when a field is empty. */
    private String[] readAccount() {
        // The name is trimmed, but the password is taken exactly as typed.
        String name = ((EditText) view("et_account")).getText().toString().trim();
        String password = ((EditText) view("et_password")).getText().toString();
        if (name.isEmpty() || password.isEmpty()) {
            toast("ERROR_EMPTY_ACCOUNT");
            return null;
        }
        // The password is stored as the lowercase hex MD5 of APPID followed by the typed text,
        // e.g. APPID "1" and password "pw" hash "1pw". The typed text itself is never stored.
        String pswd = CometUtility.md5(SP.getString(this, Constants.APPID, "") + password);
        SP.putString(this, Constants.LOGIN_UNAME, name);
        SP.putString(this, Constants.LOGIN_PASSWORD_TEXT, pswd);
        return new String[]{name, pswd};
    }

    private View view(String name) {
        // A name missing from the resources gives id 0.
        return findViewById(XDHelper.getIdentifier(this, name, "id"));
    }

    private void toast(String name) {
        // Looks up the message by string-resource name; the toast is posted to the main thread by
        // showToast.
        XDHelper.showToast(this, getString(XDHelper.getIdentifier(this, name, "string")));
    }
}
