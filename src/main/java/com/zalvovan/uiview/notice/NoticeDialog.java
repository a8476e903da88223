package com.zalvovan.uiview.notice;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.NoticeViewConfiguration;
import com.zalvovan.uiview.WebViewDialog;

/**
 * The notice list page of listUrl, with a way to close and a "Not today" button, whose date Notice
 * reads under the noticeUrl value. Notice leaves telling its listener that the notice opened to the
 * dialog, and clearing its shown flag once the dialog closes, whatever closed it.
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

    @Override
    protected void onStop() {
        super.onStop();
        Notice.getInstance().setIsCalledNotice(false);
    }

    @Override
    protected void addFooter(LinearLayout footer) {
        footer.addView(notTodayButton());
    }

    @Override
    protected void saveNotToday(Context context, String today) {
        NoticeDataManager.saveTransactions(context, SessionImpl.getInstance().getUrl("noticeUrl"), today);
    }
}
