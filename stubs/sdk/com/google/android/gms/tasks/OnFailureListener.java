/*
 * Stand-in for the Tasks API's listener of that name (serves the Play Games stand-in).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
