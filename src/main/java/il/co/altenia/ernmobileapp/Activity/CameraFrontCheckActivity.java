/*
 * Guides the user through two camera shots of a check, front then back, and uploads three images
 * cut from them: the check area of each side and a strip from the bottom of the front. Each button
 * press goes through onClick to the camera surface, which calls back onPictureTaken, and the
 * isFront flag chooses the front path (save, crop, cut strip, switch to back) or the back path
 * (save, crop, upload). Crops use the same proportions as the on-screen yellow borders, so init
 * must set displayMetrics and ratioAdjustment before borders are drawn or pictures cropped. The
 * upload reply leads to a retry from the front, a confirmation screen, or, once numberOfTrying
 * reaches 3, manual entry with the bitmaps passed through the CheckPic singleton.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import il.co.altenia.ernmobileapp.CameraSurface;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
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
 * This activity takes pictures of the front and back of the check and of its magnetic strip,
 * and uploads those images to the server.
 */

public class CameraFrontCheckActivity extends Activity implements View.OnClickListener , Camera.PictureCallback {

    private Button buttonTakePic;
    private TextView textViewCheckSide;
    private CameraSurface _cameraSurface;

    // cropped front, MICR and back pictures
    private Bitmap[] croppedPics = new Bitmap[3];
    /**
     * Counts upload replies and failures across retries in this activity instance; it is never
     * reset here, so the third reply or failure that is not a confirmation sends the user to
     * manual entry.
     */
    private int numberOfTrying = 0;

    /**
     * True while the next shot is the front; generateFrontImage sets it false, and an upload retry
     * sets it back to true.
     */
    private boolean isFront = true;
    /**
     * Only passed to resizeBitmap to pick the target size; it holds whichever crop kind ran last.
     */
    private boolean isMagnetic;

    private FrameLayout frameLayoutPreview;
    /**
     * Bytes from the latest camera callback, written unchanged to disk by savePic.
     */
    private byte[] jpegData;
    /**
     * Processed crops, written by saveCroppedPic and saveMagneticStrip and decoded again in
     * uploadImages.
     */
    private File pictureFileFront;
    private File pictureFileBack;
    private File pictureFileMicr;

    /**
     * Full camera pictures that the crops are decoded from; the strip is cut only from the front
     * original.
     */
    private File pictureFileOriginalFront;
    private File pictureFileOriginalBack;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    private ImageView imageViewLargeBorder;
    private int borderWidth;
    private int borderHeight;
    /**
     * Stretches heights to the screen shape: a 1920x1080 screen has aspect 1.778, so the value is
     * (16/9)/1.778 = 1.0, while a 1080x1920 screen gives about 3.16.
     */
    private double ratioAdjustment;
    private ImageView imageViewA4Border;
    private int a4Height;
    private int a4Width;
    private ImageView imageViewSmallBorder;
    private int smallBorderHeight;
    private static final int GET_CONFIRMATION_REQUEST_CODE = 122;
    /**
     * Static so the static getOutputMediaFile can reach it; onCreate sets it before any file is
     * created.
     */
    private static File appPicturesDir;


    /**
     * initialize the activity, set all the necessary layout modifications and puts the camera in the layout
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_front_check);
        appPicturesDir = getFilesDir();
        // Must run before the borders are drawn, since both read displayMetrics, the screen size
        // and ratioAdjustment.
        init();
        _cameraSurface = new CameraSurface(this);
        // Borders are added after the preview, so the FrameLayout draws them on top of it.
        frameLayoutPreview.addView(_cameraSurface);
        putYellowRect();
        // Runs after putYellowRect because it sizes itself from borderWidth and borderHeight.
        putSmallYellowRect();
    }

    /**
     * Every time the activity resumes its checks if the singletons are still valid
     */
    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }


    /**
     * Marks the bottom sixth of the large border at the same width. With borderHeight 654 on a
     * 1080-high screen, its height is 109 and its top is (1080+654)/2 - 109 = 758, so it ends at
     * 867, where the large border ends.
     */
    private void putSmallYellowRect() {
        smallBorderHeight = (int)(borderHeight/6.0);
        imageViewSmallBorder = new ImageView(this);
        imageViewSmallBorder.setImageDrawable(getResources().getDrawable(R.drawable.border));
        WindowManager.LayoutParams WMLParams = new WindowManager.LayoutParams(
                borderWidth, smallBorderHeight, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, 0x00000000);
        imageViewSmallBorder.setLayoutParams(WMLParams);
        // Position comes from the setX/setY translation; the layout params supply the width and
        // height.
        imageViewSmallBorder.setX((float)((screenWidth - borderWidth)/2.0));
        imageViewSmallBorder.setY((float)((screenHeight + borderHeight)/2.0) - (float)(borderHeight/6.0));
        frameLayoutPreview.addView(imageViewSmallBorder);
    }

    /**
     * puts a yellow rectangle in the screen
     */
    private void putYellowRect() {
        // Border is 75% of screen width and 2.2 times wider than tall before the aspect
        // adjustment: on 1920x1080, width 1440 and height 1440/2.2*1.0 = 654, centred at (240,
        // 213).
        borderWidth = (int)(displayMetrics.widthPixels * 0.75);
        borderHeight = (int)(borderWidth / 2.2 * ratioAdjustment);
        imageViewLargeBorder = new ImageView(this);
        imageViewLargeBorder.setImageDrawable(getResources().getDrawable(R.drawable.border));
        WindowManager.LayoutParams WMLParams = new WindowManager.LayoutParams(
                borderWidth, borderHeight, (int)(((screenWidth - borderWidth)/2.0)), (int)((screenHeight - borderHeight)/2.0),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, 0x00000000);
        imageViewLargeBorder.setLayoutParams(WMLParams);
        imageViewLargeBorder.setX((float)((screenWidth - borderWidth)/2.0));
        imageViewLargeBorder.setY((float)((screenHeight - borderHeight)/2.0));
        frameLayoutPreview.addView(imageViewLargeBorder);
    }

    // Puts an A4-shaped border in the screen; currently unused
    private void putA4Rect() {
        // A4 outline at 70% width with height width/√2 divided by ratioAdjustment: on 1920x1080,
        // 1344 wide and about 950 high.
        a4Width = (int)(displayMetrics.widthPixels * 0.7);
        a4Height = (int)((a4Width / Math.sqrt(2)) / ratioAdjustment);
        imageViewA4Border = new ImageView(this);
        imageViewA4Border.setImageDrawable(getResources().getDrawable(R.drawable.a4_border));
        WindowManager.LayoutParams WMLParams = new WindowManager.LayoutParams(
                a4Width, a4Height, (int)(((screenWidth - a4Width)/2.0)), (int)((screenHeight - a4Height)/2.0),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, 0x00000000);
        imageViewA4Border.setLayoutParams(WMLParams);
        imageViewA4Border.setX((float)((screenWidth - a4Width)/2.0));
        imageViewA4Border.setY((float)((screenHeight - a4Height)/2.0));
        frameLayoutPreview.addView(imageViewA4Border);
    }

    /**
     * initialize the activity's fields, resources and values that are necessary
     */
    private void init(){
        frameLayoutPreview = (FrameLayout)findViewById(R.id.frameLayoutPreview);
        textViewCheckSide = ((TextView)findViewById(R.id.textViewCheckSide));
        buttonTakePic = (Button)findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Width over height, so portrait screens give values below 1 and a larger ratioAdjustment.
        double currScreenAspectRatio = (double)screenWidth/screenHeight;
        ratioAdjustment = (16/9.0) / currScreenAspectRatio;
    }

    /**
     * disables the takePic button to avoid accidental double calls and takes a picture
     * @param view
     */
    @Override
    public void onClick(View view) {
        // The spinner is shown for any click; generateFrontImage, generateBackImage or
        // showSomethingWrong hides it again.
        BMHelper.showSpinner(this);
        if (view.getId() == R.id.buttonTakePic)
        {
            // Stays disabled until the picture callback finishes processing, so a second press
            // cannot start another capture meanwhile.
            buttonTakePic.setEnabled(false);
            _cameraSurface.takePicture(this);
        }
    }

    /**
     * Removing and re-adding the preview and large border restacks the border above the camera
     * view; the small border is left to the callers, and the prompt text follows isFront.
     */
    private void resetActivity(){
        frameLayoutPreview.removeView(_cameraSurface);
        frameLayoutPreview.removeView(imageViewLargeBorder);
        frameLayoutPreview.addView(_cameraSurface);
        frameLayoutPreview.addView(imageViewLargeBorder);
        if (isFront){
            textViewCheckSide.setText("צילום חזית השיק\n" +
                    "אנא וודא כי השיק בגבולות המסומנים");
        } else {
            textViewCheckSide.setText("צילום צד אחורי\n" +
                    "אנא וודא כי השיק בגבולות המסומנים");
        }
    }

    /**
     * saves the original picture taken by the camera to the disk; a failed write reaches
     * onPictureTaken's catch
     */
    private void savePic() throws IOException {
        // A null file from getOutputMediaFile ends the method without writing and leaves the field
        // null.
        if (isFront){
            pictureFileOriginalFront = getOutputMediaFile ("OriginalFront");
            if (pictureFileOriginalFront == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalFront)) {
                fos.write(jpegData);
            }
        } else {
            pictureFileOriginalBack = getOutputMediaFile ("OriginalBack");
            if (pictureFileOriginalBack == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalBack)) {
                fos.write(jpegData);
            }
        }
    }

    // Crops the area inside the large border out of the saved original picture,
    // scales it and saves it to the disk; a failed write reaches onPictureTaken's catch
    private void saveCroppedPic() throws IOException {
        // Decodes the saved original, not jpegData, so savePic must run first for the same side.
        Bitmap OriginalPicture;
        if (isFront){
            OriginalPicture = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        } else {
            OriginalPicture = BitmapFactory.decodeFile(pictureFileOriginalBack.getAbsolutePath());
        }
        // Scaled to the display density so the crop proportions match the on-screen border.
        int scaledWidth = OriginalPicture.getScaledWidth(displayMetrics);
        int scaledHeight = OriginalPicture.getScaledHeight(displayMetrics);
        // Same proportions as putYellowRect, centred: for a scaled 4000x3000 picture with ratio
        // 1.0, the crop is 3000x1363 at (500, 818); a crop rectangle outside the bitmap makes
        // createBitmap throw, which reaches onPictureTaken's catch.
        int newWidth = (int)(scaledWidth * 0.75);
        int newHeight = (int)((newWidth / 2.2) * ratioAdjustment);
        int xCrop = (int)((scaledWidth - newWidth)/2.0);
        int yCrop = (int)((scaledHeight - newHeight)/2.0);
        Bitmap cropedBitmap = Bitmap.createBitmap(OriginalPicture, xCrop, yCrop, newWidth, newHeight);
        // Frees the full-size picture before the crop is resized and compressed, lowering peak
        // memory.
        OriginalPicture.recycle();

        // scale to the fixed size sent to the server
        isMagnetic = false;
        cropedBitmap = resizeBitmap(cropedBitmap, isMagnetic);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        cropedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteImage = baos.toByteArray();
        cropedBitmap.recycle();
        if (isFront){
            pictureFileFront = getOutputMediaFile ("Front");
            if (pictureFileFront == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(pictureFileFront)) {
                fos.write(byteImage);
            }
        } else {
            pictureFileBack = getOutputMediaFile ("Back");
            if (pictureFileBack == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(pictureFileBack)) {
                fos.write(byteImage);
            }
        }
    }

    /**
     * Scales to fixed sizes with filtering off: 1056x120 for the strip, 800x362 for the check
     * side, whatever the crop's shape.
     */
    private Bitmap resizeBitmap(Bitmap cropedBitmap, boolean isMagnetic) {
        if (isMagnetic){
            //upscale image send to server
            cropedBitmap = Bitmap.createScaledBitmap(cropedBitmap, 1056, 120, false);
        } else {
            //downscale image send to server
            cropedBitmap = Bitmap.createScaledBitmap(cropedBitmap, 800, 362, false);
        }

        return cropedBitmap;
    }



    /**
     * Cuts the left two-thirds of the bottom sixth of the check area from the front original. For
     * a 4000x3000 picture with a 3000x1363 check area: y = (3000+1363)/2 - 227 = 1954, size
     * 2000x227. Errors are handled here and not rethrown, so generateFrontImage continues after
     * this returns.
     */
    private void saveMagneticStrip() {
        Bitmap OriginalPicture;
        try {
            OriginalPicture = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
            int scaledWidth = OriginalPicture.getScaledWidth(displayMetrics);
            int scaledHeight = OriginalPicture.getScaledHeight(displayMetrics);
            int newWidth = (int) (scaledWidth * 0.75);
            int newHeight = (int) ((newWidth / 2.2) * ratioAdjustment);
            int xCrop = (int) ((scaledWidth - newWidth) / 2.0);
            // the strip is the bottom sixth of the check area, matching the small border
            int yCrop = (int) ((scaledHeight + newHeight) / 2.0) - (int) (newHeight * (1 / 6.0));
            Bitmap cropedBitmap;
            int howMuchToTake = (int) (newWidth * (2 / 3.0));
            cropedBitmap = Bitmap.createBitmap(OriginalPicture, xCrop, yCrop, howMuchToTake, (int) (newHeight * (1 / 6.0)));

            OriginalPicture.recycle();

            // scale to the fixed size sent to the server
            isMagnetic = true;
            cropedBitmap = resizeBitmap(cropedBitmap, isMagnetic);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cropedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteImage = baos.toByteArray();
            cropedBitmap.recycle();
            pictureFileMicr = getOutputMediaFile("Micr");
            if (pictureFileMicr == null) {
                return;
            }
            // A failed write ends in the catch below, like a failed crop.
            try (FileOutputStream fos = new FileOutputStream(pictureFileMicr)) {
                fos.write(byteImage);
            }
        }catch (OutOfMemoryError | Exception e){
            showSomethingWrong();
        }
    }

    /**
     * Shows an alert, hides the spinner and closes the activity; used for any failure while
     * processing a picture.
     */
    private void showSomethingWrong() {
        BMHelper.showAlert(this ,  "מכשירך לא תומך בפעולה הזו");
        BMHelper.hideSpinner(this);
        finish();
    }

    /**
     * Camera callback after takePicture; OutOfMemoryError is an Error, not an Exception, so it is
     * listed to catch failed full-size decodes as well.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            jpegData  = data;
            if (isFront){
            generateFrontImage();
            } else {
              generateBackImage();
            }
        } catch (OutOfMemoryError | Exception e){
            showSomethingWrong();
        }


    }

    /**
     * The small strip border is taken off because the back has no strip; the preview and large
     * border are re-added so the border stays on top.
     */
    private void generateBackImage() throws Exception {
        frameLayoutPreview.removeView(_cameraSurface);
        frameLayoutPreview.removeView(imageViewLargeBorder);
        frameLayoutPreview.removeView(imageViewSmallBorder);
        frameLayoutPreview.addView(_cameraSurface);
        frameLayoutPreview.addView(imageViewLargeBorder);
        buttonTakePic.setEnabled(false);
        savePic();
        saveCroppedPic();
        buttonTakePic.setEnabled(true);
        BMHelper.hideSpinner(this);
        // The camera surface is released before the upload starts.
        _cameraSurface.destroyed();
        uploadImages();
    }

    /**
     * Order matters: savePic writes the original that both crops decode, and the strip is cut only
     * here, from the front.
     */
    private void generateFrontImage() throws Exception{
        savePic();
        saveCroppedPic();
        saveMagneticStrip();
        buttonTakePic.setEnabled(true);
        frameLayoutPreview.removeView(_cameraSurface);
        frameLayoutPreview.addView(_cameraSurface);
        // Set before resetActivity so the prompt switches to the back side.
        isFront = false;
        BMHelper.hideSpinner(this);
        resetActivity();

    }

    /**
     * prepares the pictures as base64 strings, and sends them to the server
     */
    private void uploadImages(){
        BMHelper.showSpinner(this);
        // Index order is front, strip, back, the same order CheckPic receives in
        // sendToInsertCheckManuallyActivity.
        croppedPics[0] = BitmapFactory.decodeFile(pictureFileFront.getAbsolutePath());
        croppedPics[1] = BitmapFactory.decodeFile(pictureFileMicr.getAbsolutePath());
        croppedPics[2] = BitmapFactory.decodeFile(pictureFileBack.getAbsolutePath());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion",User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken",User.getInstance().getDeviceToken());
            jsonObject.put("IsMimunPlus",false);
            jsonObject.put("FrontImage", BMHelper.encodeToBase64(croppedPics[0], Bitmap.CompressFormat.PNG, 100));
            jsonObject.put("RearImage",BMHelper.encodeToBase64(croppedPics[2], Bitmap.CompressFormat.PNG, 100));
            jsonObject.put("MicrImage", BMHelper.encodeToBase64(croppedPics[1], Bitmap.CompressFormat.PNG, 100));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().post("ImagesUpload.ashx",jsonObject, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String result) {
                BMHelper.hideSpinner(CameraFrontCheckActivity.this);
                try {
                    // Incremented before parsing, so a reply that fails to parse also counts as an
                    // attempt.
                    numberOfTrying++;
                    JSONObject jsonObject = new JSONObject(result);
                    int responseCode = jsonObject.getInt("ResponseCode");
                    // Response code 0 means a rejected scan: the first two trigger a retry, the
                    // third leads to manual entry; any other code opens the confirmation screen.
                    if (responseCode == 0 && numberOfTrying >= 3) {
                        sendToInsertCheckManuallyActivity();
                    } else if(responseCode == 0 && numberOfTrying < 3){
                        BMHelper.showAlert(CameraFrontCheckActivity.this, "סריקה לא תקינה, נסה שנית");
                        // The second resetActivity, after isFront is set, shows the front prompt;
                        // the strip border removed in generateBackImage is added back.
                        resetActivity();
                        isFront = true;
                        resetActivity();
                        frameLayoutPreview.addView(imageViewSmallBorder);
                    } else {
                        Intent confirmationIntent = new Intent(CameraFrontCheckActivity.this, ConfirmationFromCameraFrontCheckActivity.class);
                        confirmationIntent.putExtra("Confirmation", 300);
                        confirmationIntent.putExtra("IsMimunPlus", false);
                        confirmationIntent.putExtra("ReturnTo", "camera");
                        confirmationIntent.putExtra("AuthorizationNumber", "");
                        startActivity(confirmationIntent);
                        finish();
                    }
                }catch (Exception e){
                    // A reply without a readable ResponseCode is handled like a rejected scan.
                    if (numberOfTrying >= 3) {
                        sendToInsertCheckManuallyActivity();
                    } else {
                        isFront = true;
                        resetActivity();
                        frameLayoutPreview.addView(imageViewSmallBorder);
                        BMHelper.showAlert(CameraFrontCheckActivity.this, "סריקה לא תקינה, נסה שנית");
                    }
                }
            }

            @Override
            public void OnFailure(String errorString) {
                BMHelper.hideSpinner(CameraFrontCheckActivity.this);
                Toast.makeText(CameraFrontCheckActivity.this, "OnFailure", Toast.LENGTH_LONG).show();
                // A network failure also counts toward the three attempts.
                numberOfTrying++;
                if (numberOfTrying >= 3) {
                        sendToInsertCheckManuallyActivity();
                } else{
                    isFront = true;
                    resetActivity();
                    frameLayoutPreview.addView(imageViewSmallBorder);
                    BMHelper.showAlert(CameraFrontCheckActivity.this, "סריקה לא תקינה, נסה שנית");
                    }
            }
        });
    }

    private void sendToInsertCheckManuallyActivity(){
        // The bitmaps travel through the CheckPic singleton by index instead of in the intent; the
        // extras match those of the confirmation intent.
        for (int i = 0; i < 3; i++) {
            CheckPic.getInstance().addPicToList(i,croppedPics[i]);
        }
        Intent insertCheckManuallyIntent = new Intent(CameraFrontCheckActivity.this, InsertCheckManuallyActivity.class);
        insertCheckManuallyIntent.putExtra("Confirmation", 300);
        insertCheckManuallyIntent.putExtra("IsMimunPlus", false);
        insertCheckManuallyIntent.putExtra("ReturnTo", "camera");
        insertCheckManuallyIntent.putExtra("AuthorizationNumber", "");
        startActivity(insertCheckManuallyIntent);
        // Finishing removes this screen, so going back from manual entry does not return to the
        // camera.
        finish();
    }

    /** Create a File for saving an image */
    private static File getOutputMediaFile ( String mode){
        // Files go in a subfolder of the app's internal files directory set in onCreate; null is
        // returned only if that folder cannot be created.
        File mediaStorageDir = new File( appPicturesDir, "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Name is mode plus a timestamp to the second, e.g. Front_ followed by date and time, so
        // two saves of the same mode within one second share a path and the later write replaces
        // the earlier.
        return new File(mediaStorageDir.getPath() + File.separator+ mode + "_" + timeStamp +".png");
    }
}
