/*
 * Holds the display options for the web-view dialog, fixed once built. A Builder seeds defaults in
 * its constructor, three of them from session values, and its setters can override any field.
 * build then copies every field into a new configuration. The nested ControllerBarConfiguration
 * holds five button flags and stays mutable after being handed over. Both types serialize to a
 * JSONObject whose keys are the field names, with the immersive mode written as its integer code.
 */
package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewConfiguration
{
    /**
     * Each mode carries an integer code, 0, 1 or 2, which is what toJSONObject writes instead of
     * the constant's name.
     */
    public enum ImmersiveMode
    {
        /**
         * 기본 방식(Build Version별 방식)
         */
        NONE(0),
        /**
         * Immersive Sticky 방식 사용
         */
        USE(1),
        /**
         * Immersive Sticky 방식 사용안함
         */
        NOT_USE(2);

        /**
         * Code for this mode, read through getValue.
         */
        int value;

        ImmersiveMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * These fields are set only by the private constructor and have no setters, so a built
     * configuration keeps the values the builder had at build time.
     */
    private boolean   useTitleBar;
    private boolean   useDetailTitleBar;
    private String    strokeColor;
    private boolean   useDim;
    private boolean   useFloatingBackButton;
    private boolean   useControllerBar;
    /**
     * Held by reference, not copied, so changes made later through this object's setters are seen
     * by every configuration sharing it.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean   useRotation;
    private boolean   useProgressBar;
    private boolean   useNotShowToday;
    private boolean   useLocalData;
    private ImmersiveMode useImmersiveSticky;

    /**
     * Reachable only through Builder.build.
     */
    private CommonWebViewConfiguration(Builder builder)
    {
        this.useTitleBar                = builder.useTitleBar;
        this.useDetailTitleBar          = builder.useDetailTitleBar;
        this.useDim                     = builder.useDim;
        this.strokeColor                = builder.strokeColor;
        this.useFloatingBackButton      = builder.useFloatingBackButton;
        this.useControllerBar           = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation                = builder.useRotation;
        this.useProgressBar             = builder.useProgressBar;
        this.useNotShowToday            = builder.useNotShowToday;
        this.useLocalData               = builder.useLocalData;
        this.useImmersiveSticky         = builder.useImmersiveSticky;
    }

    public boolean isUseTitleBar()
    {
        return useTitleBar;
    }

    @Deprecated
    public boolean isUseDetailTitleBar()
    {
        return this.useDetailTitleBar;
    }

    public String getStrokeColor()
    {
        return strokeColor;
    }

    public boolean isUseDim()
    {
        return useDim;
    }

    public boolean isUseFloatingBackButton()
    {
        return useFloatingBackButton;
    }

    public boolean isUseControllerBar()
    {
        return useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration()
    {
        return controllerBarConfiguration;
    }

    public boolean isUseRotation()
    {
        return useRotation;
    }

    public boolean isUseProgressBar()
    {
        return useProgressBar;
    }

    public boolean isUseNotShowToday()
    {
        return useNotShowToday;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public ImmersiveMode getUseImmersiveSticky()
    {
        return useImmersiveSticky;
    }

    /**
     * Keys mirror the field names. If a put throws, the exception is printed and the object is
     * returned holding only the keys added so far.
     */
    public JSONObject toJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("useTitleBar",                  this.useTitleBar);
            obj.put("useDetailTitleBar",            this.useDetailTitleBar);
            obj.put("strokeColor",                  this.strokeColor);
            obj.put("useDim",                       this.useDim);
            obj.put("useFloatingBackButton",        this.useFloatingBackButton);
            obj.put("useControllerBar",             this.useControllerBar);
            // Written as a nested JSON object, not as a string.
            obj.put("controllerBarConfiguration",   this.controllerBarConfiguration.toJSONObject());
            obj.put("useRotation",                  this.useRotation);
            obj.put("useProgressBar",               this.useProgressBar);
            obj.put("useNotShowToday",              this.useNotShowToday);
            obj.put("useLocalData",                 this.useLocalData);
            // Written as the mode's code; a default builder yields 0, for NONE.
            obj.put("useImmersiveSticky",           this.useImmersiveSticky.getValue());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Every new Builder reads the session in its constructor, so two builders made at different
     * times can start from different defaults.
     */
    public static class Builder
    {
        private boolean   useTitleBar;
        private boolean   useDetailTitleBar;
        private String    strokeColor;
        private boolean   useDim;
        private boolean   useFloatingBackButton;
        private boolean   useControllerBar;
        private ControllerBarConfiguration  controllerBarConfiguration;
        private boolean   useRotation;
        private boolean   useProgressBar;
        private boolean   useNotShowToday;
        private boolean   useLocalData;
        private ImmersiveMode useImmersiveSticky;

        /**
         * Fixed defaults: title bar on, detail title bar on, dim off, controller bar off, progress
         * bar on, not-show-today off, local data off and immersive mode NONE.
         */
        public Builder()
        {
            useTitleBar = true;
            useDetailTitleBar = true;
            useDim = false;

            // strokeColor
            String value = SessionImpl.getInstance().getUrl("strokeColor");
            // A null or empty session value falls back to the built-in color; any other value,
            // valid color or not, is kept as given.
            if (TextUtils.isEmpty(value))
            {
                strokeColor = "#FFCC00";
            }
            else
            {
                strokeColor = value;
            }

            // commonWebViewFloatingBackButton
            {
                String _value = SessionImpl.getInstance().getUrl("commonWebViewFloatingBackButton");
                // Off unless the session value equals true ignoring case: "TRUE" turns it on,
                // while an empty, missing or any other value leaves it off.
                if (!TextUtils.isEmpty(_value) && _value.equalsIgnoreCase("true"))
                {
                    useFloatingBackButton = true;
                }
                else
                {
                    useFloatingBackButton = false;
                }
            }


            useControllerBar = false;
            // The controller bar buttons all start enabled even though the bar itself starts off,
            // so turning the bar on shows every button unless this object is replaced.
            this.controllerBarConfiguration = new ControllerBarConfiguration();

            // commonWebViewRotation
            {
                String _value = SessionImpl.getInstance().getUrl("commonWebViewRotation");
                // This is the reverse of the back-button rule: rotation stays on unless the
                // session value is false ignoring case, so a missing or unexpected value keeps
                // rotation enabled.
                if (!TextUtils.isEmpty(_value) && _value.equalsIgnoreCase("false"))
                {
                    useRotation = false;
                }
                else
                {
                    useRotation = true;
                }
            }

            useProgressBar = true;
            useNotShowToday = false;
            useLocalData = false;
            useImmersiveSticky = ImmersiveMode.NONE;
        }

        public Builder setUseTitleBar(boolean useTitleBar)
        {
            this.useTitleBar = useTitleBar;
            return this;
        }

        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar)
        {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor)
        {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim)
        {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseFloatingBackButton(boolean useFloatingBackButton)
        {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar)
        {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * The object is stored by reference, so editing it after this call still changes what
         * build hands out.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration)
        {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseRotation(boolean useRotation)
        {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar)
        {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday)
        {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData)
        {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky)
        {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current state, so one builder can
         * produce several configurations with changes in between.
         */
        public CommonWebViewConfiguration build()
        {
            return new CommonWebViewConfiguration(this);
        }
    }

    /**
     * Mutable set of five controller bar button flags; the no-argument constructor enables all
     * five.
     */
    public static class ControllerBarConfiguration
    {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration()
        {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        /**
         * Arguments map in order to back, forward, refresh, browser and share.
         */
        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare)
        {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack()
        {
            return useBack;
        }

        public void setUseBack(boolean useBack)
        {
            this.useBack = useBack;
        }

        public boolean isUseForward()
        {
            return useForward;
        }

        public void setUseForward(boolean useForward)
        {
            this.useForward = useForward;
        }

        public boolean isUseRefresh()
        {
            return useRefresh;
        }

        public void setUseRefresh(boolean useRefresh)
        {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser()
        {
            return useBrowser;
        }

        public void setUseBrowser(boolean useBrowser)
        {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare()
        {
            return useShare;
        }

        public void setUseShare(boolean useShare)
        {
            this.useShare = useShare;
        }

        /**
         * Keys match the field names; on a JSONException the stack trace is printed and the partly
         * filled object is returned.
         */
        public JSONObject toJSONObject()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("useBack",      this.useBack);
                obj.put("useForward",   this.useForward);
                obj.put("useRefresh",   this.useRefresh);
                obj.put("useBrowser",   this.useBrowser);
                obj.put("useShare",     this.useShare);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return obj;
        }
    }
}
