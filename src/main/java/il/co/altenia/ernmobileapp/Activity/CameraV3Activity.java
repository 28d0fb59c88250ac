/*
 * Captures a check with the rear camera in two shots, front and then back, and crops each shot to
 * the on-screen yellow guide before uploading the crops. Each JPEG reaches onPictureTaken, is
 * written unchanged to a file, and is then decoded, cropped and scaled. The front shot also yields
 * a MICR strip taken from its bottom sixth. After the front, isFront flips and the camera is
 * reopened for the back; after the back, the three saved PNG files are decoded, Base64-encoded
 * into one JSON request with user and device fields, and posted. The reply opens a confirmation
 * screen, restarts from the front, or opens manual entry after three tries.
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
import android.view.ViewTreeObserver;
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

/**
 * The activity is its own click listener and JPEG picture callback, which is why takePicture is
 * passed this.
 */
public class CameraV3Activity extends Activity implements View.OnClickListener, Camera.PictureCallback {


    private Camera camera;
    private CameraPreview preview;
    private CameraHelperV2 cameraHelper;
    private DisplayMetrics metrics;
    private FrameLayout cameraPreview;
    private ImageView yellowRect, smallYellowRect;
    /**
     * Guide bounds relative to its parent, filled by the second pre-draw pass in
     * changeTheSizeOfTheYellowRect. Both crop steps map them onto the decoded picture.
     */
    private int rectLeft, rectTop, rectRight, rectBottom;
    private Button buttonTakePic;
    private int rectW, rectH;
    private TextView tvInstructions;
    /**
     * True while the front shot is expected. generateFrontImage sets it false, and every rejected
     * or failed upload sets it true again.
     */
    private boolean isFront = true;
    private byte[] picture;
    private File pictureFileFront, pictureFileBack, pictureFileMicr, pictureFileOriginalFront, pictureFileOriginalBack;
    /**
     * Counts upload replies of any kind and only ever grows, so the third reply that does not
     * reach the confirmation screen sends the user to manual entry.
     */
    private int numberOfTrying = 0;
    private boolean isMagnetic;
    /**
     * Index 0 is the front, 1 the MICR strip and 2 the back. uploadImages fills them and
     * sendToInsertCheckManuallyActivity passes them to CheckPic in this order.
     */
    private Bitmap[] croppedPics = new Bitmap[3];
    private boolean isMimunPlus = true;
    /**
     * Static so the static getOutputMediaFile can read it. Until onCreate sets it, no output file
     * can be made.
     */
    private static File mediaBaseDir;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_v3);

        mediaBaseDir = getFilesDir();

        // Defaults to true when the extra is absent, and is forwarded to the upload and to the
        // next screen.
        isMimunPlus = getIntent().getBooleanExtra("IsMimunPlus", true);

        init();
    }

    private void init() {
        metrics = getResources().getDisplayMetrics();
        cameraPreview = (FrameLayout) findViewById(R.id.cameraPreview);
        yellowRect = (ImageView) findViewById(R.id.yellowRect);
        smallYellowRect = (ImageView) findViewById(R.id.smallYellowRect);
        tvInstructions = (TextView)findViewById(R.id.tvInstructions);

        buttonTakePic = (Button)findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);
    }






    @Override
    protected void onResume() {
        super.onResume();
        setAndOpenCamera();
    }

    @Override
    protected void onPause() {
        // Other apps may use the camera while this screen is hidden; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    /**
     * onResume and every resetView rebuild the camera and preview from scratch here. Old preview
     * views are removed so previews do not stack in the frame, and any open camera is released
     * before another is opened.
     */
    private void setAndOpenCamera() {
        cameraPreview.removeAllViews();
        releaseCamera();
        cameraHelper = new CameraHelperV2(metrics);
        if (cameraHelper.isDeviceGotCamera(this)) {
            int id = cameraHelper.getRearCameraId();
            if(id != -1) {
                camera = cameraHelper.openCamera();
                camera.stopPreview();
                camera.setDisplayOrientation(cameraHelper.getCameraDisplayOrientation(CameraV3Activity.this, true));
                camera.setParameters(cameraHelper.getOptimalParameters());
                camera.startPreview();
                // The new preview is added to the frame, and the frame is then resized to the
                // preview's aspect ratio.
                preview = new CameraPreview(CameraV3Activity.this, camera);
                cameraPreview.addView(preview);
                changeTheSizeOfThePreview();
                // Only the front shot resizes and measures the guide. The back shot reuses the
                // front's bounds, so both sides are cropped from the same screen area.
                if(isFront) {
                    changeTheSizeOfTheYellowRect();
                }

            }else{
                Toast.makeText(this,"לא מצאנו מצלמה אחורית",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"לא מצאנו מצלמה במכשיר",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * In the first pre-draw pass, sets the guide width to its measured height / 2.2 (height 1100
     * gives width 500), and the small guide to the same height and one sixth of that width (83).
     * It then reads the laid-out bounds in the next pass.
     */
    private void changeTheSizeOfTheYellowRect() {
        runJustBeforeBeingDrawn(yellowRect, new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams yellowParams = (RelativeLayout.LayoutParams) yellowRect.getLayoutParams();
                yellowParams.height = yellowRect.getMeasuredHeight();
                yellowParams.width = (int) (yellowParams.height / 2.2d);
                yellowRect.setLayoutParams(yellowParams);


                RelativeLayout.LayoutParams smallYellowParams = (RelativeLayout.LayoutParams) smallYellowRect.getLayoutParams();
                smallYellowParams.height = yellowParams.height;
                smallYellowParams.width = (int) (yellowParams.width / 6d);
                smallYellowRect.setLayoutParams(smallYellowParams);
                rectW = yellowParams.width;
                rectH = yellowParams.height;

                // Bounds are read in a second pass because setLayoutParams requests a new layout,
                // and reading them now would return the old size.
                runJustBeforeBeingDrawn(yellowRect, new Runnable() {
                    @Override
                    public void run() {
                        rectRight = yellowRect.getRight();
                        rectLeft = yellowRect.getLeft();
                        rectTop = yellowRect.getTop();
                        rectBottom = yellowRect.getBottom();
                    }
                });
            }
        });
    }
    /**
     * Registers a one-shot listener that removes itself before running, so the runnable runs once,
     * on the next pre-draw after layout. Returning true lets that frame draw.
     */
    public static void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }




    /**
     * Makes the frame the full screen width, with height = width × the helper's preview ratio
     * (1080 × 1.7778 gives 1920). If the helper reports it unsafe, the frame keeps its size and a
     * short message is shown.
     */
    private void changeTheSizeOfThePreview() {
        if(cameraHelper.isSafeToTakeParams()){
            double ratio = cameraHelper.getPreviewParamsRatio();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();
            layoutParams.width = metrics.widthPixels;
            layoutParams.height = (int) (metrics.widthPixels * ratio);
            cameraPreview.setLayoutParams(layoutParams);
        }else{
            Toast.makeText(this, "סליחה, נתקלנו בבעיה", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The null check makes repeated calls from onPause, onDestroy and setAndOpenCamera harmless.
     * Clearing the field also makes onClick ignore the button.
     */
    private void releaseCamera() {
        if(camera != null){
            camera.release();
            camera = null;
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Without a rear camera, or while the back shot is uploaded, there is no camera to use.
        if(id == R.id.buttonTakePic && camera != null){
            // Stays disabled until the shot is processed, so a second tap cannot start another
            // takePicture while one is in flight.
            buttonTakePic.setEnabled(false);
            camera.takePicture(null,null, CameraV3Activity.this);
        }
    }


    /**
     * Only the JPEG callback is registered, so data is JPEG bytes. OutOfMemoryError is caught
     * separately because it is not an Exception. Either way the camera is opened again and the
     * same side can be taken again.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // Kept in a field because savePic reads it rather than taking a parameter.
            picture = data;
            if(isFront){
                generateFrontImage();
            }else{
                generateBackImage();
            }
        }
        catch(OutOfMemoryError e){
            BMHelper.showAlert(this,"מכשירך לא תומך בפעולה הזו");
            resetView();
        }
        catch(Exception e){
            BMHelper.showAlert(this,"מכשירך לא תומך בפעולה הזו");
            resetView();
        }
    }

    /**
     * Follows the front steps without the MICR strip, and releases the camera before the upload so
     * no shot can be taken while it runs.
     */
    private void generateBackImage() throws IOException {
        savePic();
        saveCroppedPic();
        buttonTakePic.setEnabled(true);
        releaseCamera();
        uploadImages();

    }


    /**
     * Reads the three scaled crops back from their files because each save step recycles its
     * bitmap after writing. The spinner shown here is hidden in both listener callbacks.
     */
    private void uploadImages() {
        BMHelper.showSpinner(this);
        croppedPics[0] = BitmapFactory.decodeFile(pictureFileFront.getAbsolutePath());
        croppedPics[1] = BitmapFactory.decodeFile(pictureFileMicr.getAbsolutePath());
        croppedPics[2] = BitmapFactory.decodeFile(pictureFileBack.getAbsolutePath());


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());
            jsonObject.put("IsMimunPlus", isMimunPlus);

            // PNG is lossless, so the quality value of 100 has no effect. The JSON key order does
            // not follow the array order; index 2 is the rear image.
            jsonObject.put("FrontImage", BMHelper.encodeToBase64(croppedPics[0], Bitmap.CompressFormat.PNG, 100));
            jsonObject.put("RearImage", BMHelper.encodeToBase64(croppedPics[2], Bitmap.CompressFormat.PNG, 100));
            jsonObject.put("MicrImage", BMHelper.encodeToBase64(croppedPics[1], Bitmap.CompressFormat.PNG, 100));

            NetworkManager.getInstance().post("ImagesUpload.ashx", jsonObject,this , new NetworkManager.NetworkListener() {

                @Override
                public void OnSuccess(String response) {
                    BMHelper.hideSpinner(CameraV3Activity.this);
                    try {
                        Intent intent;
                        // Any parsed reply counts here. For example, two rejected replies each
                        // restart from the front, and the third opens manual entry.
                        numberOfTrying++;
                        JSONObject jsonObject = new JSONObject(response);

                        int responseCode = jsonObject.getInt("ResponseCode");

                        // A ResponseCode of 0 is treated as a rejected scan, and any other value
                        // goes on to confirmation.
                        if (responseCode == 0 && numberOfTrying >= 3) {
                            sendToInsertCheckManuallyActivity();

                        } else if (responseCode == 0 && numberOfTrying < 3) {

                            BMHelper.showAlert(CameraV3Activity.this, "סריקה לא תקינה, נסה שנית");
                            isFront = true;
                            resetView();

                        } else {

                            // Passes the fixed value 300 and an empty authorization number, the
                            // same extras sendToInsertCheckManuallyActivity uses.
                            intent = new Intent(CameraV3Activity.this, ConfirmationFromCameraFrontCheckActivity.class);
                            intent.putExtra("Confirmation", 300);
                            intent.putExtra("IsMimunPlus", isMimunPlus);
                            intent.putExtra("ReturnTo", "camera");
                            intent.putExtra("AuthorizationNumber", "");
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        // A reply that is not JSON or has no ResponseCode ends up here and counts
                        // as a rejection, since numberOfTrying was raised before parsing.
                        if (numberOfTrying >= 3) {
                            sendToInsertCheckManuallyActivity();

                        } else {
                            isFront = true;
                            resetView();
                            BMHelper.showAlert(CameraV3Activity.this, "סריקה לא תקינה, נסה שנית");
                        }
                    } finally {
                        // Runs on every path, including after finish().
                        buttonTakePic.setEnabled(true);
                    }
                }
                @Override
                public void OnFailure(String result) {
                    BMHelper.hideSpinner(CameraV3Activity.this);
                    Toast.makeText(CameraV3Activity.this, "OnFailure", Toast.LENGTH_LONG).show();
                    // A network failure counts as a try just like a rejected reply.
                    numberOfTrying++;
                    if (numberOfTrying >= 3) {
                        sendToInsertCheckManuallyActivity();
                    } else {
                        isFront = true;
                        resetView();
                        BMHelper.showAlert(CameraV3Activity.this, "סריקה לא תקינה, נסה שנית");
                    }

                    buttonTakePic.setEnabled(true);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The original must be saved first, because both crop steps decode that file instead of the
     * in-memory bytes.
     */
    private void generateFrontImage() throws IOException {
            savePic();
            saveCroppedPic();
            saveMagneticStrip();
            buttonTakePic.setEnabled(true);
            // Flipped before resetView so it shows the back instructions and skips re-measuring
            // the guide.
            isFront = false;
            BMHelper.hideSpinner(this);
            resetView();
    }

    /**
     * Reopens the camera, then sets the screen for the current side. The small guide is shown only
     * for the front.
     */
    private void resetView() {
        setAndOpenCamera();
        buttonTakePic.setEnabled(true);
        if(isFront){
            smallYellowRect.setVisibility(View.VISIBLE);
            tvInstructions.setText("צילום חזית השיק\n" +
                    "אנא וודא כי השיק בגבולות המסומנים");
        }else{
            smallYellowRect.setVisibility(View.GONE);
            tvInstructions.setText("צילום צד אחורי\n" +
                    "אנא וודא כי השיק בגבולות המסומנים");
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the camera here as well in case it is still open; releaseCamera does nothing if
        // onPause already released it.
        releaseCamera();
        super.onDestroy();
    }

    private void saveMagneticStrip() throws IOException {
        Bitmap resultBitmap = null;
        Bitmap finalBitmap = null;
        // Decodes the full original again, because saveCroppedPic recycled its own copy.
        Bitmap picBitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        // The picture is the sensor's landscape one: its x runs along the screen's height and
        // its y along the screen's width. rectMid is the gap between the screen height and the
        // decoded image width. For example, 1920 - 1600 gives 160, so a rectangle top of 300
        // becomes x = 140, and its left becomes y. The crop width comes from the rectangle's
        // height and the crop height from its width. A region outside the bitmap throws
        // IllegalArgumentException, which onPictureTaken turns into an alert, so the front is
        // taken again.
        int rectMid = (metrics.heightPixels - picBitmap.getWidth())/2;
        resultBitmap = Bitmap.createBitmap(picBitmap, Math.min(rectTop, rectBottom) - rectMid, Math.min(rectLeft, rectRight), Math.abs(rectTop - rectBottom), Math.abs(rectLeft - rectRight));
        // the MICR line is the bottom sixth of the cropped check
        int height = resultBitmap.getHeight();
        // For example, a crop 500 high gives 500/6 = 83 and startH = 415, so the strip covers rows
        // 415 to 497; integer division drops the last two rows.
        int startH = (height/6)*5;
        int width = resultBitmap.getWidth();
        int magneticH = height/6;

        finalBitmap = Bitmap.createBitmap(resultBitmap,0,startH,width,magneticH);
        // Only the full decode is recycled here. The strip was cut from resultBitmap, not from
        // picBitmap.
        picBitmap.recycle();
        isMagnetic = true;
        // Scaled to a fixed 1056×120 whatever the crop size.
        Bitmap resize = resizeBitmap(finalBitmap,isMagnetic);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resize.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] resizeBytes = stream.toByteArray();
        resize.recycle();

        // If no file can be made, returns without writing and pictureFileMicr stays null.
        pictureFileMicr = getOutputMediaFile("Micr");
        if (pictureFileMicr == null) {
            return;
        }
        // A failed write also reaches onPictureTaken's catch.
        try (FileOutputStream fos = new FileOutputStream(pictureFileMicr)) {
            fos.write(resizeBytes);
        }
    }

    private void saveCroppedPic() throws IOException {

        Bitmap picBitmap;
        if(isFront){
             picBitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        }else{
             picBitmap = BitmapFactory.decodeFile(pictureFileOriginalBack.getAbsolutePath());
        }

        int rectMid = (metrics.heightPixels - picBitmap.getWidth())/2;

        // The crop region is the same for both sides, because the guide bounds come from the front
        // pass.
        Bitmap resultBitmap = Bitmap.createBitmap(picBitmap, Math.min(rectTop, rectBottom) - rectMid, Math.min(rectLeft , rectRight), Math.abs(rectTop - rectBottom), Math.abs(rectLeft - rectRight));
        picBitmap.recycle();

        // Set so resizeBitmap picks the whole-side size instead of the strip size.
        isMagnetic = false;
        Bitmap resize = resizeBitmap(resultBitmap,isMagnetic);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resize.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] resizeBytes = stream.toByteArray();
        resize.recycle();

        if(isFront) {
            pictureFileFront = getOutputMediaFile("Front");
            if (pictureFileFront == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch.
            try (FileOutputStream fos = new FileOutputStream(pictureFileFront)) {
                fos.write(resizeBytes);
            }

        }
        else {
            pictureFileBack = getOutputMediaFile("Back");
            if (pictureFileBack == null) {
                return;
            }
            // A failed write reaches onPictureTaken's catch.
            try (FileOutputStream fos = new FileOutputStream(pictureFileBack)) {
                fos.write(resizeBytes);
            }

        }

    }


    /**
     * Scales without filtering to fixed sizes: 800×362 for a whole side, about the 2.2:1 shape of
     * the guide, and 1056×120 for the MICR strip.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, boolean isMagnetic) {
        if(isMagnetic){
            return Bitmap.createScaledBitmap(bitmap,1056 ,120, false);
        }else{
            return Bitmap.createScaledBitmap(bitmap, 800, 362, false);
        }
    }

    /**
     * Writes the camera bytes unchanged; the cropping steps decode this file. A failed write
     * reaches onPictureTaken's catch first.
     */
    private void savePic() throws IOException {
        if(isFront) {
            pictureFileOriginalFront = getOutputMediaFile("OriginalFront");
            if (pictureFileOriginalFront == null) {
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalFront)) {
                fos.write(picture);
            }
        }else{
            pictureFileOriginalBack = getOutputMediaFile("OriginalBack");
            if (pictureFileOriginalBack == null) {
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalBack)) {
                fos.write(picture);
            }
        }
    }

    /**
     * Returns a file handle under the MyCameraApp folder of the internal files directory, creating
     * the folder if needed. Returns null if the base directory is unset or the folder cannot be
     * made.
     */
    private static File getOutputMediaFile(String type){

        if (mediaBaseDir == null) {
            return null;
        }
        File mediaStorageDir = new File(mediaBaseDir, "MyCameraApp");
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // The name is accurate to the second, so two calls with the same type within one second
        // get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + type + "_"+ timeStamp + ".png");
    }

    /**
     * Hands the three crops to CheckPic at indexes 0 to 2, then opens manual entry with the same
     * extras as the confirmation path and closes this screen.
     */
    private void sendToInsertCheckManuallyActivity() {
        for (int i = 0; i <3 ; i++) {
            CheckPic.getInstance().addPicToList(i,croppedPics[i]);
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
