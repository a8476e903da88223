/*
 * Working replacement for the publisher SDK's deep-link plug-in interface.
 */
package com.zalvovan.plugin;

import android.net.Uri;

public interface IDeepLink {
    void onDeepLink(Uri uri);
}
