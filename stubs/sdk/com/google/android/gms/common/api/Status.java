/*
 * Stand-in for Google Play services' call status (a service not rebuilt): the status code.
 */
package com.google.android.gms.common.api;

public interface Status {
    int getStatusCode();
}
