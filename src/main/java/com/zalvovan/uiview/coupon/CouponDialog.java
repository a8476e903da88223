package com.zalvovan.uiview.coupon;

import android.app.Activity;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.uiview.WebViewDialog;

/**
 * The coupon page of couponURL, with a way to close.
 */
public class CouponDialog extends WebViewDialog {
    public CouponDialog(Activity activity, int theme, String couponURL, String gameInfoUrl,
                        CouponViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme, couponURL);
    }
}
