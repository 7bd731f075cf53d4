/*
 * Decides each time the screen comes to the foreground whether a stored session exists in the
 * "settings" preferences. If userID, token or email is empty, it wipes the private database table
 * and the app directory, then shows the sign-in choices. Otherwise a background thread posts the
 * stored email, the device serial and the userID to loginUser.php. An OK status stores the
 * returned token and opens TextInput, any other status falls back to the sign-in choices, and a
 * network error offers offline recording. The static activity field lets LoginActivity close this
 * screen after an email login succeeds.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.FBLogin;
import co.telvavia.vixt.supportingFiles.network.GoogleSigIn;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.File;

public class FirstPageView extends AppCompatActivity{

    //Widgets
    ImageView btngmail, btnemail, btnfb;
    TextView textViewLoginE, textViewLoginG, textViewLoginF, back;


    SharedPreferences sharedPref;
    /**
     * Static handle to the current instance, set in onCreate. LoginActivity finishes the sign-in
     * chooser through it, and the auto-login request uses it as its context and as the error
     * dialog's context.
     */
    public static Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned in onCreate, which runs before onResume, so the field is already set when
        // autoLogin's request and callbacks use it.
        activity = this;
    }


    @Override
    public void onResume() {
        // The session check lives in onResume, so it repeats on every return. For example, after
        // Info's logout clears the preferences and reopens this screen, the check lands in the
        // wipe-and-show-buttons branch.
        super.onResume();
        // Create share preferences
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        // A missing key reads as "" through the default value, so absent and empty count the same.
        // All three values must be non-empty to try auto-login.
        if(sharedPref.getString("userID", "").equals("") ||//If not logged in
                sharedPref.getString("token","").equals("") ||
                    sharedPref.getString("email", "").equals("")){
            // With no usable session, local data is dropped before the buttons appear, so whoever
            // signs in next starts with an empty table and no leftover files under vixtPath.
            new DatabasePrivate(this).dropTable();
            Varibles.deleteDirectory(new File(Varibles.vixtPath));
            startContent();
        } else {
            // This branch never calls setContentView, so the layout is only inflated if the server
            // rejects the stored session.
            autoLogin();
        }
    }

    private void startContent(){
        // Inflates the sign-in layout and wires its buttons. It is reached from onResume when no
        // session exists, or from the rejected auto-login response via runOnUiThread.
        setContentView(R.layout.activity_first_page);

        btngmail = (ImageView) findViewById(R.id.btngmail);
        btnemail = (ImageView) findViewById(R.id.btnemail);
        btnfb = (ImageView) findViewById(R.id.btnfb);
        textViewLoginE = (TextView) findViewById(R.id.textViewLoginE);
        textViewLoginG = (TextView) findViewById(R.id.textViewLoginG);
        textViewLoginF = (TextView) findViewById(R.id.textViewLoginF);
        back = (TextView) findViewById(R.id.back);

        //FONT style for button lable text
        Typeface customFont = Typeface.createFromAsset(getAssets(), Varibles.font);
        textViewLoginF.setTypeface(customFont);
        textViewLoginE.setTypeface(customFont);
        textViewLoginG.setTypeface(customFont);
        back.setTypeface(customFont);

        //Btn for login with email pass and google account
        btnemail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                btnemail.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                // LoginActivity handles both email login and registration. After a successful
                // login it finishes this screen through the static activity field.
                Intent myIntent = new Intent(FirstPageView.this, LoginActivity.class);
                FirstPageView.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

        btngmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                btngmail.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                // Google sign-in runs in its own activity, GoogleSigIn.
                Intent myIntent = new Intent(FirstPageView.this, GoogleSigIn.class);
                FirstPageView.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

        btnfb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                btnfb.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                // Facebook sign-in runs in its own activity, FBLogin.
                Intent myIntent = new Intent(FirstPageView.this, FBLogin.class);
                FirstPageView.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });


        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The back label goes straight to TextInput without any sign-in.
                Intent myIntent = new Intent(FirstPageView.this, TextInput.class);
                FirstPageView.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

    }


    private void autoLogin(){
        // The network request is built and sent off the main thread. The catch posts an empty
        // runnable, so an exception while sending leaves the screen unchanged.
        Thread thread = new Thread(){
            @Override
            public void run() {

                try {

                    sendPostUserAutoLogin();
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        };

        thread.start();
    }


    private void sendPostUserAutoLogin() throws Exception {

        KeyDataPair keyDataPair = new KeyDataPair();

        // The device serial is sent under the "UUID" key. LoginActivity's email login sends the
        // same key.
        String serial =  Build.SERIAL;

        keyDataPair.add("userName", sharedPref.getString("email", ""));
        keyDataPair.add("UUID", serial);
        keyDataPair.add("userID", sharedPref.getString("userID",""));


        // The two overrides are the only outcomes of this request: a parsed reply in
        // httpOnResponse, or a transport failure in httpOnErrorResponse.
        HTTPRequest httpRequest = new HTTPRequest() {
            @Override
            public void httpOnResponse(final KeyDataPair finalReturnkeydata) {

                if(finalReturnkeydata.get("Status").equals("OK")){

                    // Only the token is replaced. userID and email keep the values that passed the
                    // check in onResume, and commit writes them before TextInput starts.
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    editor.putString("token", finalReturnkeydata.get("token"));
                    editor.commit();
                    Intent myIntent = new Intent(FirstPageView.this, TextInput.class);
                    FirstPageView.this.startActivityForResult(myIntent, 0);
                    // Finishing here keeps back navigation from TextInput from returning to this
                    // chooser.
                    FirstPageView.this.finish();
                }else {
                    // startContent inflates views and sets listeners, so it is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startContent();
                        }
                    });
                }
            }


            @Override
            public void httpOnErrorResponse(VolleyError error) {

                // The dialog offers two exits: OK opens Videocamera for offline recording, Cancel
                // closes this screen.
                new AlertDialog.Builder(activity)
                        .setTitle("Ooops!")
                        .setMessage("VixT is crying for internet.\nOnly recording works offline.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(FirstPageView.this, Videocamera.class);
                                FirstPageView.this.startActivityForResult(myIntent, 0);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FirstPageView.this.finish();
                            }
                        })
                        .show();
            }
        };

        // Sends the request for the stored session. The reply comes back through httpOnResponse or
        // httpOnErrorResponse above.
        httpRequest.sendPostRequest(keyDataPair, "loginUser.php", activity);
    }
}
