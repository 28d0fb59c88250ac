package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A preview that opens the rear camera itself when its surface appears and releases it when the
 * surface goes or destroyed() is called.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public CameraSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyed();
    }

    /**
     * Only the JPEG callback is given; the camera is opened here if the surface has not done it.
     */
    public void takePicture(Camera.PictureCallback pictureCallback) {
        openCamera();
        if (camera != null) {
            camera.takePicture(null, null, pictureCallback);
        }
    }

    public void destroyed() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
