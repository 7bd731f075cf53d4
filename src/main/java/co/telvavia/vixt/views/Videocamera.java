/*
 * Camera screen that holds the camera from onResume to onPause and shows its preview once the
 * SurfaceView's surface exists. A tap on the record button starts a recording only while recorder
 * is null, so recorder also serves as the flag for a recording in progress. startRecording unlocks
 * the camera, sets up MediaRecorder on it and the preview surface, and posts stopRecording to the
 * main looper after RECORD_MS. stopRecording releases the recorder, locks the camera again and
 * opens Trimmer with the clip's path in the file extra.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.Varibles;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Camera screen. The record button records a clip of RECORD_MS with the camera and the
 * microphone into the temp folder as VixT<timestamp>rec.mp4, then opens Trimmer on it. This screen
 * stays beneath Trimmer, which finishes it on save.
 */
public class Videocamera extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Static handle, so Trimmer can close this screen once the clip is saved.
     */
    public static Activity activity;

    /**
     * In milliseconds, so each clip lasts 3 seconds.
     */
    static final int RECORD_MS = 3000;
    SurfaceView surfaceViewCamera;
    ImageView imageViewRecord;
    Camera camera;
    MediaRecorder recorder;
    /**
     * Set in startRecording and read in stopRecording for the Trimmer intent.
     */
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocamera);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set on every create, so it holds the latest instance.
        activity = this;

        surfaceViewCamera = (SurfaceView) findViewById(R.id.surfaceViewCamera);
        surfaceViewCamera.getHolder().addCallback(this);
        imageViewRecord = (ImageView) findViewById(R.id.imageViewRecord);
        imageViewRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap during recording is ignored.
                if (recorder == null) {
                    startRecording();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no argument opens the first back-facing camera; it is opened on each
        // resume because onPause releases it.
        camera = Camera.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing mid-recording releases the recorder without stop; setting it to null makes the
        // pending stopRecording return at once.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        camera.stopPreview();
        camera.release();
    }

    private void startRecording() {
        // The stamp has one-second resolution, so two clips started in the same second get the
        // same name.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        File dir = new File(Varibles.vixtTmpPath);
        if (!dir.exists()) dir.mkdirs();
        filePath = new File(dir, "VixT" + df.format(Calendar.getInstance().getTime()) + "rec.mp4").toString();

        // The camera must be unlocked before MediaRecorder can use it; the setters below follow
        // MediaRecorder's order: sources, then output format, then encoders and output file.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(filePath);
        recorder.setPreviewDisplay(surfaceViewCamera.getHolder().getSurface());
        try {
            // On failure the recorder is dropped and the camera locked again, so the next tap can
            // try again with the preview still running.
            recorder.prepare();
        } catch (IOException e) {
            Log.e("Videocamera", e.toString());
            recorder.release();
            recorder = null;
            camera.lock();
            return;
        }
        recorder.start();
        imageViewRecord.setImageAlpha(128);
        // Runs on the main thread after RECORD_MS, unless a pause has already cleared recorder.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        }, RECORD_MS);
    }

    private void stopRecording() {
        // Guards against the delayed call after onPause has released the recorder.
        if (recorder == null) return;
        recorder.stop();
        recorder.release();
        recorder = null;
        // Locks the camera back to this activity after MediaRecorder is done with it.
        camera.lock();
        imageViewRecord.setImageAlpha(255);

        Intent intent = new Intent(this, Trimmer.class);
        intent.putExtra("file", filePath);
        // Started for a result, so this screen stays beneath Trimmer until Trimmer finishes it
        // through activity.
        startActivityForResult(intent, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts only once the surface exists; a failure is only logged and leaves no
        // preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("Videocamera", e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
