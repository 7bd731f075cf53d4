/*
 * Email and password screen that handles login, registration and the forgot-password link. Login
 * posts the typed email and password with the device serial, API level and manufacturer to
 * loginUser.php. On status "OK" it stores token, userID, email and signIn="email", opens
 * TextInput, and finishes both FirstPageView and itself. On "Error" it shows the server message as
 * a toast. Registration posts the same two fields to registerUser.php and maps errorNo "1" to "4"
 * to dialogs. Forgot password opens a web page carrying the URL-encoded email. Network failures in
 * both requests go to Varibles.cryinForInternet with this activity.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    // Widgets
    RelativeLayout rlayout1;
    LinearLayout loginLinear;
    ImageView loginLogo;
    EditText loginEmail, loginPass;
    TextView buttonLogin, forgotPass, back, buttonRegister;
    //System
    public static Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;

        loginLogo = (ImageView) findViewById(R.id.loginLogo);
        loginEmail = (EditText) findViewById(R.id.loginEmail);
        loginPass = (EditText) findViewById(R.id.loginPass);
        loginLinear = (LinearLayout) findViewById(R.id.loginLinear);
        rlayout1 = (RelativeLayout) findViewById(R.id.rlayout1);
        buttonLogin = (TextView) findViewById(R.id.buttonLogin);
        forgotPass = (TextView) findViewById(R.id.forgotPass);
        back = (TextView) findViewById(R.id.back);
        buttonRegister = (TextView) findViewById(R.id.buttonRegister);

        Typeface customFont = Typeface.createFromAsset(getAssets(), Varibles.font);
        loginEmail.setTypeface(customFont);
        loginPass.setTypeface(customFont);
        buttonLogin.setTypeface(customFont);
        buttonRegister.setTypeface(customFont);
        forgotPass.setTypeface(customFont);
        back.setTypeface(customFont);

        buttonLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                buttonLogin.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.button_anim));
                // Login and register read the same two text fields, so there is no separate
                // registration form.
                LoginActivity.this.login();
                return false;
            }
        });

        buttonRegister.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                buttonRegister.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.button_anim));
                LoginActivity.this.sendPostUserRegister();

                return false;
            }
        });

        forgotPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                forgotPass.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.button_anim));
                // Starts as "", so if encoding throws, the page opens with an empty email
                // parameter instead of failing.
                String encodedEmail = "";
                String email = loginEmail.getText().toString();
                try {
                    encodedEmail = URLEncoder.encode(email, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(Intent.ACTION_VIEW ,Uri.parse("https://web.appsite.example/forgotPass.php?email=" + encodedEmail));
                startActivity(i);
                return false;
            }
        });

        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Starts FirstPageView again, whose onResume rechecks the stored session. This
                // screen itself is not finished.
                Intent myIntent = new Intent(LoginActivity.this, FirstPageView.class);
                LoginActivity.this.startActivityForResult(myIntent, 0);
                return false;
            }
        });

    }


    /**
     * Sends the typed email and password unchecked. The server's errorNo decides which dialog
     * appears.
     */
    private void sendPostUserRegister() {
        KeyDataPair keyDataPair = new KeyDataPair();
        keyDataPair.add("email", loginEmail.getText().toString());
        keyDataPair.add("password", loginPass.getText().toString());

        HTTPRequest httpRequest = new HTTPRequest() {
            @Override
            public void httpOnResponse(final KeyDataPair finalReturnkeydata) {

                // Only errorNo values "1" to "4" produce a dialog. Any other value shows nothing.
                String status =  finalReturnkeydata.get("errorNo");
                // "4" means the account was created and is waiting for email activation. Nothing
                // is stored and no screen changes.
                if(status.equals("4")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Congratulation")
                                    .setMessage("We sent activiation email. Please check the mailbox, and activate yor profile")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    });
                } else if(status.equals("3")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Error")
                                    .setMessage("Email address not valid.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    });

                } else if(status.equals("2")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Error")
                                    .setMessage("Password not valid.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    });
                } else if(status.equals("1")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Error")
                                    .setMessage("This email address already used.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }


            @Override
            public void httpOnErrorResponse(VolleyError error) {
                // Transport failures are reported through the shared helper with this activity as
                // context, the same as for login.
                Varibles.cryinForInternet(activity);
            }
        };

        httpRequest.sendPostRequest(keyDataPair, "registerUser.php", activity);
    }

    private void login(){
        sendPostUserLogin();
    }

    private void sendPostUserLogin() {

        KeyDataPair keyDataPair = new KeyDataPair();
        // The device serial goes under "UUID", matching what FirstPageView sends for auto-login.
        String serial =  Build.SERIAL;

        keyDataPair.add("userName", loginEmail.getText().toString());
        keyDataPair.add("password", loginPass.getText().toString());
        keyDataPair.add("UUID", serial);
        // The "iOSVersion" key carries "Android: " plus the API level, for example "Android: 25".
        keyDataPair.add("iOSVersion", "Android: "+android.os.Build.VERSION.SDK_INT);
        // The manufacturer, not the model, is sent under "modelName".
        keyDataPair.add("modelName", android.os.Build.MANUFACTURER);

        HTTPRequest httpRequest = new HTTPRequest() {
            @Override
            public void httpOnResponse(final KeyDataPair finalReturnkeydata) {

                String status = finalReturnkeydata.get("Status");
                // "Error" shows the server's Message text as a long toast, posted to the UI
                // thread.
                if(status.equals("Error")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, finalReturnkeydata.get("Message"), Toast.LENGTH_LONG).show();
                        }
                    });
                } else if(status.equals("OK")){
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    editor.putString("token", finalReturnkeydata.get("token"));
                    editor.putString("userID", finalReturnkeydata.get("userID"));
                    editor.putString("email", finalReturnkeydata.get("email"));
                    // signIn="email" tells Info's logout that no Google or Facebook sign-out is
                    // needed.
                    editor.putString("signIn", "email");
                    // commit writes synchronously, so all four values are stored before TextInput
                    // starts and before FirstPageView's session check could run again.
                    editor.commit();
                    Intent myIntent = new Intent(LoginActivity.this, TextInput.class);
                    LoginActivity.this.startActivityForResult(myIntent, 0);
                    // Closes the sign-in chooser through its static handle, which its onCreate
                    // sets, so neither screen stays behind TextInput.
                    FirstPageView.activity.finish();
                    LoginActivity.this.finish();
                }
            }


            @Override
            public void httpOnErrorResponse(VolleyError error) {
                Varibles.cryinForInternet(activity);
            }
        };

        httpRequest.sendPostRequest(keyDataPair, "loginUser.php", activity);
    }
}
