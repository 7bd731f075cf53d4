/*
 * Runs the main text-entry screen: the typed words go to the Player screen, and buttons open the
 * private list, preview, info and camera recorder. On create it may renew a Facebook access token
 * on a worker thread, stores the screen width, and resets the "themeId" setting that setColor uses
 * to paint the global and private toggle buttons. On each resume a worker thread uploads the local
 * videos not yet synced, one request at a time, and each success starts the next pass.
 * startRecorder asks for camera, audio and storage permissions in that order, one per call, and
 * onRequestPermissionsResult calls it again until it can open the camera.
 */
package co.telvavia.vixt.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class TextInput extends AppCompatActivity {

    ImageView imageViewCamera, imageViewGlobal, imageViewPrivate, imageViewIbtnInfo, imageViewPlay, imageViewPrivateList, videoprev;
    EditText editTextInutWords;
    SharedPreferences sharedPref;
    /**
     * Set to the instance in onCreate and used as the Context for dialogs, permission requests and
     * HTTP requests, including those started from worker threads.
     */
    public static Activity activity;

    /**
     * Request codes that onRequestPermissionsResult uses to tell which of the three permission
     * prompts has answered.
     */
    final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
    final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 5;
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Shared between onResume, startUpload and the HTTP callbacks, which run on different threads.
     */
    private boolean upload = false;

    @Override
    public void onResume(){
        super.onResume();
        // setColor
        setColor();
        // This flag keeps a single upload chain running per instance. startUpload clears it once
        // no video is left to upload, or when a request fails or returns a non-OK status, so a
        // later resume starts a new pass.
        if (!upload) {
            // Set before the thread starts, so a second resume that comes before the first pass
            // ends does not start a parallel chain.
            upload = true;
            new Thread() {
                @Override
                public void run() {
                    // Only the first pass starts here; each later pass is started from the
                    // response callback in startUpload.
                    startUpload();
                }
            }.start();
        }
        // add added sticker to text
        if (!Varibles.stickers.equals("")) {
            // Stickers picked on another screen arrive through the static Varibles.stickers and
            // are added after a space, so the text "hi" with stickers "X" becomes "hi X".
            editTextInutWords.setText(editTextInutWords.getText().toString() + " " + Varibles.stickers);
            // Cleared right after it is added, so the next resume does not add the same stickers
            // again.
            Varibles.stickers = "";
            // Puts the cursor after the added stickers, at the end of the text.
            editTextInutWords.setSelection(editTextInutWords.getText().toString().length());
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned first, so the listeners, dialogs and worker threads below always see this
        // instance.
        activity = this;
        final SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Renew the Facebook access token
        if(sharedPref.getString("signIn", "").equals("fb")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        // The refresh finishes on its own, so the loop below spins on this worker
                        // thread until the SDK holds a current token.
                        AccessToken.refreshCurrentAccessTokenAsync();
                        while (AccessToken.getCurrentAccessToken() == null) {
                        }
                        final String accessToken = AccessToken.getCurrentAccessToken().getToken();
                        // The server is called only when the token differs from the saved one, and
                        // the new token is saved only after an OK status, so a renewal that fails
                        // is tried again the next time the screen is created.
                        if (!sharedPref.getString("AccessToken", "").equals(accessToken)) {
                            KeyDataPair sendKeyDataPair = new KeyDataPair();
                            sendKeyDataPair.add("fbToken", accessToken);
                            sendKeyDataPair.add("userID", sharedPref.getString("userID", ""));
                            sendKeyDataPair.add("token", sharedPref.getString("token", ""));
                            new HTTPRequest() {
                                @Override
                                public void httpOnResponse(KeyDataPair receivedKeyDataPair) {
                                    if (receivedKeyDataPair.get("Status").equals("OK")) {
                                        SharedPreferences.Editor editValue = sharedPref.edit();
                                        editValue.putString("AccessToken", accessToken);
                                        editValue.commit();
                                    }
                                }

                                @Override
                                public void httpOnErrorResponse(VolleyError error) {
                                }
                            }.sendPostRequest(sendKeyDataPair, "renewFBaccesToken.php", activity);
                        }
                    } catch (Exception e) {
                        // Any exception in the renewal, from the SDK or the request setup, is
                        // printed and the renewal is dropped for this launch.
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        setContentView(R.layout.activity_text_input);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageViewCamera = (ImageView) findViewById(R.id.imageViewCamera);
        imageViewGlobal = (ImageView) findViewById(R.id.imageViewGlobal);
        imageViewPrivate = (ImageView) findViewById(R.id.imageViewPrivate);
        imageViewIbtnInfo = (ImageView) findViewById(R.id.imageViewIbtnInfo);
        editTextInutWords = (EditText) findViewById(R.id.editTextInutWords);
        imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
        imageViewPrivateList = (ImageView) findViewById(R.id.imageViewPrivateList);
        videoprev = (ImageView) findViewById(R.id.videoprev);

        Typeface customFont = Typeface.createFromAsset(getAssets(), Varibles.font);
        editTextInutWords.setTypeface(customFont);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the display size in pixels, and only the width is kept.
        display.getSize(size);
        int width = size.x;
        SharedPreferences.Editor editValue = sharedPref.edit();
        editValue.putInt("screenWidth", width);
        editValue.commit();

        // Every new screen starts in the global mode: themeId becomes the empty string, whatever
        // mode was chosen before.
        final SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("themeId", "");
        edit.commit();
        setColor();

        imageViewPrivateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "fb", "email" or "google" count as signed in; any other stored value, or
                // the empty default, shows the register prompt instead of opening the list.
                if (!sharedPref.getString("signIn", "").equals("fb") && !sharedPref.getString("signIn", "").equals("email") && !sharedPref.getString("signIn", "").equals("google")) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Ooops!")
                            .setMessage("Ready to build your own video library?\nYou need to register and log in.\nIt's free and takes no more than a minute.")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // OK sends the user to the sign-in flow; Cancel only closes
                                    // the dialog.
                                    Intent intent = new Intent(TextInput.this, FirstPageView.class);
                                    startActivityForResult(intent, 0);
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                }else {
                    imageViewPrivateList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                    Intent intent = new Intent(TextInput.this, PrivateList.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        videoprev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoprev.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                Intent intent = new Intent(TextInput.this, VideoPrev.class);
                startActivityForResult(intent, 0);

            }
        });

        imageViewPlay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewPlay.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                final Intent intent = new Intent(TextInput.this, Player.class);
                // An empty field sends a fixed default phrase, so the player always gets some text
                // to show.
                intent.putExtra("tags", editTextInutWords.getText().toString().equals("") ? "This is VixT tap here to text" : editTextInutWords.getText().toString());

                startActivityForResult(intent, 0);
            }
        });

        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording uses the same signed-in check as the private list; only signed-in
                // users reach startRecorder.
                if (!sharedPref.getString("signIn", "").equals("fb") && !sharedPref.getString("signIn", "").equals("email") && !sharedPref.getString("signIn", "").equals("google")) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Ooops!")
                            .setMessage("Ready to make your own video words?\nTo record 3 second videos and keep them in your private library You need to register and log in.\nIt's free and takes no more than a minute. ")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent = new Intent(TextInput.this, FirstPageView.class);
                                    startActivityForResult(intent, 0);
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                } else {
                    imageViewCamera.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                    startRecorder();
                }
            }
        });

        imageViewGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewGlobal.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                // Global mode is stored as the empty themeId, and setColor paints the buttons
                // again to match.
                final SharedPreferences.Editor edit = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                edit.putString("themeId", "");
                edit.commit();
                setColor();
            }
        });

        imageViewPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Private mode, unlike global mode, can be chosen only after signing in.
                if (!sharedPref.getString("signIn", "").equals("fb") && !sharedPref.getString("signIn", "").equals("email") && !sharedPref.getString("signIn", "").equals("google")) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Ooops!")
                            .setMessage("Ready to build your own video library?\nYou need to register and log in.\nIt's free and takes no more than a minute.")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent = new Intent(TextInput.this, FirstPageView.class);
                                    startActivityForResult(intent, 0);
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                } else {
                    imageViewPrivate.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                    final SharedPreferences.Editor edit = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    // Any non-empty themeId counts as private mode in setColor; "0" is the value
                    // this screen writes.
                    edit.putString("themeId", "0");
                    edit.commit();
                    setColor();
                }
            }
        });


        imageViewIbtnInfo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewIbtnInfo.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                Intent intent = new Intent(TextInput.this, Info.class);
                startActivityForResult(intent, 0);
            }
        });

    }

    private void setColor (){
        // Only the empty string selects global colours; "0", any other value, and a missing key
        // (default "0") select private colours.
        if (this.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("themeId", "0").equals("")){
            imageViewPrivate.setBackgroundColor(Color.parseColor("#c5c6c6"));
            imageViewGlobal.setBackgroundColor(Color.parseColor("#ce82b4"));
        } else {
            imageViewPrivate.setBackgroundColor(Color.parseColor("#f08683"));
            imageViewGlobal.setBackgroundColor(Color.parseColor("#c5c6c6"));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every branch ends in startRecorder: when granted it checks the next permission or opens
        // the camera, and when denied the OK button calls it again, which asks for the same
        // missing permission once more.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty grantResults, which comes when the prompt is dismissed, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startRecorder();

                } else {

                    new AlertDialog.Builder(activity)
                            .setTitle("Error!")
                            .setMessage("Please allow VixT to take pictures and record video!")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startRecorder();
                                }
                            })
                            .show();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startRecorder();

                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Error!")
                            .setMessage("Please allow VixT to record audio!")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startRecorder();
                                }
                            })
                            .show();
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecorder();
                } else {

                    new AlertDialog.Builder(activity)
                            .setTitle("Error!")
                            .setMessage("Please allow VixT to access photos, media, and files on yor device!")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startRecorder();
                                }
                            })
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Each call asks for at most one missing permission, in the order camera, audio, storage, and
     * opens Videocamera only once all three are granted. Below Android M every check is skipped
     * and the camera opens at once.
     */
    public void startRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent (this, Videocamera.class);
            startActivityForResult(intent, 0);
        }
    }
    private void startUpload() {
        // Each pass queries the database again and keeps no list between passes, so a video is
        // uploaded only once the next query still returns it first.
        final DatabasePrivate db = new DatabasePrivate(this);
        final List <DatabasePrivateAdapter> list = db.getNotUploadedDatabasePrivateAdapters();
        // An empty list ends the chain; see the else branch at the end.
        if (list.size()>0) {
            KeyDataPair sendKeyDataPair = new KeyDataPair();
            // Only the first video not yet uploaded is sent on this pass; the rest wait for the
            // passes that follow.
            final DatabasePrivateAdapter video = list.get(0);
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            byte[] tagsByte = new byte[0];
            try {
                // If the encoding fails, tagsByte stays empty and the tag goes out as an empty
                // Base64 string.
                tagsByte = video.getTitle().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT wraps long output with line breaks and ends it with a newline; the
            // "base64" field below names "tag" as the field holding encoded data.
            String tags = Base64.encodeToString(tagsByte, Base64.DEFAULT);
            sendKeyDataPair.add("base64", "tag");
            sendKeyDataPair.add("tag", tags);
            sendKeyDataPair.add("userID", sharedPreferences.getString("userID", ""));
            sendKeyDataPair.add("token", sharedPreferences.getString("token", ""));
            // The last three characters of the stored path become "mp4", so "clip.3gp" is sent as
            // "clip.mp4"; a path shorter than three characters makes substring throw.
            sendKeyDataPair.add("UploadFileSrc", video.getSrc().substring(0, video.getSrc().length() - 3) + "mp4");

            new HTTPRequest() {
                @Override
                public void httpOnResponse(KeyDataPair receivedKeyDataPair) {
                    if (receivedKeyDataPair.get("Status").equals("OK")) {
                        // The server's globalLibraryID is the only new value; the row keeps its
                        // local id, title, source and publish value.
                        final long id = Long.parseLong(receivedKeyDataPair.get("globalLibraryID"));
                        DatabasePrivateAdapter newVideo = new DatabasePrivateAdapter(video.getId(), id, video.getTitle(), video.getSrc(), video.getPublished());
                        // The row is updated with the server id before the next pass starts, so
                        // that pass queries the database after this change.
                        db.updateDatabasePrivateAdapter(newVideo);
                        // Each later pass runs on a new thread, like the first one started from
                        // onResume.
                        new Thread() {
                            @Override
                            public void run() {
                                startUpload();
                            }
                        }.start();
                    } else {
                        upload = false;
                    }
                }

                @Override
                public void httpOnErrorResponse(VolleyError error) {
                    // The video is not marked as uploaded here, so it is sent again on the pass
                    // after a later resume.
                    upload = false;
                }
            }.sendPostRequest(sendKeyDataPair, "syncVideo.php", activity);
        } else {
            // Cleared when nothing is left, so the next onResume can start a new pass.
            upload = false;
        }
    }
}
