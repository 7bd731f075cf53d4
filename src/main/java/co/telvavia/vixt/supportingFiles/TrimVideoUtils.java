/*
 * Runs FFmpeg jobs on local video files: the constructor gets the shared FFmpeg instance, starts
 * loading its binary and makes the app's storage folders, then createPrev and startTrim build
 * argument arrays and pass them to execFFmpegCommand. Progress is reported only through handler
 * callbacks, which log each stage and then call the empty hooks loadOnFinish and onFinish. Callers
 * learn that loading or a command has ended by overriding those hooks, and a command started while
 * another runs is turned away.
 */
package co.telvavia.vixt.supportingFiles;

import android.app.Activity;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

public class TrimVideoUtils
{
    FFmpeg ffmpeg;
    public TrimVideoUtils(Activity act)
    {
        loadFFMpegBinary(act);
        // The private and tmp folders lie inside vixtPath, and mkdirs also creates any missing
        // parent folders.
        if (!new File(Varibles.vixtPath).exists()) {
            File dir = new File(Varibles.vixtPath);
            dir.mkdirs();
        }
        if (!new File(Varibles.vixtPrivatePath).exists()) {
            File dir = new File(Varibles.vixtPrivatePath);
            dir.mkdirs();
        }
        // make folder for tmp
        File folderTmp = new File(Varibles.vixtTmpPath);
        if(!folderTmp.exists())
            folderTmp.mkdirs();
    }

    public void createPrev(String VideoBGPath, String prevPath)
    {
        // Re-encodes the whole video with the fastest preset and a keyframe at least every two
        // frames, which lets a player seek to almost any frame of the preview; -y overwrites an
        // existing output file.
        String[] cm = {
                "-i",
                VideoBGPath,
                "-preset",
                "ultrafast",
                "-g", "2",
                "-keyint_min", "1",
                "-vprofile", "high",
                "-y",
                prevPath
        };
        execFFmpegCommand(cm);
    }

    public void startTrim(String VideoPath, String VideoOutPath, int StartTrim, int EndTrim)
    {
        // Trim points arrive in milliseconds. Example: StartTrim 1500 and EndTrim 4250 give -ss
        // 1.5 and -t 2.75, a clip of 2.75 seconds starting at 1.5 seconds.
        double startSeconds = (double)StartTrim/1000;
        double durationSeconds = (double)EndTrim/1000 - (double)StartTrim/1000;
        // Stream copy for video and audio avoids re-encoding, so the job is fast and keeps the
        // source quality.
        String[] cm = {
                "-i",
                VideoPath,
                "-ss",
                Double.toString(startSeconds),
                "-t",
                Double.toString(durationSeconds),
                "-vcodec",
                "copy",
                "-acodec",
                "copy",
                "-y",
                VideoOutPath
        };
        execFFmpegCommand(cm);
    }

    private void execFFmpegCommand(String[] cmd)
    {
        try
        {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler()
            {
                @Override
                public void onStart() {Log.d("FFmpeg", "On start"); }
                @Override
                public void onProgress(String message) {Log.d("FFmpeg", message); }
                @Override
                public void onFailure(String message) {Log.d("FFmpeg", message); }
                @Override
                public void onSuccess(String message) {Log.d("FFmpeg", message); }
                @Override
                public void onFinish()
                {
                    Log.d("FFmpeg", "On finish");
                    // Qualified because a bare onFinish() here would call this handler's own
                    // onFinish and recurse.
                    TrimVideoUtils.this.onFinish();
                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e)
        {
            // Another command is running: this one ends at once, as a failed one does, so the
            // caller is not left waiting.
            Log.d("FFmpeg", e.toString());
            onFinish();
        }
    }

    /**
     * If the device is not supported, the exception is swallowed, so loadOnFinish is never called
     * in that case.
     */
    private void loadFFMpegBinary(Activity act)
    {
        ffmpeg = FFmpeg.getInstance(act.getApplicationContext());
        try
        {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler()
            {
                @Override
                public void onStart() {Log.d("FFmpeg", "On start"); }

                @Override
                public void onFailure() {Log.d("FFmpeg", "Load failed"); }

                @Override
                public void onSuccess() { Log.d("FFmpeg", "Load success"); }@Override
                public void onFinish()
                {
                    Log.d("FFmpeg", "On finish");
                    loadOnFinish();
                }
            });
        }
        catch (FFmpegNotSupportedException e)
        {
            // Ignored if FFmpeg is not supported by device
        }
    }

    /**
     * Empty hook for subclasses; it runs after each command ends, whether it succeeded, failed or
     * was refused because another was running.
     */
    public void onFinish()//callback
    {

    }

    public void loadOnFinish()//callback
    {

    }
}
