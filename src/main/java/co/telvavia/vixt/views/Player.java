/*
 * Plays a video mashup fetched for a set of tags, with controls to fetch another, share it, save
 * it and toggle a theme setting. startPlayer checks the storage permission and then calls
 * sendPostTags. That either posts the tags and settings to the server and downloads the returned
 * video on a worker thread into a temp folder, or, when reload is set, replays the downloaded file
 * from a saved position. The reload flag, file path, file name and playback position go through
 * the saved instance state, so a recreated activity resumes the same file instead of fetching
 * again. The shared isRefresh flag blocks new fetches, sharing and saving while a download runs.
 */
package co.telvavia.vixt.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.OnSwipeTouchListener;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The button fields are looked up and wired only when the display rotation is 0, so in any other
 * rotation they stay null.
 */
public class Player extends AppCompatActivity {
    /**
     * Set to the current instance in onCreate and used as the context for the permission check,
     * the HTTP posts and the error dialog; each newer instance overwrites it.
     */
    public static Activity activity;

    VideoView videoViewPlayer;
    OrientationEventListener orientationListener;
    ImageView imageViewIbtnInfo2;
    /**
     * Tag text from the launching intent's "tags" extra, posted with every fetch; it stays empty
     * when the intent has no extras, and becomes null if extras exist without that key.
     */
    String tags  = "";
    ImageView imageViewShare;
    ImageView imageViewBackToTextInput;
    ImageView imageViewRefresh;
    ImageView imageViewPublicPrivate;

    ProgressBar progressBar;
    /**
     * True from the start of a fetch until the new video plays or the fetch fails.
     */
    boolean isRefresh = false;

    /**
     * VixTFile, fileFullPath and filename all name the latest downloaded temp file; they are set
     * together on the download thread and restored from saved state.
     */
    File VixTFile;
    String fileFullPath ;
    String filename;

    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Chooses what sendPostTags does: false fetches a new video, true replays fileFullPath at
     * position. It turns true only once a download plays, and each control that asks for a new
     * video resets it to false first.
     */
    boolean reload = false;
    /**
     * Playback offset in milliseconds, read back from saved state and used only when replaying.
     */
    int position ;


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("reload", reload);
        // VideoView reports the position in milliseconds; the key "positon" must match the one
        // read back in onCreate.
        savedInstanceState.putInt("positon", videoViewPlayer.getCurrentPosition());
        savedInstanceState.putString("fileFullPath",fileFullPath);
        savedInstanceState.putString("fileName", filename);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // On a first launch the bundle is null and every field keeps its default, so reload is
        // false and a fetch follows.
        if(savedInstanceState != null) {
            reload = savedInstanceState.getBoolean("reload");
            position = savedInstanceState.getInt("positon");
            fileFullPath = savedInstanceState.getString("fileFullPath");
            filename = savedInstanceState.getString("fileName");
            // A null path means no download had finished before the save, so VixTFile stays null
            // and the share button does nothing.
            if (fileFullPath != null) VixTFile = new File(fileFullPath);
        }

        // Lifts the StrictMode thread limits for the main thread, so disk and network calls made
        // there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Rotation 0 picks the portrait layout with the control buttons; any other rotation, such
        // as 90 or 270, loads the landscape layout, and the button setup below is skipped.
        int rotation   = getWindowManager().getDefaultDisplay().getRotation();

        if(rotation == Surface.ROTATION_0){
            setContentView(R.layout.activity_player);
        }else {
            setContentView(R.layout.activity_player_land);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tags = extras.getString("tags");
        }

        videoViewPlayer = (VideoView) findViewById(R.id.videoViewPlayer);
        // Swiping either way asks for a new video unless one is already loading; a plain touch
        // resumes playback.
        videoViewPlayer.setOnTouchListener(new OnSwipeTouchListener(this){
            @Override
            public void onSwipeRight() {
                if(!isRefresh){
                    reload = false;
                    startPlayer();
                }
            }
            public void onSwipeLeft() {
                if(!isRefresh){
                    reload = false;
                    startPlayer();
                }
            }
            public void touch(){
                videoViewPlayer.start();
            }
        });


        // Runs for both a fresh start and a recreation; with reload restored as true it replays
        // the saved file instead of fetching.
        startPlayer();

        if(rotation == Surface.ROTATION_0) {

            imageViewBackToTextInput = (ImageView) findViewById(R.id.imageViewBackToTextInput);
            imageViewRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
            imageViewPublicPrivate = (ImageView) findViewById(R.id.imageViewPublicPrivate);
            imageViewShare = (ImageView) findViewById(R.id.imageViewShare);
            imageViewIbtnInfo2 = (ImageView) findViewById(R.id.imageViewIbtnInfo2);

            imageViewIbtnInfo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewIbtnInfo2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                    String url = "http://vixt.example/faq.html";
                    // Hands the help page to whichever app handles ACTION_VIEW for it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            imageViewShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewShare.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                    // Nothing is shared before a mashup has downloaded, nor while a new one does.
                    if (isRefresh || VixTFile == null) return;

                    Uri videoUri;
                    // API 24 and up share a FileProvider content URI, as a file: URI would throw
                    // there. Lower APIs share a raw file: URI of the temp file.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        videoUri = FileProvider.getUriForFile(Player.this, "co.telvavia.vixt.provider", VixTFile);
                    }else{
                        videoUri  = Uri.parse("file:"+fileFullPath);
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                    sendIntent.putExtra(Intent.EXTRA_MIME_TYPES, "video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Video mashup");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    sendIntent.setType("video/mp4");
                    startActivity(Intent.createChooser(sendIntent, "Share mashup"));

                    // After the chooser opens, the share is reported to the server with the user
                    // id, token and device serial. Empty stored values are replaced by fixed
                    // fallback values. Both callbacks are empty, so the reply and any error are
                    // ignored.
                    KeyDataPair pdata = new KeyDataPair();
                    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                    String UUID = Build.SERIAL;

                    String userID  = settings.getString("userID", "");
                    pdata.add("userID", "".equals(userID) ? "20772" : userID);
                    String token  = settings.getString("token", "");
                    pdata.add("token", "".equals(token) ? "unlogeduser" : token);
                    pdata.add("UUID",UUID);

                    HTTPRequest bgHttpRequest  =new HTTPRequest() {
                        @Override
                        public void httpOnResponse(KeyDataPair returnkeydata) {
                        }
                        @Override
                        public void httpOnErrorResponse(VolleyError  error) {
                        }
                    };
                    bgHttpRequest.sendPostRequest(pdata,"ranked.php",activity);
                }
            });

            imageViewShare.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Nothing is saved while a new mashup downloads.
                    if (isRefresh) return true;
                    // The temp file is copied into the public Downloads folder under the same
                    // name. If nothing has been downloaded yet, filename is null, and the path
                    // ends in "null". The open then fails with FileNotFoundException, which is
                    // caught below and told. Both files are closed on failure too.
                    try (InputStream in = new FileInputStream(Varibles.vixtTmpPath + File.separator + filename);
                         OutputStream out = new FileOutputStream(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename)) {

                        // Copies in 1 KB chunks until read reports the end of the file; for
                        // example, a 2500-byte file takes reads of 1024, 1024 and 452 bytes.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        in.close();


                        // write the output file
                        out.close();

                        File saved = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename);

                        // The broadcast asks the media scanner to index the copy, so it shows up
                        // in gallery apps.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mediaScanIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // The scanner takes the saved copy's file: URI.
                        Uri videoUri = Uri.fromFile(saved);

                        mediaScanIntent.setData(videoUri);
                        sendBroadcast(mediaScanIntent);

                        Toast.makeText(Player.this,"VixT mashup saved in your gallery!",Toast.LENGTH_SHORT).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(Player.this,"VixT mashup could not be saved!",Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes the long press, so the share click does not also
                    // fire.
                    return true;
                }
            });


            // The icon follows the stored themeId: the default "0", also used when the key is
            // missing, shows the profile icon, and any other value shows the global one.
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            String themeId = settings.getString("themeId","0");
            if(themeId.equals("0")) {
                imageViewPublicPrivate.setImageResource(R.drawable.profile);
            }else {
                imageViewPublicPrivate.setImageResource(R.drawable.global);
            }

            imageViewBackToTextInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewBackToTextInput.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                    // Ends this screen and returns to the activity below it in the task.
                    finish();
                }
            });

            imageViewRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isRefresh){
                        imageViewRefresh.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));
                        reload = false;
                        startPlayer();
                    }
                }
            });

            imageViewRefresh.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so normal click handling
                    // may still follow it.
                    return false;
                }
            });

            imageViewPublicPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isRefresh){
                        imageViewPublicPrivate.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim));

                        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        String themeId = settings.getString("themeId","0");

                        // Toggles between "0" and the empty string: "" becomes "0" with the
                        // profile icon, and "0" or any other value becomes "" with the global
                        // icon. sendPostTags leaves out themeId when it is "", so the fetch
                        // started below reflects the new choice.
                        if(themeId.equals("")) {
                            editor.putString("themeId", "0");
                            imageViewPublicPrivate.setImageResource(R.drawable.profile);//profile
                        }else {
                            editor.putString("themeId", "");
                            imageViewPublicPrivate.setImageResource(R.drawable.global);
                        }
                        // commit writes synchronously, so startPlayer below already reads the new
                        // value.
                        editor.commit();
                        reload = false;
                        startPlayer();
                    }
                }
            });
        }


        // Requests sensor landscape for tilt readings from 71 to 289 degrees and sensor portrait
        // otherwise; for example, 90 gives landscape, while 0 and 350 give portrait. The listener
        // runs only between onResume and onPause.
        orientationListener = new OrientationEventListener(getApplicationContext(),
                SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if(orientation !=ORIENTATION_UNKNOWN)
                {
                    if(orientation >70 && orientation <290)
                    {
                        //Landscape
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    else
                    {
                        //Portrait
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            }
        };
    }

    /**
     * Shows the spinner, then calls sendPostTags directly below API 23 or when write storage is
     * already granted; otherwise it requests the permission, and onRequestPermissionsResult calls
     * back in here.
     */
    private void startPlayer(){
        progressBar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                sendPostTags();
            }
            else {
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);}
        }else{
            sendPostTags();
        }
    }

    /**
     * Fetches a new video when reload is false, or replays the kept file when it is true; in the
     * fetch path the spinner is hidden when the video starts or the fetch fails.
     */
    private  void sendPostTags(){
        if(!reload){
            // This locks swipe, refresh, theme toggling, share and save while a fetch runs. It is
            // cleared once the new video starts, or by stopRefresh when the fetch fails.
            isRefresh = true;
            final Runnable stopRefresh = new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    isRefresh = false;
                }
            };
            // Request fields are themeId (only when not empty), the tags, and the user id and
            // token, with fixed fallback values when the stored ones are empty.
            KeyDataPair pdata = new KeyDataPair();
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            if( !settings.getString("themeId","0").equals("")){
                pdata.add("themeId", settings.getString("themeId","0"));
            }
            pdata.add("tags", tags);

            String userID  = settings.getString("userID", "");
            pdata.add("userID", "".equals(userID) ? "20772" : userID);
            String token  = settings.getString("token", "");
            pdata.add("token", "".equals(token) ? "unlogeduser" : token);

            HTTPRequest bgHttpRequest  =new HTTPRequest() {

                @Override
                public void httpOnResponse(final KeyDataPair returnkeydata) {
                    // Download the returned video into the temp folder, replacing older files
                    Thread thread = new Thread()
                    {
                        @Override
                        public void run() {
                            // Runs off the main thread so the blocking URL stream is not read
                            // there; every view change is posted back to the main looper.
                            try {
                                String status = returnkeydata.get("Status");
                                // Any status other than "OK" only stops the refresh. A missing
                                // Status throws and lands in the catch below.
                                if(status.equals("OK")) {

                                    String videoURL = returnkeydata.get("url");
                                    // The URL from the reply is opened once with connect and then
                                    // read through a second stream from openStream, buffered at
                                    // 8192 bytes.
                                    URL url = new URL(videoURL);
                                    url.openConnection().connect();
                                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                                    Calendar c = Calendar.getInstance();
                                    // Names the file from the current local time as 12 digits, two
                                    // each for year, month, day, hour, minute and second, so two
                                    // fetches in the same second get the same name.
                                    SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
                                    String formattedDate = df.format(c.getTime());

                                    File dir = new File(Varibles.vixtTmpPath);

                                    // filename, VixTFile and fileFullPath change here, before the
                                    // download ends, so share and save rely on isRefresh to keep
                                    // away from a partly written file.
                                    filename = "VixT" + formattedDate + ".mp4";

                                    VixTFile = new File(dir, filename);
                                    fileFullPath = VixTFile.toString();

                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }

                                    // Deletes the entries of the temp folder, including the
                                    // previous video, so that it holds the new download.
                                    if (dir.isDirectory()) {
                                        String[] children = dir.list();
                                        for (int i = 0; i < children.length; i++) {
                                            new File(dir, children[i]).delete();
                                        }
                                    }

                                    if (!VixTFile.exists()) {
                                        VixTFile.createNewFile();
                                    }

                                    // The finally closes both streams whether or not copying
                                    // fails, and any exception still goes on to the outer catch.
                                    FileOutputStream output = new FileOutputStream(VixTFile);
                                    try {
                                        byte data[] = new byte[1024];
                                        int count;
                                        while ((count = input.read(data)) != -1) {
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                    } finally {
                                        output.close();
                                        input.close();
                                    }

                                    // View updates must run on the main thread, so starting
                                    // playback is posted to its looper.
                                    final Handler handler = new Handler( Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Marks the file as playable, so a recreation or a
                                            // later reload-true call replays it instead of
                                            // fetching.
                                            reload = true;
                                            progressBar.setVisibility(View.GONE);
                                            // Plays through the same FileProvider authority that
                                            // the share button uses.
                                            Uri path = FileProvider.getUriForFile(Player.this, "co.telvavia.vixt.provider", VixTFile);
                                            videoViewPlayer.setVideoURI(path);
                                            videoViewPlayer.setVisibility(View.VISIBLE);
                                            videoViewPlayer.start();
                                            isRefresh = false;
                                        }
                                    });
                                } else {
                                    // For example, a reply whose Status is anything but "OK" hides
                                    // the spinner and unlocks the controls without any message.
                                    runOnUiThread(stopRefresh);
                                }
                            }catch (final Exception e){
                                final Handler handler = new Handler( Looper.getMainLooper());
                                // Any failure in the download stops the refresh and shows the
                                // connection message on the main thread.
                                handler.post(new Runnable() {@Override public void run() {stopRefresh.run(); Varibles.cryinForInternet(activity);}});
                            }
                        }
                    };
                    thread.start();
                }
                @Override
                public void httpOnErrorResponse(VolleyError error) {
                    // Unlike the download thread's failures, this runs stopRefresh directly,
                    // without posting it to the main looper.
                    stopRefresh.run();
                    Varibles.cryinForInternet(activity);
                }
            };
            bgHttpRequest.sendPostRequest(pdata,"index.php",activity);
        }else{
            // Replays the kept temp file by path and seeks to the saved position before starting;
            // for example, a saved 12500 ms resumes 12.5 seconds in.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    videoViewPlayer.setVideoPath(fileFullPath);
                    videoViewPlayer.seekTo(position);
                    videoViewPlayer.setVisibility(View.VISIBLE);
                    videoViewPlayer.start();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensor updates run only while the screen is in the foreground; onPause stops them.
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED; a read-only mount gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the write storage request code is handled; any other code does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting resumes the flow that startPlayer paused when it asked.
                    startPlayer();
                } else {
                    // On denial the dialog's OK button calls startPlayer, which requests the
                    // permission again, so each OK leads to a new request.
                    new AlertDialog.Builder(Player.activity)
                            .setTitle("Error!")
                            .setMessage("Please allow VixT to access photos, media, and files on yor device!")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startPlayer();
                                }
                            }).show();
                }
                return;
            }
        }
    }
}
