/*
 * Shows an in-app browser with no title bar. A header holds a title and a close button, the middle
 * holds a WebView under a thin progress bar, and a footer holds back, forward, refresh and share
 * buttons. onCreate builds the whole view tree in code, then setupWebView configures the WebView
 * and loads the URL from the launching intent, then bindButtons routes every button click to
 * onClick. The WebViewClient greys out the navigation arrows to match the history. It also hands
 * store links and non-web links to other apps and then closes the activity, while the
 * WebChromeClient drives the progress bar.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elviza.android.ads.MraidUtils.VDODrawables;

public class VDOBrowserActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "VDOBrowserActivity";

    /**
     * These ids let RelativeLayout rules place the web area below the header and above the footer,
     * so the two must stay distinct.
     */
    private static final int HEADER_ID = 1;
    private static final int FOOTER_ID = 10002;

    private ImageView closeButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton shareButton;

    private WebView webView;
    private ProgressBar progressBar;


    /**
     * These static accessors read one activity's view fields, and the anonymous clients in
     * setupWebView reach the buttons and progress bar through them.
     */
    public static ImageButton getForwardButton(VDOBrowserActivity activity) {
        return activity.forwardButton;
    }

    public static ImageButton getBackButton(VDOBrowserActivity activity) {
        return activity.backButton;
    }

    public static ProgressBar getProgressBar(VDOBrowserActivity activity) {
        return activity.progressBar;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in buildContentView.
        if (v == closeButton) {
            finish();
        } else if (v == backButton) {
            // Back and forward do nothing when the WebView history has no page in that direction.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v == refreshButton) {
            webView.reload();
        } else if (v == shareButton) {
            try {
                // Shares the current page URL as plain text through a system chooser.
                String url = webView.getUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(intent, "Share by"));

            } catch (Exception e) {
                // A failure to open the chooser is only logged, and the browser stays open.
                ChocolateLogger.e(LOG_TAG, "Exception..." + e);
                ChocolateLogger.d(LOG_TAG, "Error while share : " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = buildContentView();
        setContentView(view);

        Intent intent = getIntent();

        // This must come after setContentView. buildContentView creates the webView and button
        // fields that setupWebView and bindButtons use, so running them earlier would hit null
        // fields.
        setupWebView(intent);

        bindButtons();

    }

    private View buildContentView() {

        // Screen density converts dp to pixels for the close button size.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout screen = new LinearLayout(this);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        screen.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        screen.addView(layout);

        RelativeLayout header = new RelativeLayout(this);
        header.setId(HEADER_ID);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The padding is in raw pixels and is not scaled by density.
        header.setPadding(5, 5, 5, 5);
        header.setLayoutParams(headerParams);
        header.setBackgroundColor(Color.DKGRAY);

        TextView headerText = new TextView(this);
        headerText.setText("Ads by Example Network");
        headerText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        headerText.setLayoutParams(headerTextParams);
        header.addView(headerText);

        closeButton = new ImageView(this);
        // Example: at density 1.33, 30 dp is 39.9 px, and adding 0.5 before the int cast rounds it
        // to 40 instead of truncating to 39.
        int size = (int) (30 * density + 0.5f);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(size, size);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The negated state matches any not-pressed state, so CLOSE_NORMAL shows normally and
        // CLOSE_PRESS shows while the button is held.
        StateListDrawable normalStates = new StateListDrawable();
        normalStates.addState(new int[]{-android.R.attr.state_pressed}, VDODrawables.CLOSE_NORMAL.decodeImage(this));
        normalStates.addState(new int[]{android.R.attr.state_pressed}, VDODrawables.CLOSE_PRESS.decodeImage(this));
        closeButton.setImageDrawable(normalStates);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        header.addView(closeButton, buttonParams);

        layout.addView(header);


        LinearLayout footer = new LinearLayout(this);
        footer.setId(FOOTER_ID);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerParams);
        footer.setBackgroundColor(Color.DKGRAY);

        backButton = createNavButton(VDODrawables.LEFT_ARROW.decodeImage(this));
        forwardButton = createNavButton(VDODrawables.RIGHT_ARROW.decodeImage(this));
        refreshButton = createNavButton(VDODrawables.REFRESH.decodeImage(this));
        shareButton = createNavButton(VDODrawables.SHARE.decodeImage(this));
        footer.addView(backButton);
        footer.addView(forwardButton);
        footer.addView(refreshButton);
        footer.addView(shareButton);
        layout.addView(footer);


        LinearLayout webViewLayout = new LinearLayout(this);
        webViewLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // This stretches the web area between the header and the footer by their ids.
        lp.addRule(RelativeLayout.ABOVE, FOOTER_ID);
        lp.addRule(RelativeLayout.BELOW, HEADER_ID);
        webViewLayout.setLayoutParams(lp);

        // A horizontal bar with a maximum of 100 matches the 0 to 100 range the WebChromeClient
        // reports. It stays hidden until the first progress callback, and its height is 5 px.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        LinearLayout.LayoutParams prlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5);
        progressBar.setLayoutParams(prlp);

        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wlp);
        // The progress bar is added before the WebView, so it sits on top of the page in the
        // vertical layout.
        webViewLayout.addView(progressBar);
        webViewLayout.addView(webView);
        layout.addView(webViewLayout);

        return screen;
    }

    /**
     * A transparent background removes the default ImageButton frame. Every button uses this
     * activity as its listener, so onClick tells them apart.
     */
    private void bindButtons() {
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(this);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(this);
        forwardButton.setBackgroundColor(Color.TRANSPARENT);
        forwardButton.setOnClickListener(this);
        refreshButton.setBackgroundColor(Color.TRANSPARENT);
        refreshButton.setOnClickListener(this);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setOnClickListener(this);
    }


    /**
     * Turns on JavaScript, zoom and the wide viewport, then installs the page clients before
     * loading the URL from the intent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Intent intent) {

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Once each page finishes, the back and forward arrows switch between their
                // enabled and greyed images based on the WebView history.
                Drawable image = (view.canGoBack() ? VDODrawables.LEFT_ARROW
                        : VDODrawables.UNLEFT_ARROW).decodeImage(VDOBrowserActivity.this);
                getBackButton(VDOBrowserActivity.this).setImageDrawable(image);

                image = (view.canGoForward() ? VDODrawables.RIGHT_ARROW
                        : VDODrawables.UNRIGHT_ARROW).decodeImage(VDOBrowserActivity.this);
                getForwardButton(VDOBrowserActivity.this).setImageDrawable(image);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // While a new page loads, the forward arrow shows as unavailable until
                // onPageFinished checks the history again.
                getForwardButton(VDOBrowserActivity.this).setImageDrawable(VDODrawables.UNRIGHT_ARROW.decodeImage(VDOBrowserActivity.this));

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                ChocolateLogger.e(LOG_TAG, "Error : " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL returns false, leaving the WebView to handle it.
                if (url == null) {
                    return false;
                }
                Uri parsedUri = Uri.parse(url);
                String uriHost = parsedUri.getHost();
                // An http or https URL stays in the WebView unless its host is play.google.com or
                // market.android.com. Those store URLs, and any other scheme, fall through to an
                // ACTION_VIEW intent.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if ("play.google.com".equals(uriHost) || "market.android.com".equals(uriHost)) {
                        // Do nothing because this is a Play Store link or market link
                    } else {
                        return false;
                    }
                }
                // If no app can handle the intent, the error is only logged, and the activity
                // still closes.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, parsedUri));
                } catch (ActivityNotFoundException e) {
                    ChocolateLogger.e(LOG_TAG, "ActivityNotFoundException..." + e);
                    ChocolateLogger.e(LOG_TAG, "Unable to start activity for " + url + ". Ensure" +
                            " that your phone can handle this intent.");
                }

                // After handing a link to another app, the browser always closes and returns true,
                // so the WebView does not load that URL itself.
                finish();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Each progress callback shows the bar with the new value, and the bar hides again
                // once progress reaches 100.
                getProgressBar(VDOBrowserActivity.this).setProgress(progress);
                getProgressBar(VDOBrowserActivity.this).setVisibility(View.VISIBLE);
                if (progress == 100) {
                    getProgressBar(VDOBrowserActivity.this).setVisibility(View.GONE);
                }
            }
        });
        // The start URL comes from the LVDOConstants.URL_EXTRA string extra of the launching
        // intent.
        String url = intent.getStringExtra(LVDOConstants.URL_EXTRA);
        webView.loadUrl(url);
    }

    private ImageButton createNavButton(Drawable image) {

        // Each footer button gets weight 1, so the four buttons share spare footer width equally
        // and are centred vertically.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;


        ImageButton button = new ImageButton(this);
        button.setLayoutParams(buttonParams);
        button.setImageDrawable(image);

        return button;
    }
}
