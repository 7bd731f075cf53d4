/*
 * Screen for cutting a span out of a video passed in the "file" extra and saving it under a name
 * the user types. On start it plays the original, hands a SoundFile of it to the waveform view,
 * and has a first TrimVideoUtils build a preview copy at previewPath; that builder's onFinish
 * enables play and save and switches the player to the preview. Two draggable markers, with the
 * centre strip between them, pick the span, and markerCentreMs turns a marker's pixel position
 * into ms from the screen width and the duration caught at the first onPrepared. Play seeks to the
 * start marker, the seek-complete listener starts playback, and a thread pauses it at the end
 * marker. Save builds a second TrimVideoUtils that cuts that span from the preview into the
 * private folder, then saveVideoToDB writes a thumbnail, empties the temporary folder and adds a
 * database row before the screen closes.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.supportingFiles.SoundFile;
import co.telvavia.vixt.supportingFiles.TrimVideoUtils;
import co.telvavia.vixt.supportingFiles.Varibles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Trimmer extends AppCompatActivity implements WaveformView.WaveformListener {

    private ImageView imageViewPlayTrimer;
    private ImageView imageViewTrimerClose;
    public Activity activity;
    private ImageView imageViewSaveVideo;
    private ImageView mStartMarker;
    private ImageView mEndMarker;
    private ImageView imageViewCenter;
    String filepathTrim;
    TrimVideoUtils trimVideoUtils;
    private EditText editTextVideiTag;



    /**
     * Raw screen x of the start marker's centre from its last accepted drag; it stays 0 until the
     * first drag, and the end marker may not come within one marker width of it.
     */
    private int startx = 0;
    /**
     * Raw screen x of the end marker's centre: width/1.2 after the first focus change, then set by
     * drags; the start marker may not come within one marker width of it.
     */
    private int endx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        activity = this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageViewTrimerClose = (ImageView) findViewById(R.id.imageViewTrimerClose);
        imageViewSaveVideo = (ImageView) findViewById(R.id.imageViewSaveVideo);
        mStartMarker = (ImageView) findViewById(R.id.ImageViewstartmarker);
        mEndMarker = (ImageView) findViewById(R.id.ImageViewendmarker);
        imageViewCenter = (ImageView) findViewById(R.id.ImageViewCenter);
        imageViewPlayTrimer = (ImageView) findViewById(R.id.imageViewPlayTrimer);
        // Half alpha marks play as unavailable until the preview exists; the preview builder's
        // onFinish restores 255.
        imageViewPlayTrimer.setImageAlpha(128);
        // Lifts StrictMode's thread checks, so file work run on the UI thread, such as
        // SoundFile.create below, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // request to hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The source path comes from the "file" extra, as VideoAdapter sets it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePath = extras.getString("file");
        }

        // Drops the last four characters and appends "prev.mp4": "/dir/clip.mp4" gives
        // "/dir/clipprev.mp4".
        previewPath = filePath.substring(0, filePath.length() - 4) + "prev.mp4";

        // Builds the preview: loadOnFinish asks this instance to write previewPath from filePath,
        // and onFinish unlocks the screen.
        trimVideoUtils = new TrimVideoUtils(activity) {
            @Override
            public void onFinish() {
                imageViewPlayTrimer.setImageAlpha(255);
                // prevEnabled gates both the play and save listeners; clearing the field lets the
                // save thread install its own trimmer.
                prevEnabled = true;
                trimVideoUtils = null;
                // From here the player shows the preview, so marker times now index the same file
                // that the save cuts.
                videoViewPlayer.setVideoPath(previewPath);

            }

            @Override
            public void loadOnFinish() {
                trimVideoUtils.createPrev(filePath, previewPath);
            }
        };


        // Placeholder output in the temporary folder; the save thread replaces it before its
        // trimmer is built.
        filepathTrim = Varibles.vixtTmpPath + File.separator + "Trim" + ".mp4";

        // Always returns true and reports nothing.
        SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {

                return true;
            }
        };
        // On either exception the trace is printed and mSoundFile stays null when it is handed to
        // the waveform below.
        try {
            mSoundFile = SoundFile.create(filePath, listener);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SoundFile.InvalidInputException e) {
            e.printStackTrace();
        }

        //keyboard

        editTextVideiTag = (EditText) findViewById(R.id.editTextVideiTag);
        // The name field takes focus and the keyboard is forced open, since save refuses an empty
        // name.
        editTextVideiTag.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Typeface customFont = Typeface.createFromAsset(this.getAssets(), Varibles.font);

        editTextVideiTag.setTypeface(customFont);

        mWaveformView = (WaveformView) findViewById(R.id.waveform);

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Full display width in pixels; markerCentreMs maps this width onto the whole duration.
        width = size.x;

        mWaveformView.setSoundFile(mSoundFile, width);
        mWaveformView.setZoomLevel(0);
        //click events
        imageViewTrimerClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event, from the first ACTION_DOWN on, closes the screen.
                Animation animationOn = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.button_anim);
                imageViewTrimerClose.startAnimation(animationOn);
                finish();
                return false;
            }

        });

        imageViewSaveVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Until the preview is built, save ignores touches.
                if (prevEnabled) {

                    // An empty name only shows the warning; nothing is saved.
                    if (editTextVideiTag.getText().toString().equals("")) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Warning!")
                                .setMessage("Please enter the Video name!")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        // isSave is set before the thread starts and never cleared, so later
                        // touches on save do nothing more.
                        if(!isSave) {
                            isSave=true;
                            Animation animationOn = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.button_anim);
                            imageViewSaveVideo.startAnimation(animationOn);
                            // The progress bar stays up until the save's onFinish closes the
                            // screen.
                            progressBar.setVisibility(View.VISIBLE);

                            // The span between the marker centres, as the preview plays it.
                            final int startMs = markerCentreMs(mStartMarker);
                            final int endMs = markerCentreMs(mEndMarker);

                            // Closes the camera screen's activity if one is referenced, before the
                            // save runs.
                            if (Videocamera.activity != null) Videocamera.activity.finish();


                            // The thread only builds the trimmer. Trimming starts in loadOnFinish
                            // and cuts the preview file (previewPath), not the original, writing to
                            // a name made from a 12-digit timestamp plus "trim.mp4".
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
                                    String formattedDate = df.format(c.getTime());

                                    File dir = new File(Varibles.vixtPrivatePath);
                                    filepathTrim = Varibles.vixtPrivatePath + File.separator + formattedDate + "trim" + ".mp4";
                                    // The private folder is made before the trimmer is built, so
                                    // it exists before any of that trimmer's callbacks run.
                                    if (!dir.exists()) dir.mkdirs();

                                    trimVideoUtils = new TrimVideoUtils(activity) {
                                        @Override
                                        public void onFinish() {
                                            try {
                                                // Save errors are logged and told; the activity
                                                // finishes either way.
                                                saveVideoToDB(filepathTrim);
                                            } catch (Exception e) {
                                                Log.e("Save", e.toString());
                                                e.printStackTrace();
                                                Toast.makeText(activity, "The video could not be saved!", Toast.LENGTH_SHORT).show();
                                            }
                                            // Runs after the save attempt, whether it succeeded or
                                            // not.
                                            Trimmer.this.finish();
                                        }

                                        @Override
                                        public void loadOnFinish() {
                                            // startMs and endMs were captured at the save touch,
                                            // so drags made after it do not change the cut.
                                            trimVideoUtils.startTrim(previewPath, filepathTrim, startMs, endMs);
                                        }
                                    };
                                }
                            };


                            thread.start();

                        }
                    }
                }
                return false;
            }

        });

        mStartMarker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The marker's and the centre strip's own LayoutParams are changed in place and
                // set back to move them.
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                final FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) imageViewCenter.getLayoutParams();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //---when the image is touched---
                        v.setLayoutParams(params);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        //---when the image is moved---
                        if (event.getRawX() < endx - v.getWidth()) {
                            startx = (int) event.getRawX();
                            params.leftMargin = startx - (v.getWidth() / 2);
                            params2.leftMargin = startx + (v.getWidth() / 2);
                            v.setLayoutParams(params);
                            imageViewCenter.setLayoutParams(params2);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        //---when the image is released---
                        if (event.getRawX() < endx - v.getWidth()) {
                            startx = (int) event.getRawX();
                            params.leftMargin = startx - (v.getWidth() / 2);
                            params2.leftMargin = startx + (v.getWidth() / 2);
                            v.setLayoutParams(params);
                            imageViewCenter.setLayoutParams(params2);
                        }
                        break;
                }

                // Returning true keeps MOVE and UP events coming to this listener.
                return true;
            }
        });

        mEndMarker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                final FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) imageViewCenter.getLayoutParams();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //---when the image is touched---
                        v.setLayoutParams(params);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        //---when the image is moved---
                        if (event.getRawX() > startx + v.getWidth()) {
                            endx = (int) event.getRawX();
                            params.leftMargin = endx - (v.getWidth() / 2);
                            // Ends the strip at the marker's left edge: with width 1080, endx 900
                            // and a 96 px marker, rightMargin is 180 + 48 = 228.
                            params2.rightMargin = (width - endx) + (v.getWidth() / 2);
                            v.setLayoutParams(params);
                            imageViewCenter.setLayoutParams(params2);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        //---when the image is released---
                        if (event.getRawX() > startx + v.getWidth()) {
                            endx = (int) event.getRawX();
                            params.leftMargin = endx - (v.getWidth() / 2);
                            params2.rightMargin = (width - endx) + (v.getWidth() / 2);
                            v.setLayoutParams(params);
                            imageViewCenter.setLayoutParams(params2);
                        }
                        break;
                }
                return true;
            }
        });

        imageViewPlayTrimer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Play does nothing until the preview is ready.
                if (prevEnabled) {
                    // Playback uses the marker centres, as the save does.
                    final int startMs = markerCentreMs(mStartMarker);
                    final int endMs = markerCentreMs(mEndMarker);

                    // The seek-complete listener set in onPrepared starts playback once this seek
                    // lands.
                    videoViewPlayer.seekTo(startMs);
                    // Polls the position without sleeping until it reaches endMs, then pauses
                    // playback at the end marker.
                    final Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // wait until playback reaches the end marker
                            do {
                            } while (videoViewPlayer.getCurrentPosition() < endMs);

                            videoViewPlayer.pause();
                        }
                    };
                    thread.start();
                }

                return false;
            }
        });

        videoViewPlayer = (VideoView) findViewById(R.id.videoViewPlayerTrimmer);
        // The original plays first; the preview builder's onFinish later points the player at
        // previewPath.
        videoViewPlayer.setVideoPath(filePath);
        videoViewPlayer.setVisibility(View.VISIBLE);
        videoViewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only the first preparation, of the original, sets duration; preparing the
                // preview later leaves it unchanged.
                if (Trimmer.this.duration == 0)
                    Trimmer.this.duration = videoViewPlayer.getDuration();
                // Every completed seek, including the one play makes, starts playback again.
                mp
                        .setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp2) {
                                videoViewPlayer.start();
                            }
                        }
                        );

            }
        });


        videoViewPlayer.start();


    }

    /**
     * Converts a marker's centre (leftMargin + half the start marker's width) from pixels to ms, as
     * duration/width × pixels. With duration 60000, width 1080, leftMargin 180 and a 96 px marker:
     * 180+48 = 228 px, about 12666 ms. The end at 804+48 = 852 px gives about 47333 ms.
     */
    private int markerCentreMs(ImageView marker) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
        // Gives 0 while duration is still 0, before the player's first onPrepared.
        return (int) ((duration / (float) width) * (params.leftMargin + mStartMarker.getWidth() / 2));
    }

    /**
     * Makes a thumbnail beside the trimmed clip, empties the temporary folder, then stores a row;
     * any failure propagates to the caller, which reports it.
     */
    private void saveVideoToDB(String filepathtrim) throws Exception {
        // The retriever is released in finally, even when reading the frame throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap thumb;
        try {
            retriever.setDataSource(filepathtrim);
            thumb = retriever.getFrameAtTime();
        } finally {
            retriever.release();
        }
        // Swaps the last three characters for "jpg": "abctrim.mp4" gives "abctrim.jpg", so the
        // row's thumbnail path shares its base name with the clip.
        String thumbPath = filepathtrim.substring(0, filepathtrim.length() - 3) + "jpg";

        FileOutputStream out = new FileOutputStream(thumbPath);
        try {
            // Scales to a fixed 160x90 whatever the frame's aspect, then writes JPEG at quality
            // 90; the stream closes in finally.
            Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, 160, 90, false);

            scaledThumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
        // Deletes each entry listed directly in the temporary folder, where VideoAdapter copies
        // incoming clips; File.delete does not remove a directory that still holds files.
        File folderTmp = new File(Varibles.vixtTmpPath);
        if (folderTmp.isDirectory()) {
            String[] children = folderTmp.list();
            for (int i = 0; i < children.length; i++) {
                new File(folderTmp, children[i]).delete();
            }
        }
        DatabasePrivate db = new DatabasePrivate(this);
        // A -1 result from the insert becomes an IOException, which the save's onFinish catches
        // and reports.
        if (db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0L, 0L, editTextVideiTag.getText().toString(), thumbPath, 0)) == -1)
            throw new IOException("The clip could not be stored: " + thumbPath);
    }

    VideoView videoViewPlayer;
    private int width;
    String filePath = "";

    WaveformView mWaveformView;
    SoundFile mSoundFile;


    /**
     * Places the markers once, while the end marker's leftMargin is still 0. With width 1080 and a
     * 96 px marker: endx 900, end leftMargin 804, start leftMargin 180, strip leftMargin 276 and
     * rightMargin 276.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        final FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mEndMarker.getLayoutParams();
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStartMarker.getLayoutParams();
        final FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) imageViewCenter.getLayoutParams();

        int size = mEndMarker.getMeasuredWidth();
        if (params2.leftMargin == 0) {
            endx = (int) (width / 1.2f);
            int start = (int) (width / 6.0f);
            params2.leftMargin = endx - size;
            params.leftMargin = start;
            params3.rightMargin = (width - endx) + size;
            params3.leftMargin = start + size;
            mEndMarker.setLayoutParams(params2);
            mStartMarker.setLayoutParams(params);
            imageViewCenter.setLayoutParams(params3);
        }
    }

    /**
     * The waveform callbacks are accepted and ignored; the waveform here is display only.
     */
    @Override
    public void waveformDraw() {

    }

    @Override
    public void waveformZoomIn() {

    }

    @Override
    public void waveformZoomOut() {

    }

    @Override
    public void waveformFling(float velocityX) {

    }

    @Override
    public void waveformTouchStart(float x) {

    }

    @Override
    public void waveformTouchMove(float x) {

    }

    @Override
    public void waveformTouchEnd() {

    }

    /**
     * Length in ms from the first onPrepared; 0 until then.
     */
    private int duration = 0;
    private boolean isSave = false;
    String previewPath = "";
    ProgressBar progressBar;
    /**
     * Set only by the preview builder's onFinish; play and save wait on it.
     */
    boolean prevEnabled = false;
}
