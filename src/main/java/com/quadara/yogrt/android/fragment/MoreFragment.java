/*
 * Shows the more-games page in a WebView with JavaScript enabled. When a user is signed in, their
 * uid and token are added as query parameters, so the page is loaded with the session.
 */
package com.quadara.yogrt.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Build;

/**
 * The more-games page, Build.getGameUri(), with the signed-in user's uid and token as query
 * parameters.
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        WebView webView = (WebView) view.findViewById(R.id.more_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        Uri uri = Build.getGameUri();
        // A guest gets the bare URI; appendQueryParameter encodes the uid and token before they go
        // into the query.
        if (YogrtSdk.isActive()) {
            uri = uri.buildUpon()
                    .appendQueryParameter("uid", YogrtSdk.getToken().getUid())
                    .appendQueryParameter("token", YogrtSdk.getToken().getToken())
                    .build();
        }
        webView.loadUrl(uri.toString());
        return view;
    }
}
