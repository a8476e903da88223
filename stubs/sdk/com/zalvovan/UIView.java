/*
 * Working replacement for the publisher SDK's UI view types: the listener a kit reports to.
 */
package com.zalvovan;

public class UIView {
    public interface UIViewListener {
        void onOpened();
        void onClosed();
        void onFailed();
        void onRewarded();
    }
}
