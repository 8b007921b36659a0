/*
 * Runs as a chain of callbacks. onCreate asks for consent. onActivityResult turns the answer into
 * a MediaProjection and a virtual display that writes into an ImageReader. onImageAvailable copies
 * the first frame to a bitmap, tears the capture down and writes the file. mMediaProjection and
 * mVirtualDisplay are shared by these steps and by stopCapture, which clears both.
 */
package vn.tb.th.doubletappro.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.Utils;

/**
 * Asks for screen capture, mirrors the screen into an ImageReader and saves the first frame as a
 * PNG in the shared Pictures/Screenshots folder. A refusal finishes without saving.
 */
public class ScreenCaptureActivity extends Activity implements ImageReader.OnImageAvailableListener {
    /**
     * Tells the consent result apart from any other result in onActivityResult.
     */
    private static final int REQUEST_CAPTURE = 1;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    // The platform asks for this callback before a capture; when the projection is stopped from outside, the capture ends.
    private final MediaProjection.Callback mStopCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stopCapture();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // On a refusal or missing data the projection stays null, and the next check finishes.
        if (resultCode == RESULT_OK && data != null) {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        }
        if (mMediaProjection == null) {
            finish();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Frames match the screen's pixel size; a queue of 2 images lets the reader hold a new
        // frame while one is still open.
        ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // A null handler delivers the callback on this thread's looper, the main one.
        reader.setOnImageAvailableListener(this, null);
        mMediaProjection.registerCallback(mStopCallback, null);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-capture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        // A row of the frame may be longer than the screen is wide; the padding is cut off after.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        // Pixels per row with padding: a row stride of 4352 bytes at 4 bytes a pixel gives 1088,
        // while the frame may be only 1080 wide.
        int rowWidth = plane.getRowStride() / plane.getPixelStride();
        // copyPixelsFromBuffer needs a bitmap as large as the buffer's rows, so the bitmap is made
        // at the padded width.
        Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // The image goes back to the reader once its pixels are copied; its buffer is not touched
        // after this.
        image.close();
        // Detached before more frames arrive, so only the first frame is saved.
        reader.setOnImageAvailableListener(null, null);
        // The capture stops before the slower file write.
        stopCapture();
        try {
            // Crops the padded columns: with rowWidth 1088 and width 1080, the right 8 columns are
            // dropped.
            File file = saveScreenshot(Bitmap.createBitmap(bitmap, 0, 0, width, height));
            Utils.showToastLong(this, getString(R.string.saved_to, file.getAbsolutePath()));
        } catch (IOException e) {
            Utils.log(e.toString());
        }
        finish();
    }

    private File saveScreenshot(Bitmap bitmap) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // The result is ignored; if the folder can't be made, opening the stream throws
        // IOException.
        folder.mkdirs();
        // Names change once a second, so two captures in the same second share a name and the
        // later one overwrites the file.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so a failing compress doesn't leave the stream open.
            out.close();
        }
        return file;
    }

    /**
     * Releases the display first, then the projection; the null checks make a repeated call do
     * nothing.
     */
    private void stopCapture() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            // Unregistered before stop, so stopping the projection here doesn't run mStopCallback,
            // which would call this method again and finish.
            mMediaProjection.unregisterCallback(mStopCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }
}
