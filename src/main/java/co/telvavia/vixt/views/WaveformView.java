/*
 * Draws a sound file's frame gains as one vertical line per pixel column, centred on the view's
 * middle height. setSoundFile and setZoomLevel store their value and call invalidate, so onDraw
 * always uses the latest file, width and zoom level. onDraw maps each column x to a frame index by
 * scaling x against the frame count and the zoomed span.
 */
package co.telvavia.vixt.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.telvavia.vixt.supportingFiles.SoundFile;

/**
 * Draws a SoundFile's frame gains as vertical lines across the given width. At zoom level 0 the
 * whole file fits that width; each level up doubles the drawn length. A null SoundFile draws
 * nothing.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();
    }

    private final Paint paint = new Paint();
    private SoundFile soundFile;
    /**
     * The width passed in by the caller, not the view's measured width; onDraw draws exactly this
     * many columns.
     */
    private int width;
    private int zoomLevel;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#79bd8f"));
    }

    public void setSoundFile(SoundFile soundFile, int width) {
        this.soundFile = soundFile;
        this.width = width;
        invalidate();
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null || soundFile.getNumFrames() == 0) {
            return;
        }
        int[] gains = soundFile.getFrameGains();
        // span = width * 2^zoomLevel; width 500 gives span 500 at level 0 and 1000 at level 1.
        long span = (long) width << zoomLevel;
        int middle = getHeight() / 2;
        for (int x = 0; x < width; x++) {
            // With 1000 frames and width 500, column 250 reads frame 500 at level 0 and frame 250
            // at level 1. The long product avoids int overflow, and gain 255 draws a line over the
            // full height.
            int half = gains[(int) (x * (long) soundFile.getNumFrames() / span)] * middle / 255;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
        }
    }
}
