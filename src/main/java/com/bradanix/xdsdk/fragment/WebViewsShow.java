/*
 * Hosts one full-size WebView that loads the "url" argument with JavaScript enabled. MainActivity
 * adds it without overlay in page mode.
 */
package com.bradanix.xdsdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView on the argument "url"; as an overlay (over the sign-in form) it takes the taps.
 */
public class WebViewsShow extends Fragment {
    private final boolean overlay;

    /**
     * No-argument constructor, which the fragment manager uses to recreate the fragment; overlay
     * is then false.
     */
    public WebViewsShow() {
        this(false);
    }

    public WebViewsShow(boolean overlay) {
        this.overlay = overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // A clickable view consumes touches, so taps do not reach the views beneath it.
        if (overlay) webView.setClickable(true);
        Bundle args = getArguments();
        // With no arguments or no url, the view stays blank.
        if (args != null && args.getString("url") != null) webView.loadUrl(args.getString("url"));
        return webView;
    }
}
