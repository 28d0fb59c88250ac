/*
 * Captures a photo of an A4 page: a camera preview fills the frame layout with an A4-proportioned
 * border drawn over its centre, and a tap on the button takes a picture. onCreate must call init
 * before putA4Rect, because the border's size comes from the display metrics and the aspect
 * correction that init computes. The picture callback first writes the raw camera bytes to an
 * OriginalA4 file. It then decodes that file, cuts out the central area matching the border,
 * scales it to 1188 by 840 pixels and writes it as a CroppedA4 PNG. On success it opens
 * SendOrCaptureAgainActivity with the cropped file's path and closes; on an error it shows an
 * alert, restarts the preview and enables the button again.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import il.co.altenia.ernmobileapp.CameraSurface;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraA4Activity extends Activity implements View.OnClickListener, Camera.PictureCallback{
    private CameraSurface cameraSurface;
    private Button buttonTakePic;
    private FrameLayout frameLayoutPreview;
    private int screenWidth, screenHeight;
    /**
     * Factor of 16:9 over the screen's width-to-height ratio, applied to the border's height; it
     * is 1.0 on a 1920 by 1080 screen.
     */
    private double ratioAdjustment;
    /**
     * Border size in pixels; saveCroppedPic reads a4Width again to scale the crop to the border's
     * share of the screen width.
     */
    private int a4Width, a4Height;
    private ImageView imageViewA4Border;
    private DisplayMetrics displayMetrics;
    /**
     * Raw bytes from the camera callback, kept so savePic can write them.
     */
    private byte[] pictureData;
    private File pictureFileOriginalA4, pictureFileCroppedA4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_a4);

        init();
        cameraSurface = new CameraSurface(this);
        // The surface is added before the border, so the FrameLayout draws the border on top of
        // the preview.
        frameLayoutPreview.addView(cameraSurface);
        putA4Rect();
    }

    private void putA4Rect() {
        // The border takes 75% of the screen width and a height of width divided by √2 times the
        // aspect factor. If that height passes 90% of the screen height, the height is capped
        // there and the width is derived back from it. On 1920 by 1080 (factor 1.0): width 1440
        // gives height 1018, which is over 972, so the height becomes 972 and the width 972 × √2 =
        // 1374.
        int heightPart = (int) (displayMetrics.heightPixels * 0.9);
        a4Width = (int) (displayMetrics.widthPixels * 0.75);
        a4Height = (int) ((a4Width / Math.sqrt(2)) * ratioAdjustment);

        if(a4Height > heightPart) {
            a4Height = heightPart;
            a4Width = (int) ((a4Height * Math.sqrt(2)) / ratioAdjustment);
        }

        imageViewA4Border = new ImageView(this);
        imageViewA4Border.setImageDrawable(getResources().getDrawable(R.drawable.a4_border));

        WindowManager.LayoutParams param = new WindowManager.LayoutParams(a4Width, a4Height,
                (int) ((screenWidth - a4Width) / 2.0),
                (int) ((screenHeight - a4Height) / 2.0),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, 0);

        imageViewA4Border.setLayoutParams(param);
        // Centres the border: on the example screen it sits at x = (1920 − 1374) / 2 = 273.
        imageViewA4Border.setX((float) ((screenWidth - a4Width) / 2.0));
        imageViewA4Border.setY((float) ((screenHeight - a4Height) / 2.0));
        frameLayoutPreview.addView(imageViewA4Border);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }

    private void init() {
        frameLayoutPreview = (FrameLayout)findViewById(R.id.frameLayoutPreview);
        buttonTakePic = (Button)findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        double regularRatio = 16.0 / 9.0;
        // Multiplying by 1.0 makes the division floating point; integer division would give 0 on a
        // portrait screen.
        double actualRatio = (screenWidth * 1.0) / screenHeight;

        ratioAdjustment = regularRatio / actualRatio;
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {

            case R.id.buttonTakePic:
                // Disabled so a second tap cannot start another capture while one is running; a
                // failed shot enables it again.
                buttonTakePic.setEnabled(false);
                cameraSurface.takePicture(this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Only non-null picture data is saved.
        if (data != null) {
            try {
                pictureData = data;
                // The order matters because saveCroppedPic decodes the file that savePic has just
                // written.
                savePic();
                saveCroppedPic();
            } catch(OutOfMemoryError e){
                BMHelper.showAlert(CameraA4Activity.this, "no memory");
                // The preview goes back under the border, restarting the camera the shot stopped.
                frameLayoutPreview.removeView(cameraSurface);
                // Index 0 puts the surface back beneath the border view.
                frameLayoutPreview.addView(cameraSurface, 0);
                buttonTakePic.setEnabled(true);
            } catch (Exception e){
                BMHelper.showAlert(CameraA4Activity.this, e.getMessage());
                frameLayoutPreview.removeView(cameraSurface);
                frameLayoutPreview.addView(cameraSurface, 0);
                buttonTakePic.setEnabled(true);
            }
        }
    }

    /**
     * Decodes the saved original and crops a centred area whose width is the original width times
     * the border's share of the screen width, with the height equal to the width divided by √2.
     * For example, with a 4000 by 3000 picture and the 1374-of-1920 border, the crop is 2862 by
     * 2023, starting at 569, 488.
     */
    private void saveCroppedPic() throws IOException {
        Bitmap originalBitmap = BitmapFactory.decodeFile(pictureFileOriginalA4.getAbsolutePath());

        int originalWidth = originalBitmap.getScaledWidth(displayMetrics);
        int originalHeight = originalBitmap.getScaledHeight(displayMetrics);

        int croppedWidth = (int) (originalWidth * (a4Width / (displayMetrics.widthPixels * 1.0)));
        int croppedHeight = (int) (croppedWidth / Math.sqrt(2));

        Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, (int) ((originalWidth - croppedWidth) / 2.0), (int) ((originalHeight - croppedHeight) / 2.0),
                croppedWidth, croppedHeight);

        // The original is recycled as soon as the crop exists, so both full-size bitmaps are not
        // held while scaling.
        originalBitmap.recycle();

        // 1188 by 840 keeps the √2 A4 proportion (1188 / 840 ≈ 1.414).
        croppedBitmap = resizeBitmap(croppedBitmap);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] byteArray = bos.toByteArray();

        croppedBitmap.recycle();

        pictureFileCroppedA4 = getOutputMediaFile("CroppedA4");

        if (pictureFileCroppedA4 == null) {
            // With no storage directory, nothing is written and the next screen is not opened.
            return;
        }

        // A failed write reaches onPictureTaken's catch.
        try (FileOutputStream fos = new FileOutputStream(pictureFileCroppedA4)) {
            fos.write(byteArray);
        }
        // Reached only after the cropped file has been written in full.
        showTheImageToTheUser();
    }

    private void showTheImageToTheUser() {
        Intent intent = new Intent(this, SendOrCaptureAgainActivity.class);
        intent.putExtra("imagePath", pictureFileCroppedA4.getAbsolutePath());
        startActivity(intent);
        // finish removes the camera screen, so going back from the next screen does not return to
        // it.
        finish();
    }

    private Bitmap resizeBitmap(Bitmap photo) {

        return Bitmap.createScaledBitmap(photo, 1188, 840, false);
    }

    private void savePic() throws IOException {
        pictureFileOriginalA4 = getOutputMediaFile("OriginalA4");
        if (pictureFileOriginalA4 == null) {
            return;
        }

        // A failed write reaches onPictureTaken's catch, before the crop decodes the file.
        try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalA4)) {
            fos.write(pictureData);
        }
    }

    /**
     * Returns a file in the public Pictures directory's MyCameraApp folder, creating the folder if
     * needed, or null if it cannot be created. The name is the given type, an underscore and a
     * timestamp to the second, so the original and the cropped file of one shot differ only by
     * their prefixes.
     */
    private File getOutputMediaFile(String fileType) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + fileType + "_"+ timeStamp + ".png");
    }
}
