/*
 * Extends WebViewDialog with the options of a CommonWebViewConfiguration. The base onCreate builds
 * the layout, calling addHeader before the page and addFooter after it, and the overrides here add
 * only the title, progress bar and buttons the configuration enables. Storage settings are applied
 * before that layout is built, and the dim and immersive window flags after it. The "Not today"
 * date is stored through CommonWebViewDataManager under this dialog's url.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.WebViewDialog;

/**
 * The page of url, shown as its configuration asks: a title bar (with the URL under it in the
 * detailed form), a border in the stroke colour, a dimmed background, a back button, a controller
 * bar with the enabled buttons, a progress bar, a "Not today" button, local data and immersive
 * mode.
 */
public class CommonWebViewDialog extends WebViewDialog {
    private final CommonWebViewConfiguration configuration;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration,
                               UIView.UIViewListener listener) {
        super(activity, theme, url);
        this.configuration = configuration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which loads the URL, so the first page load already sees
        // them; DOM storage and the database both follow the one local-data flag.
        webView.getSettings().setDomStorageEnabled(configuration.isUseLocalData());
        webView.getSettings().setDatabaseEnabled(configuration.isUseLocalData());
        super.onCreate(savedInstanceState);

        // A dim amount of 0.5 darkens the activity behind by half; with dim off the flag is
        // cleared explicitly, since a dialog theme may already set it.
        if (configuration.isUseDim()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Only USE turns immersive mode on; any other ImmersiveMode value leaves the system bars
        // as they are.
        if (configuration.getUseImmersiveSticky() == CommonWebViewConfiguration.ImmersiveMode.USE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void addHeader(LinearLayout root) {
        // The 4-pixel padding lets the stroke colour painted on the root show as a border around
        // the white page.
        root.setPadding(4, 4, 4, 4);
        root.setBackgroundColor(Color.parseColor(configuration.getStrokeColor()));
        webView.setBackgroundColor(Color.WHITE);
        if (configuration.isUseTitleBar()) {
            TextView title = new TextView(activity);
            title.setTextColor(Color.BLACK);
            // The first line is only the host; the detailed form adds the full url on a second
            // line.
            title.setText(Uri.parse(url).getHost() + (configuration.isUseDetailTitleBar() ? "\n" + url : ""));
            root.addView(title);
        }
        if (configuration.isUseProgressBar()) {
            // Horizontal style, so setProgress shows 0 to 100; the bar hides when a load reports
            // 100 and shows again when the next load reports less.
            final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            root.addView(progress);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progress.setProgress(newProgress);
                    progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    protected void addFooter(LinearLayout footer) {
        CommonWebViewConfiguration.ControllerBarConfiguration bar = configuration.getControllerBarConfiguration();
        boolean controller = configuration.isUseControllerBar();
        // Back is added once, when either the floating back button or the controller bar's back is
        // on. It steps back in history or, with no history left, closes the dialog.
        if (configuration.isUseFloatingBackButton() || (controller && bar.isUseBack())) {
            footer.addView(button("Back", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) webView.goBack();
                    else dismiss();
                }
            }));
        }
        if (controller && bar.isUseForward()) {
            footer.addView(button("Forward", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            }));
        }
        if (controller && bar.isUseRefresh()) {
            footer.addView(button("Refresh", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            }));
        }
        if (controller && bar.isUseBrowser()) {
            footer.addView(button("Browser", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
                }
            }));
        }
        if (controller && bar.isUseShare()) {
            footer.addView(button("Share", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null chooser title lets the system show its default chooser, offering the
                    // current page URL as plain text.
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    activity.startActivity(Intent.createChooser(share, null));
                }
            }));
        }
        if (configuration.isUseNotShowToday()) {
            footer.addView(notTodayButton());
        }
    }

    @Override
    protected void saveNotToday(Context context, String today) {
        // Keyed by the url the dialog opened with, not the page it ends on, so the kit finds the
        // date under the URL it loaded.
        CommonWebViewDataManager.saveTransactions(context, url, today);
    }
}
