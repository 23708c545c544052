/*
 * Stand-in for Google Play services sign-in (com.google.android.gms, not on Maven Central):
 * there is one local account; it is always signed in and holds the Drive scope.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;

import java.util.Arrays;

public final class GoogleSignIn {

    private static final GoogleSignInAccount ACCOUNT = new GoogleSignInAccount(Drive.SCOPE_FILE);

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return ACCOUNT;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /**
     * There is no consent screen: the local account already holds the Drive scope, the only one
     * asked for, so there is nothing to grant.
     */
    public static void requestPermissions(Activity activity, int requestCode,
                                          GoogleSignInAccount account, Scope... scopes) {
    }
}
