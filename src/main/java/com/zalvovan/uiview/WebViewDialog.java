package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog of the UI kits: a WebView of its URL, filling the window, with a Close button under it.
 * Subclasses add their own views above and below the page.
 */
public class WebViewDialog extends Dialog {
    protected final Activity activity;
    protected final String url;
    protected final WebView webView;

    public WebViewDialog(Activity activity, int theme, String url) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        addHeader(root);
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout footer = new LinearLayout(activity);
        addFooter(footer);
        footer.addView(button("Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        root.addView(footer);
        setContentView(root);
        onConfigurationChanged();
        webView.loadUrl(url);
    }

    protected void addHeader(LinearLayout root) {
    }

    protected void addFooter(LinearLayout footer) {
    }

    protected Button button(String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    // A "Not today" button: saves today's date ("yyyyMMdd") where the kit reads it, then closes.
    protected Button notTodayButton() {
        return button("Not today", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNotToday(activity.getApplicationContext(), new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
                dismiss();
            }
        });
    }

    protected void saveNotToday(Context context, String today) {
    }

    // Keeps the dialog filling the window after the screen turns.
    public void onConfigurationChanged() {
        if (getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
