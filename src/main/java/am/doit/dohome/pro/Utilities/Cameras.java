/*
 * Helpers for the android.hardware.Camera API: pick a preview size that matches the target aspect
 * ratio, scale that size to cover the screen without distortion, and turn the preview to match the
 * display rotation.
 */
package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera utilities.
 */
public final class Cameras {

    private static final double ASPECT_TOLERANCE = 0.15;
    private Cameras() {
    }

    /**
     * Portrait swaps width and height without a temporary. Among sizes whose ratio is within 0.15
     * of the target, the largest area wins, and minDiff holds that area. If none match, the
     * largest overall wins, and an empty list gives null. A 1080x1920 portrait target becomes
     * 1920x1080, ratio 1.78, so 1280x720 qualifies and 640x480, ratio 1.33, does not.
     */
    public static Camera.Size getBestPreviewSize(List<Camera.Size> measureTable, final int targetWidth,final int targetHeight, final boolean isPortrait) {
        int width = targetWidth, height = targetHeight;
        if (isPortrait) {
            width = width + height;
            height = width - height;
            width = width - height;
        }
        double previewWidth;
        double previewHeight;
        double previewRatio = (double) width / (double) height;
        Camera.Size optimalSize = null;
        double minDiff = 0;
        double maxSize = 0;
        for (Camera.Size size : measureTable) {
            previewWidth = size.width;
            previewHeight = size.height;
            double currentSize = size.width * size.height;
            // Find size
            if (Math.abs(previewWidth / previewHeight - previewRatio) < ASPECT_TOLERANCE && currentSize > minDiff) {
                optimalSize = size;
                minDiff = currentSize;
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            for (Camera.Size size : measureTable) {
                double currentSize = size.width * size.height;
                if (currentSize > maxSize) {
                    optimalSize = size;
                    maxSize = currentSize;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Matches the screen in one dimension and lets the other reach or pass it, keeping the preview
     * ratio. A 1280x720 preview in portrait has ratio 0.5625; on a 1080x2160 screen 0.5 is not
     * greater, so the height stays 2160 and the width becomes 1215.
     */
    public static int[] getProportionalDimension(final Camera.Size previewSize,final int screenWidth,final int screenHeight, final boolean isPortrait) {
        int[] dimensions = new int[2];
        double previewRatio;
        if (isPortrait) {
            previewRatio = (double) previewSize.height / (double) previewSize.width;
        } else {
            previewRatio = (double) previewSize.width / (double) previewSize.height;
        }
        if ((double) screenWidth / screenHeight > previewRatio) {
            dimensions[0] = screenWidth;
            dimensions[1] = (int) (dimensions[0] / previewRatio);
        } else {
            dimensions[1] = screenHeight;
            dimensions[0] = (int) (dimensions[1] * previewRatio);
        }
        return dimensions;
    }

    public static void setCameraDisplayOrientation(Context context, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int degrees = 0;
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        // The front camera is mirrored, so its angle is added and then reversed. For the back
        // camera, orientation 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

}
