/*
 * Immutable coupon view settings made through Builder; rotation is the only setting, and it
 * defaults to what a freshly built CommonWebViewConfiguration reports.
 */
package com.zalvovan.uiview;

public class CouponViewConfiguration
{
    private boolean useRotation;

    private CouponViewConfiguration(Builder builder)
    {
        this.useRotation = builder.useRotation;
    }

    public boolean isUseRotation()
    {
        return useRotation;
    }

    public static class Builder
    {
        private boolean useRotation;

        // Rotation is taken as CommonWebViewConfiguration's Builder takes it.
        public Builder()
        {
            // Builds a whole configuration only to read its default.
            useRotation = new CommonWebViewConfiguration.Builder().build().isUseRotation();
        }

        public CouponViewConfiguration build()
        {
            return new CouponViewConfiguration(this);
        }
    }
}
