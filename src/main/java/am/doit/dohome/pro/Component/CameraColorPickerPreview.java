package am.doit.dohome.pro.Component;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview and reports the colour of the frame's centre pixel (where the
 * screen's pointer ring sits) to the listener, at most every 200 ms. The camera is opened,
 * stopped and released by the caller.
 */
public class CameraColorPickerPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final long REPORT_INTERVAL = 200;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private OnColorSelectedListener mListener;
    private long lastReportTime = 0;

    public CameraColorPickerPreview(Activity activity, Camera camera, int width, int height) {
        super(activity);
        mCamera = camera;
        // Read once here; every pixel offset in onPreviewFrame is computed from this size.
        mPreviewSize = camera.getParameters().getPreviewSize();
        getHolder().addCallback(this);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            // Preview starts once the surface exists. Stopping and releasing stay with the caller,
            // since surfaceDestroyed does nothing.
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Frames come in the default NV21 layout: a full Y plane, then interleaved V,U at half
     * resolution.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mListener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one report every 200 ms; frames in between are dropped before any pixel work.
        if (now - lastReportTime < REPORT_INTERVAL) {
            return;
        }
        lastReportTime = now;

        Camera.Size size = mPreviewSize;
        int x = size.width / 2;
        int y = size.height / 2;
        int yValue = data[y * size.width + x] & 0xFF;
        // The chroma plane starts after width*height luma bytes. Each of its rows holds width
        // bytes and covers two pixel rows, and x & ~1 rounds down to the even column of the V,U
        // pair. For a 640x480 frame, the centre (320,240) reads V at 307200 + 120*640 + 320 =
        // 384320.
        int uvIndex = size.width * size.height + (y / 2) * size.width + (x & ~1);
        // NV21 stores V before U, and both are centred on 128.
        int v = (data[uvIndex] & 0xFF) - 128;
        int u = (data[uvIndex + 1] & 0xFF) - 128;

        // Full-range BT.601 YUV to RGB. The results can fall outside 0..255, hence the clamp.
        int r = clamp(yValue + 1.402f * v);
        int g = clamp(yValue - 0.344f * u - 0.714f * v);
        int b = clamp(yValue + 1.772f * u);

        // Both callbacks get the same colour, first packed as opaque ARGB, then as separate
        // channels.
        mListener.onColorSelected(Color.rgb(r, g, b));
        mListener.onRGBSelected(r, g, b);
    }

    private int clamp(float value) {
        // Truncates toward zero before clamping, so 255.9 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);

        void onRGBSelected(int r, int g, int b);
    }
}
