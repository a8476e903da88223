package com.zalvovan.uiview;

import android.graphics.Bitmap;

public class GameReview {
    /**
     * What the reward review dialog shows. Texts may hold "\n" for line breaks; locale is BCP-47
     * or "xx_YY".
     */
    public static class ReviewInformation {
        public Bitmap bgImgBitmap;
        public String rewardTitle;
        public String rewardDesc;
        public String locale;
        public String buttonClose;
    }
}
