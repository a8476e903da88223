/*
 * Stand-in for Google Play services' exception of that name (a service not rebuilt here).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
