/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central):
 * the one local account, with the scopes it holds.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {

    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(Scope... grantedScopes) {
        this.grantedScopes = new HashSet<>(Arrays.asList(grantedScopes));
    }

    Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
