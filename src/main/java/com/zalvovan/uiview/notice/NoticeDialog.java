package com.zalvovan.uiview.notice;

import android.app.Activity;

import com.zalvovan.UIView;
import com.zalvovan.uiview.NoticeViewConfiguration;
import com.zalvovan.uiview.WebViewDialog;

/**
 * The notice list page of listUrl, with a way to close. Notice leaves telling its listener that the
 * notice opened to the dialog.
 */
public class NoticeDialog extends WebViewDialog {
    private final UIView.UIViewListener listener;

    public NoticeDialog(Activity activity, int theme, String listUrl, String webviewUrl,
                        NoticeViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme, listUrl);
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (listener != null) listener.onOpened();
    }
}
