/*
 * Screen with no layout that starts a Facebook login as soon as it is created and turns the answer
 * into a server login. onCreate initializes the SDK, registers the callback on callbackManager,
 * and only then asks for read permissions. The Facebook screen's result comes back through
 * onActivityResult, which passes it to callbackManager so that one of the three callbacks runs. On
 * success the token, user id and Build.SERIAL go to loginFB.php through
 * GoogleSigIn.sendPostProviderLogin, which also stores the access token.
 */
package co.telvavia.vixt.supportingFiles.network;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Logs in with Facebook, then logs in to the server with the Facebook access token and user id.
 * A cancelled login closes this screen, back to the login choices.
 */
public class FBLogin extends AppCompatActivity {

    /**
     * Created in onCreate and used in onActivityResult, which relies on onCreate having run first.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before the CallbackManager and LoginManager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                KeyDataPair keyDataPair = new KeyDataPair();
                keyDataPair.add("fbToken", accessToken.getToken());
                keyDataPair.add("fbUserID", accessToken.getUserId());
                keyDataPair.add("UUID", Build.SERIAL);
                // The access token is passed as the last argument so that it is stored under
                // AccessToken on an OK answer.
                GoogleSigIn.sendPostProviderLogin(FBLogin.this, keyDataPair, "loginFB.php", "fb", accessToken.getToken());
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                // An error leaves this screen open and only calls Varibles.cryinForInternet.
                Varibles.cryinForInternet(FBLogin.this);
            }
        });
        // Comes after registerCallback, so the login's result has a callback to reach.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the login callbacks would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
