/*
 * Immutable notice view settings made through Builder. Its one value, useRotation, starts as a
 * default CommonWebViewConfiguration's, may be overridden from JSON, and is then copied by build.
 */
package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeViewConfiguration {
    private boolean useRotation;

    private NoticeViewConfiguration(Builder builder) {
        this.useRotation = builder.useRotation;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    @Override
    public String toString() {
        return "NoticeViewConfiguration{useRotation=" + useRotation + "}";
    }

    public static class Builder {
        private boolean useRotation;

        // Rotation is taken as CommonWebViewConfiguration's Builder takes it.
        public Builder() {
            useRotation = new CommonWebViewConfiguration.Builder().build().isUseRotation();
        }

        // Takes "useRotation" from a deep link's viewconfiguration object.
        public Builder setJSONObject(JSONObject jsonObject) throws JSONException {
            // A missing key keeps the default. A key holding neither a boolean nor the string true
            // or false makes getBoolean throw JSONException to the caller.
            if (jsonObject.has("useRotation")) {
                useRotation = jsonObject.getBoolean("useRotation");
            }
            return this;
        }

        public NoticeViewConfiguration build() {
            return new NoticeViewConfiguration(this);
        }
    }
}
