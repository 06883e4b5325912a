/*
 * Installed on the VPAID WebView, this client treats any URL the page tries to load in its own
 * frame as a click-through instead of loading it.
 */
package com.elviza.android.ads;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The VPAID page navigates only for a click-through that the player handles: that is reported as a
 * click and opened in VDOBrowserActivity, while the player page stays.
 */
class VPAIDWebViewClient extends WebViewClient {

    private final View.OnClickListener clickListener;

    public VPAIDWebViewClient(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        VPAIDPlayerUtils.logInfo("click-through: " + url);
        clickListener.onClick(view);
        Intent intent = new Intent(view.getContext(), VDOBrowserActivity.class);
        intent.putExtra(LVDOConstants.URL_EXTRA, url);
        view.getContext().startActivity(intent);
        return true;
    }
}
