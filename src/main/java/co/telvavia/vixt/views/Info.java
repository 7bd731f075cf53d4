/*
 * Full-screen info screen with links to the FAQ page in the browser, to Terms (opened for either
 * terms or policy), back, and logout. Logout clears every stored setting, finishes any open
 * TextInput and Player screens through their static handles, and signs out of Google or Facebook
 * depending on the stored "signIn" value. It then opens FirstPageView, whose onResume sees the
 * empty session and wipes local data. The Google API client is built only when the stored sign-in
 * method is "google".
 */
package co.telvavia.vixt.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.GoogleSigIn;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Info extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{

    // Settings
    SharedPreferences sharedPref;
    /**
     * Sign-in method read once in onCreate. LoginActivity stores "email", and this screen checks
     * for "google" and "fb". A missing key reads as "".
     */
    String signIn;

    // Widgets
    TextView textViewPolicy, textViewTerm, textViewHelp;
    ImageView imageViewBack, imageViewLogout;
    /**
     * Stays null unless signIn is "google". The logout path uses it only under that same check.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Hides the status bar while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageViewLogout = (ImageView) findViewById(R.id.imageViewLogout);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        textViewPolicy = (TextView) findViewById(R.id.textViewPolicy);
        textViewTerm = (TextView) findViewById(R.id.textViewTerm);
        textViewHelp = (TextView) findViewById(R.id.textViewHelp);


        Typeface customFont = Typeface.createFromAsset(getAssets(), Varibles.font);
        textViewPolicy.setTypeface(customFont);
        textViewTerm.setTypeface(customFont);
        textViewHelp.setTypeface(customFont);

        // Create share preferences
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        signIn = sharedPref.getString("signIn", "");
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        if(signIn.equals("google")){

            // This activity is passed as both the context and the connection-failure listener,
            // which is why the class implements OnConnectionFailedListener.
            mGoogleApiClient = GoogleSigIn.buildClient(this, this);
        }


        textViewHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                textViewHelp.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                // Opens the FAQ page in whatever browser handles ACTION_VIEW.
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://appsite.example/faq.html" ) );
                startActivity( browse );
                return false;
            }
        });

        imageViewBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewBack.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                finish();
                return false;
            }
        });

        textViewTerm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                textViewTerm.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                Intent myIntent = new Intent(Info.this, Terms.class);
                // Terms and Policy share one activity, and the "switcher" extra ("Term" here,
                // "Policy" below) selects which text it shows.
                myIntent.putExtra("switcher", "Term");
                Info.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

        textViewPolicy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                textViewPolicy.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                Intent myIntent = new Intent(Info.this, Terms.class);
                myIntent.putExtra("switcher", "Policy");
                Info.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

        imageViewLogout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewLogout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                SharedPreferences.Editor editor = sharedPref.edit();
                // clear removes every key in "settings", including userID, token, email and
                // signIn. FirstPageView's session check then fails and triggers its data wipe.
                editor.clear();
                editor.commit();

                // The static handles are null if those screens were never created, hence the
                // checks before finish.
                if(TextInput.activity !=null){
                    TextInput.activity.finish();
                }

                if(Player.activity != null){
                    Player.activity.finish();
                }

                //Sign out from google if it was login with google
                if(signIn.equals("google")) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }

                if(signIn.equals("fb")){
                    LoginManager.getInstance().logOut();
                }

                // Returns to the sign-in chooser and finishes this screen, so back navigation does
                // not return to info.
                Intent myIntent = new Intent(Info.this, FirstPageView.class);
                Info.this.startActivityForResult(myIntent, 0);
                finish();

                return false;
            }
        });

    }

    /**
     * Google connection failures are ignored, and the screen keeps working without the client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
