package com.zalvovan.uiview.coupon;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.uiview.WebViewDialog;

/**
 * The coupon page of couponURL, with a way to close and a "Not today" button, whose date Coupon
 * reads under couponURL.
 */
public class CouponDialog extends WebViewDialog {
    public CouponDialog(Activity activity, int theme, String couponURL, String gameInfoUrl,
                        CouponViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme, couponURL);
    }

    @Override
    protected void addFooter(LinearLayout footer) {
        footer.addView(notTodayButton());
    }

    @Override
    protected void saveNotToday(Context context, String today) {
        CouponDataManager.saveTransactions(context, url, today);
    }
}
