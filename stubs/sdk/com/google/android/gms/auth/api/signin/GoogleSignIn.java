/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): keeps the last signed-in account,
 * which the GooglePlus stand-in sets.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    private static GoogleSignInAccount lastAccount;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    // Null signs out.
    public static void signIn(GoogleSignInAccount account) {
        lastAccount = account;
    }
}
