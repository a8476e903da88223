/*
 * Stand-in for a Google sign-in account (a sign-in service, not rebuilt): its id and an id token
 * made at sign-in.
 */
package com.google.android.gms.auth.api.signin;

import java.util.UUID;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken = UUID.randomUUID().toString();

    public GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
