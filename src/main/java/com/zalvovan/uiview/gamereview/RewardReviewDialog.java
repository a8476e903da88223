/*
 * Shows a reward notice in a dialog built from the nm_gamereview_view layout and filled from a
 * GameReview.ReviewInformation given at construction. onCreate sets the layout and then runs five
 * setup steps. Each step finds its own view by resource name, and if the view is absent it logs a
 * warning and returns. The title, description and close-button text are each split into lines and
 * measured with their view's paint. Each gets a pixel text size that is either a fixed dp size
 * chosen by line count or a proportional shrink to fit a width dimension. The held activity
 * supplies the application context for every lookup and is cleared on dismiss.
 */
package com.zalvovan.uiview.gamereview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

public class RewardReviewDialog extends Dialog {
    private static final String TAG = RewardReviewDialog.class.getName();

    /**
     * Source of the application context used by every resource lookup; set to null in dismiss, so
     * no code here may use it after the dialog closes.
     */
    private Activity activity = null;
    /**
     * Supplies the background bitmap, title, description, close-button label and locale read
     * during onCreate.
     */
    GameReview.ReviewInformation reviewInfo;

    public RewardReviewDialog(Activity activity, GameReview.ReviewInformation info) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);

        // Window features must be requested before any content is set, so this runs here rather
        // than after setContentView in onCreate.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets only the layout's own drawn shape show instead
            // of the theme's default frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.activity = activity;
        this.reviewInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hardware-acceleration window flag only exists from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_gamereview_view"));

        // Each step only touches its own views, so the order only matters in that the layout must
        // already be set.
        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initRoundLayout() {
        final View v = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (v == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // On API levels 11 through 17 the rounded container is drawn with a software layer; on
        // other levels it is left on the default layer type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void initImageView() {
        ImageView bg_image_view = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (bg_image_view == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // With no bitmap supplied, the image already defined in the layout stays in place.
        if (reviewInfo.bgImgBitmap != null)
            bg_image_view.setImageBitmap(reviewInfo.bgImgBitmap);
    }

    private void initTitleView() {
        Context context = activity.getApplicationContext();

        TextView title_text_view = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (title_text_view == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(TAG, "rewardTitle is null");
            return;
        }

        // Lines split at a literal backslash-n, which the replace below turns into a line break,
        // and at a real newline.
        String[] title_splits = reviewInfo.rewardTitle.split("\\\\n|\n");
        // Longest measured line width in pixels, taken at the view's current text size from the
        // layout.
        float title_width = 0f;
        float title_text_size = 0f;

        TextPaint title_paint = title_text_view.getPaint();
        float title_boundary = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));

        for (int index = 0; index < title_splits.length; index++) {
            float width = title_paint.measureText(title_splits[index]);
            if(title_width < width) {
                title_width = width;
            }
        }

        // When every line already fits the title width, a fixed size is picked by line count: one
        // or two lines use 28dp and three or more use 18dp.
        if ( title_width <= title_boundary ) {
            if ( title_splits.length < 3) {
                title_text_size = Utils.dpToPixel(28, context);
            } else { // 3줄 이상
                title_text_size = Utils.dpToPixel(18, context);
            }
        } else {
            // Scales the current size by boundary over widest line so the widest line just fits;
            // for example, 60px text, a 300px boundary and a 400px line give 45px.
            title_text_size = title_text_view.getTextSize()*title_boundary / title_width;
            // Only a title of exactly three lines is capped at 18dp; other line counts keep the
            // scaled size.
            if ( title_splits.length == 3 ) {
                float def_text_size = Utils.dpToPixel(18, context);
                if( def_text_size < title_text_size ) {
                    title_text_size = def_text_size;
                }
            }
        }

        // The sizes above are already in pixels (dpToPixel or getTextSize), so pixel units avoid a
        // second density scaling.
        title_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_text_size);

        // 아랍어 레이아웃 수정
        String bcp_47 = reviewInfo.locale;
        if (!TextUtils.isEmpty(bcp_47)) {
            bcp_47 = bcp_47.replace("_", "-");
            // For example "ar_SA" becomes "ar-SA" and yields "ar"; a bare "ar" also matches.
            String language = bcp_47.split("-")[0];
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")){
                float margin =
                        context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
                // This cast requires the title view's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)title_text_view.getLayoutParams());
                params.leftMargin = 0;
                params.rightMargin = (int)margin;
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                title_text_view.setLayoutParams(params);
                title_text_view.setGravity(Gravity.BOTTOM| Gravity.RIGHT);
            }
        }

        // Only the two-character backslash-n sequence is replaced with the platform line
        // separator; real newlines are already line breaks, and trim then drops leading and
        // trailing whitespace.
        String title = reviewInfo.rewardTitle.replace("\\n", System.getProperty("line.separator"));
        title = title.trim();

        title_text_view.setText(title);
    }

    private void initDescriptionView() {
        Context context = activity.getApplicationContext();

        TextView desc_text_view = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (desc_text_view == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String[] description_splits = reviewInfo.rewardDesc.split("\\\\n|\n");
        float description_width = 0f;
        float description_text_size = 0f;

        TextPaint desc_paint = desc_text_view.getPaint();
        float description_boundary = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));

        for (int index = 0; index < description_splits.length; index++) {
            float width = desc_paint.measureText(description_splits[index]);
            if(description_width < width) {
                description_width = width;
            }
        }

        // Same sizing scheme as the title but with a four-line threshold: fewer than four lines
        // use 18dp, four or more use 12dp.
        if ( description_width <= description_boundary ) {
            if ( description_splits.length < 4 ) { // 4줄 미만
                description_text_size = Utils.dpToPixel(18, context);
            } else { // 4줄 이상
                description_text_size = Utils.dpToPixel(12, context);
            }
        } else {
            description_text_size = desc_text_view.getTextSize()*description_boundary / description_width;
            // The 12dp cap applies only when there are exactly four lines.
            if ( description_splits.length == 4) {
                float def_text_size = Utils.dpToPixel(12, context);
                if( def_text_size < description_text_size ) {
                    description_text_size = def_text_size;
                }
            }
        }

        desc_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_text_size);

        // 아랍어 레이아웃 수정
        String bcp_47 = reviewInfo.locale;
        if (!TextUtils.isEmpty(bcp_47)) {
            bcp_47 = bcp_47.replace("_", "-");
            String language = bcp_47.split("-")[0];
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")){
                float margin =
                        context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)desc_text_view.getLayoutParams());
                params.leftMargin = 0;
                params.rightMargin = (int)margin;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                desc_text_view.setLayoutParams(params);
                // Unlike the title, the description is right-aligned without being pinned to the
                // bottom.
                desc_text_view.setGravity(Gravity.RIGHT);
            }
        }

        String description = reviewInfo.rewardDesc.replace("\\n", System.getProperty("line.separator"));
        description = description.trim();

        desc_text_view.setText(description);
    }

    private void initButtons() {
        Context context = activity.getApplicationContext();

        LinearLayout dontAskToButtonContainer = findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        // If the container is missing the method returns before the confirm button is set up, so
        // that button then keeps its layout state and has no click handler.
        if (null == dontAskToButtonContainer) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // 리뷰 요청 버튼 영역을 감춘다
        dontAskToButtonContainer.setVisibility(View.GONE);

        // The layout carries the ask-again row and a confirm button; this dialog hides the row and
        // shows only the confirm button.
        Button confirmToButton = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (null == confirmToButton) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        confirmToButton.setVisibility(View.VISIBLE);
        confirmToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel notifies any registered cancel listener and then dismisses; dismiss below
                // also runs this class's override.
                RewardReviewDialog.this.cancel();
                RewardReviewDialog.this.dismiss();
            }
        });

        // Without a label the button keeps the text and size defined in the layout.
        if (TextUtils.isEmpty(reviewInfo.buttonClose)) {
            Log.d(TAG, "buttonClose is null");
            return;
        }

        String[] button_splits = reviewInfo.buttonClose.split("\\\\n|\n");
        float button_width = 0f;
        float button_text_size = 0f;

        TextPaint button_paint = confirmToButton.getPaint();
        // The button boundary is the overall nm_gamereview_width dimension, not a button-specific
        // one.
        float button_boundary = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));

        for (int index = 0; index < button_splits.length; index++) {
            float width = button_paint.measureText(button_splits[index]);
            if(button_width < width) {
                button_width = width;
            }
        }

        // A single line fitting the boundary gets 21dp; two or more fitting lines get 18dp.
        if ( button_width <= button_boundary ) {
            if (button_splits.length < 2) { // 1줄
                button_text_size = Utils.dpToPixel(21, context);
            } else { // 2줄 이상
                button_text_size = Utils.dpToPixel(18, context);
            }
        } else {
            // Proportional shrink as for the title; the 18dp cap applies only when the label has
            // exactly four lines.
            button_text_size = confirmToButton.getTextSize()*button_boundary / button_width;
            if ( button_splits.length == 4) {
                float def_text_size = Utils.dpToPixel(18, context);
                if( def_text_size < button_text_size ) {
                    button_text_size = def_text_size;
                }
            }
        }

        String button = reviewInfo.buttonClose;
        button = button.replace("\\n", System.getProperty("line.separator"));
        button = button.trim();

        confirmToButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_text_size);
        confirmToButton.setText(button);
    }

    @Override
    public void dismiss() {
        // Drops the reference to the activity so the closed dialog no longer holds it.
        activity = null;

        super.dismiss();
    }
}
