package il.co.altenia.ernmobileapp.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.List;

/**
 * Opens the rear camera and picks its preview and picture sizes for the display's shape.
 */
public class CameraHelperV2 {

    /**
     * Sizes whose aspect ratio is within this of the closest one count as equally close.
     */
    private static final double ASPECT_TOLERANCE = 0.05;

    private DisplayMetrics metrics;
    private Camera camera;
    private Camera.Size previewSize;

    public CameraHelperV2() {
        this(Resources.getSystem().getDisplayMetrics());
    }

    public CameraHelperV2(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public boolean isDeviceGotCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * -1 when the device has no rear camera.
     */
    public int getRearCameraId() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public Camera openCamera() {
        camera = Camera.open(getRearCameraId());
        return camera;
    }

    /**
     * Degrees to pass to Camera.setDisplayOrientation for the activity's current rotation, for the
     * rear camera (every caller passes isBackCamera true); 0 when it is absent.
     */
    public int getCameraDisplayOrientation(Activity activity, boolean isBackCamera) {
        int cameraId = getRearCameraId();
        if (cameraId == -1) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The opened camera's parameters with the sizes whose aspect ratio is closest to the display's
     * (long side over short side): the largest preview size, and the picture size whose long side
     * is closest to the display's, since CameraV3Activity maps the screen's pixels one to one onto
     * the picture (the other screens crop by shares of the picture). Call after openCamera.
     */
    public Camera.Parameters getOptimalParameters() {
        Camera.Parameters parameters = camera.getParameters();
        int displayLongSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        double displayRatio = (double) displayLongSide / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));

        previewSize = getOptimalSize(parameters.getSupportedPreviewSizes(), displayRatio, Integer.MAX_VALUE);
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        Camera.Size pictureSize = getOptimalSize(parameters.getSupportedPictureSizes(), displayRatio, displayLongSide);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        return parameters;
    }

    /**
     * True once getOptimalParameters has chosen a preview size.
     */
    public boolean isSafeToTakeParams() {
        return previewSize != null;
    }

    /**
     * The chosen preview size's long side over its short side, e.g. 640x480 gives 1.333.
     */
    public double getPreviewParamsRatio() {
        return (double) Math.max(previewSize.width, previewSize.height) / Math.min(previewSize.width, previewSize.height);
    }

    private int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Of the sizes within ASPECT_TOLERANCE of the closest ratio, the one whose long side is closest
     * to longSide (Integer.MAX_VALUE: the largest).
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> sizes, double targetRatio, int longSide) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double closestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            closestDiff = Math.min(closestDiff, ratioDiff(size, targetRatio));
        }

        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            if (ratioDiff(size, targetRatio) <= closestDiff + ASPECT_TOLERANCE && (optimalSize == null
                    || Math.abs(longSide - Math.max(size.width, size.height)) < Math.abs(longSide - Math.max(optimalSize.width, optimalSize.height)))) {
                optimalSize = size;
            }
        }

        return optimalSize;
    }

    private static double ratioDiff(Camera.Size size, double targetRatio) {
        double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
        return Math.abs(ratio - targetRatio);
    }
}
