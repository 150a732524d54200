/*
 * Writes the frames held by a FrameSaver into a movie file at path/name on a background thread.
 * onPreExecute reports the target path to the listener. doInBackground builds a SequenceEncoder
 * from frame 0's size, the frame count and the saver's delay. It then decodes, rotates and
 * converts each frame to an RGB Picture, encodes it and publishes its index. onPostExecute reports
 * the path when the result is 0, or an empty string otherwise; onCancelled reports the empty
 * string.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class MovieEncoder extends AsyncTask<Void, Integer, Integer> implements IEncoder {

    private static final String TAG = "ENCODER";

    private FrameSaver frameSaver;
    private String path;
    private String name;
    private Context context;
    private OnEncoding onEncoding;

    @Override
    public void setOnEncoding(OnEncoding onEncoding) {

        this.onEncoding = onEncoding;

    }

    public MovieEncoder(Context context, String path, String name, FrameSaver frameSaver) {

        this.path = path;
        this.name = name;
        this.frameSaver = frameSaver;
        this.context = context;

    }

    @Override
    protected void onPreExecute() {

        if (onEncoding != null)
            onEncoding.onStart(path + "/" + name);

    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            SequenceEncoder enc = new SequenceEncoder(new File(path + "/" + name),
                    frameSaver.getFrame(0).width,
                    frameSaver.getFrame(0).height,
                    frameSaver.getSize(), frameSaver.getDelay());
            for (int i = 0; i < frameSaver.getSize(); i++) {
                // Cancellation is checked once per frame. After cancel, AsyncTask runs onCancelled
                // instead of onPostExecute, so the listener still gets onFinish.
                if (isCancelled())
                    return -1;

                Bitmap bitmap = frameSaver.getFrameBitmap(i);
                Frame frame = frameSaver.getFrame(i);
                if (frame != null) {
                    Matrix mat = new Matrix();
                    mat.postRotate(90);
                    // The frame is decoded at half size, so this takes all of it and rotates it
                    // 90 degrees; e.g. 640x480 gives a 240x320 result.
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, frame.width / 2, frame.height / 2, mat, false);
                    bitmap.recycle();
                    bitmap = rotated;
                }
                Log.d("MOVIE", "before encodeNativeFrame");
                enc.encodeNativeFrame(fromBitmap(bitmap));
                Log.d("MOVIE", "after encodeNativeFrame");
                bitmap.recycle();
                // Publishes the zero-based index; onProgressUpdate forwards it to the listener on
                // the UI thread.
                publishProgress(i);
            }
            // Closes the movie once every frame is written. An IOException from any step ends the
            // task with -1.
            enc.finish();
        } catch (IOException e) {
            Log.e(TAG, "IO", e);
            return -1;
        }
        return 0;

    }

    @Override
    protected void onPostExecute(Integer result) {

        if (onEncoding != null)
            onEncoding.onFinish(result == 0 ? path + "/" + name : "");

    }

    @Override
    protected void onCancelled() {

        if (onEncoding != null)
            onEncoding.onFinish("");
        super.onCancelled();

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        if (onEncoding != null) {
            onEncoding.onAddFrame(progress[0]);
        }

    }

    /**
     * Sizes the Picture from the bitmap, which is already rotated and halved.
     */
    public static Picture fromBitmap(Bitmap src) {

        Picture dst = Picture.create(src.getWidth(), src.getHeight(), ColorSpace.RGB);
        fromBitmap(src, dst);
        return dst;

    }

    /**
     * Packs each ARGB pixel into three consecutive ints of plane 0, dropping alpha. For example,
     * 0xFF102030 becomes 0x10, 0x20, 0x30. dstOff advances by 3 per pixel, so the plane must hold
     * at least width*height*3 values.
     */
    public static void fromBitmap(Bitmap src, Picture dst) {


        Log.d("MOVIE", "before fromBitmap");


        int[] dstData = dst.getPlaneData(0);

        int[] packed = new int[src.getWidth() * src.getHeight()];

        src.getPixels(packed, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++) {
            for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3) {
                int rgb = packed[srcOff];
                dstData[dstOff] = (rgb >> 16) & 0xff;
                dstData[dstOff + 1] = (rgb >> 8) & 0xff;
                dstData[dstOff + 2] = rgb & 0xff;
            }
        }

        Log.d("MOVIE", "after fromBitmap");
    }


    @Override
    public void cancelEncoding(boolean mayInterruptIfRunning) {

        this.cancel(mayInterruptIfRunning);

    }

    @Override
    public void startEncoding() {
        this.execute();
    }

}
