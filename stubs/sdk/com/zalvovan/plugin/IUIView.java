/*
 * Working replacement for the publisher SDK's UI kit plug-in interface, which its host calls.
 */
package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;

public interface IUIView {
    void setLocation(int location, int second);
    void show(int location, UIView.UIViewListener listener);
    void close();
    void onDestroy();
    void onPause();
    void onStop();
    void onResume();
    void onConfigurationChanged(Configuration newConfig);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onInitializedSession();
    void onCreatedSession();
    void onSignedSession();
    void onUpdatedSession(int state);
}
