/*
 * Guides the user through photographing the front and then the back of a check with the rear
 * camera. Each shot is cropped to the centered frame drawn on screen, and a bottom strip is also
 * cut from the front, giving three crops that are uploaded to the server. Each shot arrives in
 * onPictureTaken, where isFront picks the path. The front path saves the files and reopens the
 * camera for the back. The back path saves, releases the camera and uploads. The steps share
 * files, bitmaps and flags through fields, so the original must be written before the crops decode
 * it. The server's reply leads to confirmation, to a retake from the front, or, after three
 * attempts, to manual entry.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.CameraHelperV2;
import il.co.altenia.ernmobileapp.Helpers.CameraPreview;
import il.co.altenia.ernmobileapp.Model.CheckPic;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraV2NarrowActivity extends Activity implements View.OnClickListener, Camera.PictureCallback {
    /**
     * True while the front is expected. It is set false after a good front, and set back to true
     * whenever the server asks for a retake.
     */
    private boolean isFront = true;
    /**
     * Counts server replies and network failures across retakes. It is never reset, so the third
     * one in this screen's life leads to manual entry.
     */
    private int numberOfTrying = 0;
    /**
     * Filled only in uploadImages, in the order front, strip, back, which is also the index order
     * handed to CheckPic.
     */
    private Bitmap[] croppedPics = new Bitmap[3];
    private boolean isMimunPlus = true;

    private DisplayMetrics metrics;
    private FrameLayout cameraPreview;
    private CameraPreview preview;
    private ImageView yellowRect, smallYellowRect;
    private Button buttonTakePic;
    private File pictureFileFront, pictureFileMicr, pictureFileBack;
    private File pictureFileOriginalFront, pictureFileOriginalBack;
    private TextView tvInstructions;
    private byte[] picture;
    private CameraHelperV2 cameraHelper;
    private Camera camera;
    /**
     * Set just before each resizeBitmap call to choose between the strip size and the crop size.
     */
    private boolean isMagnetic;
    /**
     * Static so getOutputMediaFile can use it. It holds the app's files directory once onCreate
     * has run.
     */
    private static File mediaStorageBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_v2_narrow);
        mediaStorageBase = getFilesDir();
        // A missing extra counts as true. The value is sent in the request and passed on to the
        // next screen.
        isMimunPlus = getIntent().getBooleanExtra("IsMimunPlus", true);
        init();
    }

    private void init() {
        metrics = getResources().getDisplayMetrics();
        cameraPreview = (FrameLayout) findViewById(R.id.cameraPreview);
        yellowRect = (ImageView) findViewById(R.id.yellowRect);
        smallYellowRect = (ImageView) findViewById(R.id.smallYellowRect);
        tvInstructions = (TextView) findViewById(R.id.tvInstructions);

        buttonTakePic = (Button) findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen opens a fresh camera and preview.
        setAndOpenCamera();
    }

    @Override
    protected void onPause() {
        // Other apps may use the camera while this screen is hidden; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    private void setAndOpenCamera() {
        // Drops the old preview view and camera before building new ones, so reopening after every
        // shot neither stacks previews nor holds two cameras.
        cameraPreview.removeAllViews();
        releaseCamera();

        cameraHelper = new CameraHelperV2();
        if (cameraHelper.isDeviceGotCamera(this)) {
            // Without a rear camera the camera field stays null, and onClick ignores taps.
            if (cameraHelper.getRearCameraId() != -1) {
                camera = cameraHelper.openCamera();

                // The preview is stopped while orientation and parameters change, then started
                // again.
                camera.stopPreview();
                camera.setDisplayOrientation(cameraHelper.getCameraDisplayOrientation(this, true));
                camera.setParameters(cameraHelper.getOptimalParameters());

                camera.startPreview();
                preview = new CameraPreview(this, camera);
                cameraPreview.addView(preview);
                changeTheSizeOfThePreview();
                // The frame is sized only on the front pass. The views keep those layout params
                // for the back.
                if(isFront) {
                    changeTheSizeOfTheYellowRect();
                }
            } else {
                Toast.makeText(this, "לא מצאנו מצלמה אחורית", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "לא מצאנו מצלמה במכשיר", Toast.LENGTH_SHORT).show();
        }
    }

    private void changeTheSizeOfTheYellowRect() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yellowRect.getLayoutParams();
        // For a 1920-pixel-high screen the frame is 1344 high and (int)(1344/2.2) = 610 wide. The
        // strip frame is just as high and one sixth as wide, 101.
        params.height = (int)(metrics.heightPixels * 0.7);
        params.width = (int)(params.height / 2.2);
        yellowRect.setLayoutParams(params);

        RelativeLayout.LayoutParams smallParams = (RelativeLayout.LayoutParams) smallYellowRect.getLayoutParams();
        smallParams.height = params.height;
        smallParams.width = (int)(params.width / 6.0);
        smallYellowRect.setLayoutParams(smallParams);
    }

    private void changeTheSizeOfThePreview() {
        // Stretches the preview container to the screen width and sets its height from the
        // helper's preview ratio: a width of 1080 and a ratio of 1.5 give a height of 1620.
        if(cameraHelper.isSafeToTakeParams()) {
            double parametersRatio = cameraHelper.getPreviewParamsRatio();

            //set Layout
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();
            params.width = metrics.widthPixels;//set Width (according to screen)
            params.height = (int)(metrics.widthPixels * parametersRatio);
            cameraPreview.setLayoutParams(params);
        } else {
            Toast.makeText(this, "סליחה, נתקלנו בבעיה", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        // The field is cleared after release, so repeated calls from setAndOpenCamera,
        // generateBackImage, onPause and onDestroy release the camera only once.
        if (null != camera){
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a rear camera there is nothing to take a picture with.
        if(v.getId() == R.id.buttonTakePic && camera != null) {
            // Disabled so a second tap cannot call takePicture while one is pending. resetView
            // enables it again.
            buttonTakePic.setEnabled(false);
            // takePicture stops the preview, which is why each path afterwards reopens the camera
            // through resetView or leaves the screen.
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // Kept in a field because savePic writes these bytes out unchanged.
            picture = data;
            if(isFront) {
                generateFrontImage();
            } else {
                generateBackImage();
            }
        } catch (OutOfMemoryError | Exception e) {
            BMHelper.showAlert(this, "מכשירך לא תומך בפעולה הזו");
            // The camera is opened again and the same side can be taken again.
            resetView();
        }
    }

    private void generateBackImage() throws IOException {
        // Keeps the button off during the upload. resetView turns it on if a retake is needed.
        buttonTakePic.setEnabled(false);
        savePic();
        saveCroppedPic();
        // The camera is freed before the upload. resetView opens it again on a retake, and the
        // other outcomes leave the screen.
        releaseCamera();
        uploadImages();
    }

    private void uploadImages() {
        BMHelper.showSpinner(this);
        // Read back from disk: the front and strip files come from the first pass, the back file
        // from this one.
        croppedPics[0] = BitmapFactory.decodeFile(pictureFileFront.getAbsolutePath());
        croppedPics[1] = BitmapFactory.decodeFile(pictureFileMicr.getAbsolutePath());
        croppedPics[2] = BitmapFactory.decodeFile(pictureFileBack.getAbsolutePath());
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            requestJson.put("UserCode", User.getInstance().getUserCode());
            requestJson.put("Imei", User.getInstance().getImei());
            requestJson.put("MobileType", User.getInstance().getMobileType());
            requestJson.put("MobileVersion", User.getInstance().getMobileVersion());
            requestJson.put("DeviceToken", User.getInstance().getDeviceToken());
            requestJson.put("IsMimunPlus", isMimunPlus);

            // Each image is sent as Base64 of a PNG. Index 0 is the front, 2 the rear and 1 the
            // strip.
            requestJson.put("FrontImage", BMHelper.encodeToBase64(croppedPics[0], Bitmap.CompressFormat.PNG, 100));
            requestJson.put("RearImage", BMHelper.encodeToBase64(croppedPics[2], Bitmap.CompressFormat.PNG, 100));
            requestJson.put("MicrImage", BMHelper.encodeToBase64(croppedPics[1], Bitmap.CompressFormat.PNG, 100));
            NetworkManager.getInstance().post("ImagesUpload.ashx", requestJson, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String jsonStr) {
                    BMHelper.hideSpinner(CameraV2NarrowActivity.this);
                    try {
                        // Counted before parsing, so a reply that cannot be parsed also uses up an
                        // attempt.
                        numberOfTrying++;
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        int responseCode = jsonObject.getInt("ResponseCode");
                        switch (responseCode) {
                            // 0: retake the pictures, or enter the check manually after three tries
                            case 0:
                                if (numberOfTrying >= 3) {
                                    sendToInsertCheckManuallyActivity();
                                } else {
                                    BMHelper.showAlert(CameraV2NarrowActivity.this, "סריקה לא תקינה, נסה שנית");
                                    isFront = true;
                                    resetView();
                                }
                                break;

                            // Any code other than 0 counts as accepted. It opens the confirmation
                            // screen, which is told to return to the camera, and this screen
                            // finishes.
                            default:
                                Intent intent = new Intent(CameraV2NarrowActivity.this, ConfirmationFromCameraFrontCheckActivity.class);
                                intent.putExtra("Confirmation", 300);
                                intent.putExtra("IsMimunPlus", isMimunPlus);
                                intent.putExtra("ReturnTo", "camera");
                                intent.putExtra("AuthorizationNumber", "");
                                startActivity(intent);
                                CameraV2NarrowActivity.this.finish();
                                break;
                        }
                    } catch (Exception e) {
                        // A reply without a readable ResponseCode is handled like code 0.
                        if (numberOfTrying >= 3) {
                            sendToInsertCheckManuallyActivity();
                        } else {
                            isFront = true;
                            resetView();
                            BMHelper.showAlert(CameraV2NarrowActivity.this, "סריקה לא תקינה, נסה שנית");
                        }
                    }
                }

                @Override
                public void OnFailure(String error) {
                    BMHelper.hideSpinner(CameraV2NarrowActivity.this);

                    // A network failure uses up an attempt, the same as a rejected scan.
                    numberOfTrying++;
                    if (numberOfTrying >= 3) {
                        sendToInsertCheckManuallyActivity();
                    } else {
                        isFront = true;
                        resetView();
                        BMHelper.showAlert(CameraV2NarrowActivity.this, "סריקה לא תקינה, נסה שנית");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void generateFrontImage() throws IOException {
        // The original must be written first, because both crops decode it from disk.
        savePic();
        saveCroppedPic();
        // The strip is cut from the original again, not from the saved crop.
        saveMagneticStrip();
        buttonTakePic.setEnabled(true);
        // Switching isFront before resetView makes the reopened camera and the instructions ask
        // for the back, and hides the strip frame.
        isFront = false;
        BMHelper.hideSpinner(this);
        resetView();
    }

    private void resetView() {
        // Callers must set isFront first, since the reopened camera, the frame and the text all
        // follow it.
        setAndOpenCamera();
        buttonTakePic.setEnabled(true);
        if(isFront) {
            smallYellowRect.setVisibility(View.VISIBLE);
            tvInstructions.setText("צילום חזית השיק\nאנא וודא כי השיק בגבולות המסומנים");
        } else {
            smallYellowRect.setVisibility(View.GONE);
            tvInstructions.setText("צילום צד אחורי\nאנא וודא כי השיק בגבולות המסומנים");
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    /**
     * A failed decode, crop or write reaches onPictureTaken's catch, so the front is taken again.
     */
    private void saveMagneticStrip() throws IOException {
        Bitmap rawBitmap = null;
        Bitmap croppedBitmap;
        rawBitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());

        // The same centered crop as saveCroppedPic. For a 4000x3000 image: width 2800, height
        // (int)(2800/2.2) = 1272, x = (4000-2800)/2 = 600, y = (3000-1272)/2 = 864.
        int width = (int) (rawBitmap.getWidth() * 0.7);
        int height = (int) (width / 2.2);
        int x = rawBitmap.getWidth() - width;
        x = x / 2;
        int y = rawBitmap.getHeight() - height;
        y = y / 2;
        croppedBitmap = Bitmap.createBitmap(rawBitmap, x, y, width, height);

        // Bottom sixth of the crop, the same one-sixth share as the strip frame on screen. A
        // height of 1272 gives top 1060 and height 212, ending exactly at 1272.
        int stripTop = (int) ((croppedBitmap.getHeight() * 5) / 6.0);
        height = (int) (croppedBitmap.getHeight() / 6.0);
        width = croppedBitmap.getWidth();
        Bitmap micrBitmap = Bitmap.createBitmap(croppedBitmap, 0, stripTop, width, height);
        // The raw decode is recycled once the strip has been cut from its crop.
        rawBitmap.recycle();

        isMagnetic = true;
        // Scaled to a fixed 1056x120, whatever the camera's resolution.
        Bitmap microPicture = resizeBitmap(micrBitmap, isMagnetic);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        microPicture.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] micrBytes = baos.toByteArray();
        microPicture.recycle();
        // If the folder cannot be created, the method returns without writing, leaving
        // pictureFileMicr null.
        pictureFileMicr = getOutputMediaFile("Micr");
        if (pictureFileMicr == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(pictureFileMicr)) {
            fos.write(micrBytes);
        }

    }

    private void saveCroppedPic() throws IOException {
        Bitmap rawBitmap;
        // The pass decides which original is decoded and which name the saved crop gets.
        if(isFront) {
            rawBitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        } else {
            rawBitmap = BitmapFactory.decodeFile(pictureFileOriginalBack.getAbsolutePath());
        }
        Bitmap croppedBitmap;

        // The crop's width-to-height ratio of 2.2 is the on-screen frame's height-to-width ratio.
        int width = (int) (rawBitmap.getWidth() * 0.7);
        int height = (int) (width / 2.2);
        int x = rawBitmap.getWidth() - width;
        x = x / 2;
        int y = rawBitmap.getHeight() - height;
        y = y / 2;
        croppedBitmap = Bitmap.createBitmap(rawBitmap, x, y, width, height);

        rawBitmap.recycle();
        isMagnetic = false;
        // Scaled to a fixed 800x362, whatever the camera's resolution.
        Bitmap resizedPicture = resizeBitmap(croppedBitmap, isMagnetic);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizedPicture.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // On the back pass frontBytes holds the back crop.
        byte[] frontBytes = baos.toByteArray();
        resizedPicture.recycle();

        if(isFront) {
            pictureFileFront = getOutputMediaFile("Front");
            if (pictureFileFront == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch.
            try (FileOutputStream fos = new FileOutputStream(pictureFileFront)) {
                fos.write(frontBytes);
            }
        } else {
            pictureFileBack = getOutputMediaFile("Back");
            if (pictureFileBack == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch.
            try (FileOutputStream fos = new FileOutputStream(pictureFileBack)) {
                fos.write(frontBytes);
            }
        }
    }

    /**
     * Passing false for the filter skips bilinear filtering when scaling.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, boolean isMagnetic) {
        if(isMagnetic) {
            return Bitmap.createScaledBitmap(bitmap, 1056, 120, false);
        } else {
            return Bitmap.createScaledBitmap(bitmap, 800, 362, false);
        }
    }

    private void savePic() throws IOException {
        // Writes the camera bytes unchanged under an Original name for the current side. If no
        // file can be made, it returns without writing.
        if(isFront) {
            pictureFileOriginalFront = getOutputMediaFile("OriginalFront");
            if (pictureFileOriginalFront == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch, before the crops decode the file.
            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalFront)) {
                fos.write(picture);
            }
        } else {
            pictureFileOriginalBack = getOutputMediaFile("OriginalBack");
            if (pictureFileOriginalBack == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch, before the crops decode the file.
            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalBack)) {
                fos.write(picture);
            }
        }
    }

    /**
     * Builds a path in a MyCameraApp folder under the files directory. The file name is the given
     * label, an underscore, a timestamp to the second and .png. Returns null only when the folder
     * is missing and cannot be created.
     */
    private static File getOutputMediaFile(String namePic){
        File mediaStorageDir = new File(mediaStorageBase, "MyCameraApp");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return new File(mediaStorageDir.getPath() + File.separator +
                namePic + "_"+ timeStamp + ".png");
    }

    private void sendToInsertCheckManuallyActivity() {
        // Hands the three crops to CheckPic at indices 0 to 2 for the manual entry screen. It then
        // sends the same extras as the confirmation path and finishes.
        for(int i = 0; i < 3; i++) {
            CheckPic.getInstance().addPicToList(i, croppedPics[i]);
        }
        Intent intent = new Intent(this, InsertCheckManuallyActivity.class);
        intent.putExtra("Confirmation", 300);
        intent.putExtra("IsMimunPlus", isMimunPlus);
        intent.putExtra("ReturnTo", "camera");
        intent.putExtra("AuthorizationNumber", "");
        startActivity(intent);
        finish();
    }
}
