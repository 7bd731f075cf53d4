/*
 * Decodes the first audio track of a media file with MediaExtractor and MediaCodec and reduces its
 * 16-bit samples to one peak gain per frame. create checks that the path is a regular file, then
 * read runs a loop that feeds compressed samples to the decoder and drains decoded samples from
 * it, passing each finished frame's peak to addFrame. addFrame grows frameGains and counts
 * numFrames, so callers read getNumFrames and getFrameGains only after create returns. A listener
 * that answers false stops decoding early and keeps the frames already decoded.
 */
package co.telvavia.vixt.supportingFiles;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The audio of a media file, decoded with the platform's codecs into one gain (0-255) per frame
 * of SAMPLES_PER_FRAME samples: the loudest sample of the frame, over all channels.
 */
public class SoundFile {

    /**
     * Called once per queued input sample with sample time over duration, and only when the track
     * reports a duration above zero.
     */
    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    /**
     * Counted per channel; read multiplies it by the channel count because decoded channels are
     * interleaved.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * A 10 ms wait on each dequeue, so the loop keeps switching between feeding and draining.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Grown by doubling, so its length can exceed numFrames; entries from numFrames on stay zero.
     */
    private int[] frameGains = new int[0];
    private int numFrames;

    /**
     * A missing path or a directory fails here with FileNotFoundException, before any extractor is
     * opened.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException, InvalidInputException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.read(path, listener);
        return soundFile;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /**
     * Returns the held array itself, whose length can exceed the frame count, so callers index
     * only below getNumFrames.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    private void read(String path, ProgressListener listener) throws IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat format = null;
        // The loop condition stops at the first track whose MIME type starts with audio/, so only
        // that track is selected.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
            }
        }
        // The extractor is released before throwing, because read is left without reaching the
        // release at its end.
        if (format == null) {
            extractor.release();
            throw new InvalidInputException("No audio track in " + path);
        }
        // For example, a stereo track gives 1024 * 2 = 2048 interleaved samples per frame.
        int samplesPerFrame = SAMPLES_PER_FRAME * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // A missing duration becomes 0, which turns off progress reports.
        long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int frameMax = 0;
        int inFrame = 0;
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (!inputDone) {
                int input = codec.dequeueInputBuffer(TIMEOUT_US);
                if (input >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged end of stream lets the decoder flush what it still holds.
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                        // A false answer breaks out of the loop at once; the partial frame is
                        // still added and the codec and extractor are still released below.
                        if (duration > 0 && !listener.reportProgress((double) extractor.getSampleTime() / duration)) {
                            break;
                        }
                        extractor.advance();
                    }
                }
            }
            // Negative results, such as no buffer ready yet or a format change, are skipped and
            // the loop goes round again.
            int output = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (output >= 0) {
                ShortBuffer samples = codec.getOutputBuffer(output).order(ByteOrder.nativeOrder()).asShortBuffer();
                while (samples.hasRemaining()) {
                    frameMax = Math.max(frameMax, Math.abs(samples.get()));
                    // frameMax and inFrame survive across output buffers, so a frame can span two
                    // buffers.
                    if (++inFrame == samplesPerFrame) {
                        addFrame(frameMax);
                        frameMax = 0;
                        inFrame = 0;
                    }
                }
                codec.releaseOutputBuffer(output, false);
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        // A trailing partial frame still counts: 5000 mono samples give 4 full frames of 1024 plus
        // one of 904, so 5 frames.
        if (inFrame > 0) {
            addFrame(frameMax);
        }
        codec.stop();
        codec.release();
        extractor.release();
    }

    private void addFrame(int maxSample) {
        if (numFrames == frameGains.length) {
            // First growth gives 64 slots, then 128, 256 and so on.
            frameGains = Arrays.copyOf(frameGains, Math.max(64, numFrames * 2));
        }
        // Divides the peak by 128 and caps it: 32767 gives 255, 1000 gives 7, and 32768 (a sample
        // of -32768) would give 256, so it is capped to 255.
        frameGains[numFrames++] = Math.min(255, maxSample / 128);
    }
}
