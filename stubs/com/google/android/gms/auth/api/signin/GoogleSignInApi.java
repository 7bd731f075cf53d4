// Stand-in for Google Play services' sign-in, which is not rebuilt here. A sign-in succeeds only with the account that a test's own call to setAccount has set;
// otherwise it answers cancelled. signOut forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    private GoogleSignInAccount account;

    /** For tests only: the account the next sign-in returns. */
    public void setAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(account);
    }

    public void signOut(GoogleApiClient client) {
        account = null;
    }
}
