// Stand-in for the Facebook SDK, which is not rebuilt here. The current token is the signed-in Facebook account: only a test's own call to
// setCurrentAccessToken sets it, and LoginManager.logOut forgets it. There is no server to
// refresh it from, so a refresh keeps it as it is.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
