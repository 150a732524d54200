/*
 * Collects camera frames as copies in native byte buffers, up to a cap, and gives them back later
 * as decoded bitmaps. runSaver sets the cap, frees and clears any stored frames, records a start
 * time and reports onRun. addFrame then stores each frame and reports the count, calling stopSaver
 * once the cap is reached. getFrameBitmap treats a frame not flagged rgbFormat as NV21 and first
 * has YUVtoRGB replace it with JPEG bytes through setFrame, which frees the replaced buffer.
 * clearFrames frees every stored buffer.
 */
package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zentenia.core.AllocationMemory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FrameSaver {
    /**
     * isRunning and isStopping compare state against these constants; STATE_COMPRESSING is never
     * assigned in this class.
     */
    public static int STATE_RUNNING = 1;
    public static int STATE_COMPRESSING = 2;
    public static int STATE_NOT_RUNNING = 0;

    public interface OnStateChanged {
        void onAddFrame(int n);

        void onRun();

        void onStop(int n);
    }

    /**
     * Upper bound on stored frames; runSaver sets it from its argument.
     */
    private int maxFrames = 15;

    private List<Frame> frames;
    private int state = STATE_NOT_RUNNING;
    private OnStateChanged onStateChanged;
    /**
     * Measured in nanoseconds, so the constructor sets delay to 1000000 / 1000000 = 1.
     */
    private Long maxInterval = 1000000L;
    private Long endTime;
    private Long startTime;
    private Long interval;
    private int delay;

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    public FrameSaver() {
        frames = new ArrayList<>();
        delay = (int) (maxInterval / 1000000);
    }

    /**
     * A call on an already full list stores nothing and calls stopSaver again. With maxFrames 15,
     * the 15th call stores its frame, reports 15 and then stops.
     */
    public void addFrame(byte[] data, int width, int height) {

        if (frames.size() >= maxFrames) {
            stopSaver();
            return;
        }

        // startTime is a Long set by runSaver, so runSaver must run before the first addFrame or
        // unboxing it fails.
        endTime = System.nanoTime();
        interval = endTime - startTime;
        if (interval > maxInterval) {
            startTime = System.nanoTime();
        }

        Frame frame = new Frame();
        frame.width = width;
        frame.height = height;

        frame.bufferSize = data.length;
        frame.data = (ByteBuffer) AllocationMemory.allocNativeBufferWithoutGlobal(frame.bufferSize);
        // put leaves the buffer position at its end, which is why every reader resets it to 0
        // before calling get.
        frame.data.put(data);

        frames.add(frame);

        if (onStateChanged != null)
            onStateChanged.onAddFrame(frames.size());
        if (frames.size() >= maxFrames)
            stopSaver();
    }
    /**
     * Out-of-range positions are ignored. The old native buffer is freed before the new one is
     * allocated, so the list never holds a freed buffer once the call returns.
     */
    public void setFrame(int position, byte[] data, int width, int height, boolean rgbFormat) {


        if (position >= 0 && position < frames.size()) {
            AllocationMemory.freeNativeBufferWithoutGlobal(frames.get(position).data);
            Frame frame = new Frame();
            frame.width = width;
            frame.height = height;

            frame.bufferSize = data.length;
            frame.data = (ByteBuffer) AllocationMemory.allocNativeBufferWithoutGlobal(frame.bufferSize);
            frame.data.put(data);
            frame.rgbFormat = rgbFormat;
            frames.set(position, frame);
        }
    }

    public Bitmap getFrameBitmap(int position) {
        if (position >= 0 && position < frames.size()) {
            try {

                Frame frame = frames.get(position);
                // Frames still in NV21 are converted to JPEG in place, so frame must be fetched
                // again afterwards.
                if (!frame.rgbFormat) {
                    YUVtoRGB(position);
                    frame = frames.get(position);
                }
                // After conversion bufferSize is the compressed JPEG length, not the raw NV21
                // size.
                byte[] bitmapData = new byte[frame.bufferSize];

                frame.data.position(0);
                frame.data.get(bitmapData);
                BitmapFactory.Options optionRGB = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 640x480 frame decodes to 320x240.
                optionRGB.inSampleSize = 2;
                return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, optionRGB);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the stored bytes as NV21 at the frame's own width and height and compresses the whole
     * image to JPEG at quality 90. setFrame then stores the result with rgbFormat true, so later
     * calls decode it directly.
     */
    public void YUVtoRGB(int position) {
        if (position >= 0 && position < frames.size()) {
            Frame frame = frames.get(position);
            int dataSize = frame.bufferSize;
            byte[] data = new byte[dataSize];
            frame.data.position(0);
            frame.data.get(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            YuvImage imageYUV = new YuvImage(data, ImageFormat.NV21, frame.width, frame.height, null);
            imageYUV.compressToJpeg(new Rect(0, 0, frame.width, frame.height), 90, baos);
            setFrame(position, baos.toByteArray(), frame.width, frame.height, true);
        }
    }

    public Frame getFrame(int position) {
        if (position >= 0 && position < frames.size()) {
            return frames.get(position);
        } else
            return null;
    }

    public int getSize() {

        Log.d("loadBitmap", "FrameSaver getSize = " + frames.size());
        return frames.size();
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Each native buffer is freed before the list is cleared, because after clearing no reference
     * to the buffers is left.
     */
    public void clearFrames() {
        Log.d("loadBitmap", "clearFrames");
        for (int i = 0; i < frames.size(); i++)
            AllocationMemory.freeNativeBufferWithoutGlobal(frames.get(i).data);
        frames.clear();
    }

    /**
     * Sets the cap before clearFrames, so addFrame compares against the new limit from its first
     * call.
     */
    public void runSaver(int maxFrames) {
        this.maxFrames = maxFrames;
        clearFrames();
        state = STATE_RUNNING;
        startTime = System.nanoTime();
        if (onStateChanged != null)
            onStateChanged.onRun();
    }

    public void runSaver() {
        runSaver(15);
    }

    /**
     * Only the state changes; stored frames stay available for encoding until the next runSaver or
     * clearFrames.
     */
    public void stopSaver() {
        state = STATE_NOT_RUNNING;
        if (onStateChanged != null) {
            onStateChanged.onStop(frames.size());
        }
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    public boolean isStopping() {
        return state == STATE_NOT_RUNNING;
    }
}
