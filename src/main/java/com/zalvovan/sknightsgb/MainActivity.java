package com.zalvovan.sknightsgb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zalvovan.Configuration;
import com.zalvovan.Result;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher Activity: copies the game's data, shows the GL view and bridges the native engine
 * with the Java layer.
 */
public class MainActivity extends Activity {
    public static MainActivity sMainActivity = null;
    // The game's files folder, without a trailing slash.
    public static String workingdir = null;
    public static SharedPreferences prefs = null;
    public static int GoolgeLoginTryCount = 0;
    // The engine reaches sign-in and channel connection through this.
    public static ZalvovanAuth sZalvovanAuth = null;
    // The engine sends its analytics events through this.
    public static FacebookAnalytics sFacebookAnalytics = null;

    private CustomGLSurfaceView mGLView;

    static {
        System.loadLibrary("sknightsgb");
    }

    /**
     * sMainActivity, prefs and workingdir are set first: the GL view and its renderer read them
     * while the layout inflates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sMainActivity = this;
        AdsHelper.Build();
        prefs = getSharedPreferences("sknightsgb", MODE_PRIVATE);
        workingdir = getFilesDir().getAbsolutePath();
        GoogleAccountMapper.init(this, prefs, Configuration.getGameCode());
        GoogleAccountMapper.setZone(Configuration.getZone());
        sZalvovanAuth = new ZalvovanAuth();
        sFacebookAnalytics = new FacebookAnalytics();
        sFacebookAnalytics.Init(this);

        new AssetCopier(this, "", false).DoCopy();

        setContentView(R.layout.main);
        mGLView = findViewById(R.id.gl_view);
        mGLView.setEditText(findViewById(R.id.text_input));
        SetHideNavigationBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        AdsHelper.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
        AdsHelper.onActivityPause();
    }

    private static CustomGLSurfaceView currentView() {
        return CustomGLSurfaceView.sCustomView == null ? null : CustomGLSurfaceView.sCustomView.get();
    }

    // Hands the message to the renderer, which delivers it to the engine on the GL thread.
    public static void PushSystemMessage(String msg, String key, String value) {
        CustomGLSurfaceView view = currentView();
        if (view != null) view.PushSystemMessage(msg, key, value);
    }

    public static void PushSystemMessageManyValue(String msg, String key, ArrayList<String> values) {
        CustomGLSurfaceView view = currentView();
        if (view != null) view.PushSystemMessageManyValue(msg, key, values);
    }

    // Called when a rewarded video opens.
    public static void SetPowerSavingModeFalse() {
        PushSystemMessage("PowerSavingMode", "false", "");
    }

    // The profile's fields, in the order the game reads them.
    private static void addProfile(ArrayList<String> values, ZalvovanAuth.Profile profile) {
        values.add(profile.playerID);
        values.add(profile.userID);
        values.add(profile.userName);
        values.add(profile.profileImageURL);
        values.add(profile.profileThumbnailImageURL);
        values.add(profile.channelName);
    }

    public static void PushSystemMessageUserData(ZalvovanAuth.Profile profile) {
        ArrayList<String> values = new ArrayList<String>();
        addProfile(values, profile);
        PushSystemMessageManyValue("UserData", "", values);
    }

    // The key is the number of friends pushed; null entries are skipped.
    public static void PushSystemMessageFriendsData(ZalvovanAuth.Profile[] profiles) {
        ArrayList<String> values = new ArrayList<String>();
        int count = 0;
        for (ZalvovanAuth.Profile profile : profiles) {
            if (profile == null) continue;
            addProfile(values, profile);
            count++;
        }
        PushSystemMessageManyValue("FriendsData", Integer.toString(count), values);
    }

    // A null result (the replay of an earlier sign-in) is told as "".
    public void OnSignInComplete(boolean ok, Result result) {
        PushSystemMessage("SignInComplete", Boolean.toString(ok), result == null ? "" : Integer.toString(result.getCode()));
    }

    public void LoginProcessEnd(Result result) {
        PushSystemMessage("LoginProcessEnd", result == null ? "" : Integer.toString(result.getCode()), "");
    }

    // Read by CustomGLSurfaceView when it is built: 0 turns multisampling off.
    public static void SetMultiSampling(int value) {
        prefs.edit().putBoolean("useMultiSampling", value != 0).apply();
    }

    // Runs on the GL thread right after InitializeGame.
    public void initializeExternalStorage() {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        dir.mkdirs();
        OnGameSystemMessageStatic("ExternalStoragePath", "", dir.getAbsolutePath());
    }

    // Shifts the content up by offset pixels; 0 puts it back.
    public void moveLayout(int offset) {
        findViewById(android.R.id.content).setTranslationY(-offset);
    }

    public void SetHideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Hides the navigation bar again whenever the system shows it.
    public void SetNavigationBar() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) SetHideNavigationBar();
            }
        });
    }

    public static void ShowEmergencyNotice(final String title, final String message, String third) {
        final MainActivity activity = sMainActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public String GetAndroidID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ----------------------------------------------------------------------------------------------------------
    // The engine's entry points
    // ----------------------------------------------------------------------------------------------------------
    public native void InitializeGame(int width, int height, String workingDirectory);
    public native void RenderGame(double elapsedSeconds);
    public native void OnTouchEvent(int action, float x, float y, float dx, float dy);
    public native void OnTouchEvent2(int[] pointerId, int[] action, float[] x, float[] y, float[] dx, float[] dy);
    public native void OnGameScreenResize(int width, int height);
    public native void OnGameGLContextRecreated();
    public static native void OnGameSystemMessageStatic(String msg, String key, String value);
    public static native void OnGameSystemMessageManyValueStatic(String msg, String key, ArrayList<String> values);
}
