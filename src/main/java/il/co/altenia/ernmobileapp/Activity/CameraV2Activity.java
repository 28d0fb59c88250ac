/*
 * Guides the user through photographing the front and then the back of a check with the rear
 * camera, turns each shot into fixed-size PNG crops, and uploads them with user and device
 * details. onPictureTaken receives each JPEG; the front path saves the original photo, a centred
 * crop and the magnetic strip, then reopens the camera for the back, and the back path saves its
 * crop and calls uploadImages. uploadImages reads the three crops back into croppedPics, deletes
 * every file and posts the images. The reply opens a confirmation screen, restarts from the front,
 * or after three failed uploads hands the images to manual entry. isFront and numberOfTrying are
 * the shared state that steers these paths.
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

/**
 * Acts as its own button listener and as the JPEG callback passed to takePicture, so each capture
 * comes back to onPictureTaken here.
 */
public class CameraV2Activity extends Activity implements View.OnClickListener, Camera.PictureCallback
{
    private Button buttonTakePic;
    private Camera camera;
    private CameraHelperV2 cameraHelper;
    private DisplayMetrics metrics;
    private CameraPreview preview;
    private FrameLayout cameraPreview;
    private ImageView yellowRect;
    private ImageView smallYellowRect;
    private TextView tvInstructions;
    /**
     * JPEG bytes of the latest capture, set in onPictureTaken and written to disk by savePic.
     */
    private byte[] picture;
    private File pictureFileOriginalFront;
    private File pictureFileOriginalBack;
    private File pictureFileMicr;
    private File pictureFileFront;
    private File pictureFileBack;
    /**
     * Selects the side the next capture is for: true at start and after a rejected upload, false
     * once the front images are saved.
     */
    private boolean isFront =true;
    /**
     * Set just before each resizeBitmap call to choose the strip size or the check size.
     */
    private boolean isMagnetic;
    /**
     * Counts finished upload attempts for this activity instance; once it reaches 3, a rejected or
     * failed upload goes to manual entry instead of a retry.
     */
    private int numberOfTrying = 0;
    /**
     * Index 0 is the front crop, 1 the magnetic strip, 2 the back crop; the upload keys and
     * CheckPic slots follow this order.
     */
    private Bitmap[] croppedPics = new Bitmap[3];
    private boolean isMimunPlus = true;
    /**
     * Static so getOutputMediaFile can use it; it is set in onCreate, before any capture can call
     * that method.
     */
    private static File mediaStorageRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_v2);

        // Defaults to true when the caller passes no such extra; the value is sent with the upload
        // and passed on to the next screen.
        isMimunPlus = getIntent().getBooleanExtra("IsMimunPlus", true);
        mediaStorageRoot = getFilesDir();
        init();
    }

    private void init()
    {
        metrics = getResources().getDisplayMetrics();
        cameraPreview = findViewById(R.id.cameraPreview);
        yellowRect = findViewById(R.id.yellowRect);
        smallYellowRect = findViewById(R.id.smallYellowRect);
        tvInstructions = findViewById(R.id.tvInstructions);
        buttonTakePic = findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setAndOpenCamera();
    }

    @Override
    protected void onPause()
    {
        // Other apps may use the camera while this screen is hidden; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    private void setAndOpenCamera()
    {
        // Clearing the container first keeps a single CameraPreview in it, since this runs on
        // every resume and after every shot.
        cameraPreview.removeAllViews();

        // A camera still held by this activity would block opening a new one, so any earlier
        // instance is let go first.
        releaseCamera();

        cameraHelper = new CameraHelperV2();

        // On either early return camera stays null, so onClick ignores the button.
        if (!cameraHelper.isDeviceGotCamera(this))
        {
            Toast.makeText(this, "לא מצאנו מצלמה במכשיר", Toast.LENGTH_SHORT).show();
            return;
        }

        int rearCameraId = cameraHelper.getRearCameraId();

        if (rearCameraId == -1)
        {
            Toast.makeText(this, "לא מצאנו מצלמה אחורית", Toast.LENGTH_SHORT).show();
            return;
        }

        camera = cameraHelper.openCamera();

        // Preview is stopped while orientation and parameters change and started again once they
        // are set.
        camera.stopPreview();

        camera.setDisplayOrientation(cameraHelper.getCameraDisplayOrientation(this, true));
        camera.setParameters(cameraHelper.getOptimalParameters());

        camera.startPreview();
        preview = new CameraPreview(this, camera);
        cameraPreview.addView(preview);

        changeTheSizeOfThePreview();

        // The guide is sized only for the front; the back reuses the size it already has.
        if(isFront)
            changeTheSizeOfTheYellowRect();
    }

    private void changeTheSizeOfTheYellowRect()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yellowRect.getLayoutParams();
        // On a 1080-pixel-wide screen the guide is 810 wide and 1782 tall: the same 2.2 proportion
        // as the photo crop, with the axes swapped.
        params.width = (int) (metrics.widthPixels * 0.75);
        params.height = (int) (params.width * 2.2);
        yellowRect.setLayoutParams(params);


        RelativeLayout.LayoutParams smallParams = (RelativeLayout.LayoutParams) smallYellowRect.getLayoutParams();
        smallParams.height = params.height;
        // With the 810 by 1782 guide the strip marker is 135 wide and 1782 tall, a sixth of the
        // guide as the magnetic strip is a sixth of the crop.
        smallParams.width = (int) (params.width / 6.0);
        smallYellowRect.setLayoutParams(smallParams);
    }

    private void changeTheSizeOfThePreview()
    {
        if (cameraHelper.isSafeToTakeParams())
        {
            // The height follows the preview ratio: a ratio of 1.5 on a 1080-pixel-wide screen
            // gives a 1620-pixel-high preview.
            double ratio = cameraHelper.getPreviewParamsRatio();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();
            params.width = metrics.widthPixels;
            params.height = (int) (ratio * metrics.widthPixels);
            cameraPreview.setLayoutParams(params);
        }

        else
            Toast.makeText(this, "סליחה, נתקלנו בבעיה", Toast.LENGTH_SHORT).show();
    }

    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.release(); // release the camera for other applications
            // Nulling the field makes later calls here harmless and tells onClick there is no
            // camera to use.
            camera = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Without a rear camera there is nothing to take a picture with.
        if(v.getId() == R.id.buttonTakePic && camera != null)
        {
            // Blocks a second takePicture while one is being handled; resetView enables the button
            // again.
            buttonTakePic.setEnabled(false);
            // Only the JPEG callback is given, so the result arrives as compressed bytes in
            // onPictureTaken.
            camera.takePicture(null, null, this);
        }
    }

    private void generateBackImage() throws IOException
    {
        buttonTakePic.setEnabled(false);
        // The original must be written first, because saveCroppedPic decodes it from disk.
        savePic();
        saveCroppedPic();
        // The camera is not used during the upload; resetView opens it again if the scan has to be
        // repeated.
        releaseCamera();
        uploadImages();
    }

    private void uploadImages()
    {
        BMHelper.showSpinner(this);

        // The crops are decoded before their files are deleted; these bitmaps serve both the
        // upload and the manual-entry fallback.
        croppedPics[0] = BitmapFactory.decodeFile(pictureFileFront.getAbsolutePath());
        croppedPics[1] = BitmapFactory.decodeFile(pictureFileMicr.getAbsolutePath());
        croppedPics[2] = BitmapFactory.decodeFile(pictureFileBack.getAbsolutePath());

        // All five files of this round are deleted, so the storage directory does not grow across
        // attempts.
        removeMediaFile(pictureFileOriginalFront);
        removeMediaFile(pictureFileOriginalBack);
        removeMediaFile(pictureFileFront);
        removeMediaFile(pictureFileMicr);
        removeMediaFile(pictureFileBack);


        JSONObject json = new JSONObject();

        try {
            json.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            json.put("UserCode", User.getInstance().getUserCode());
            json.put("Imei", User.getInstance().getImei());
            json.put("MobileType", User.getInstance().getMobileType());
            json.put("MobileVersion", User.getInstance().getMobileVersion());
            json.put("DeviceToken", User.getInstance().getDeviceToken());
            json.put("IsMimunPlus", isMimunPlus);

            // Each bitmap is sent as Base64 of a full-quality PNG under its own key, with index 1
            // as the MICR image.
            json.put("FrontImage", BMHelper.encodeToBase64(croppedPics[0], Bitmap.CompressFormat.PNG, 100));
            json.put("RearImage", BMHelper.encodeToBase64(croppedPics[2], Bitmap.CompressFormat.PNG, 100));
            json.put("MicrImage", BMHelper.encodeToBase64(croppedPics[1], Bitmap.CompressFormat.PNG, 100));

            // The listener decides the next step from the reply, so the spinner is hidden first in
            // both callbacks.
            NetworkManager.getInstance().post("ImagesUpload.ashx", json, this, new NetworkManager.NetworkListener()
            {
                @Override
                public void OnSuccess(String response)
                {
                    BMHelper.hideSpinner(CameraV2Activity.this);

                    try
                    {
                        // The count goes up before parsing, so the catch below sees the same count
                        // as the normal branches.
                        numberOfTrying++;

                        JSONObject obj = new JSONObject(response);
                        int responseCode = obj.getInt("ResponseCode");

                        // A ResponseCode of 0 counts as a rejected scan; on the third one the user
                        // is sent to manual entry.
                        if(responseCode == 0 && numberOfTrying >= 3)
                            sendToInsertCheckManuallyActivity();

                        else if(responseCode == 0 && numberOfTrying < 3)
                        {
                            BMHelper.showAlert(CameraV2Activity.this, "סריקה לא תקינה, נסה שנית");
                            // A retry starts again from the front, so all three images are taken
                            // and uploaded anew.
                            isFront = true;
                            resetView();
                        }

                        else
                        {
                            // Any other code is taken as accepted and opens the confirmation
                            // screen, closing this one.
                            Intent intent = new Intent(CameraV2Activity.this, ConfirmationFromCameraFrontCheckActivity.class);
                            intent.putExtra("Confirmation", 300);
                            intent.putExtra("IsMimunPlus", isMimunPlus);
                            intent.putExtra("ReturnTo", "camera");
                            intent.putExtra("AuthorizationNumber", "");
                            startActivity(intent);
                            finish();
                        }
                    }

                    catch (Exception e)
                    {
                        // A reply that cannot be parsed, or lacks ResponseCode, follows the same
                        // rule as a rejected scan.
                        if(numberOfTrying >= 3)
                            sendToInsertCheckManuallyActivity();

                        else
                        {
                            isFront = true;
                            resetView();
                            BMHelper.showAlert(CameraV2Activity.this, "סריקה לא תקינה, נסה שנית");
                        }
                    }
                }

                @Override
                public void OnFailure(String response)
                {
                    BMHelper.hideSpinner(CameraV2Activity.this);
                    // A network failure also uses up one of the three attempts.
                    numberOfTrying++;

                    if(numberOfTrying >= 3)
                        sendToInsertCheckManuallyActivity();

                    else
                    {
                        isFront = true;
                        resetView();
                        BMHelper.showAlert(CameraV2Activity.this, "סריקה לא תקינה, נסה שנית");
                    }
                }
            });
        }

        catch (JSONException e)
        {
            // Only the put calls can throw here; in that case nothing is posted.
            e.printStackTrace();
        }
    }

    private void generateFrontImage() throws IOException
    {
        // Order matters: the crop and the strip both decode the original file that savePic writes.
        savePic();
        saveCroppedPic();
        saveMagneticStrip();
        buttonTakePic.setEnabled(true);
        // The flag flips before resetView so the view shows the back instructions and hides the
        // strip marker.
        isFront = false;
        BMHelper.hideSpinner(this);
        resetView();
    }

    private void resetView()
    {
        // The preview stops after takePicture, so the camera is reopened and the preview restarted
        // for the next shot.
        setAndOpenCamera();
        buttonTakePic.setEnabled(true);

        if(isFront)
        {
            smallYellowRect.setVisibility(View.VISIBLE);
            tvInstructions.setText("צילום חזית השיק\nאנא וודא כי השיק בגבולות המסומנים");
        }

        else
        {
            smallYellowRect.setVisibility(View.GONE);
            tvInstructions.setText("צילום צד אחורי\nאנא וודא כי השיק בגבולות המסומנים");
        }
    }

    @Override
    protected void onDestroy()
    {
        // releaseCamera checks for null, so running it after onPause has released the camera does
        // nothing.
        releaseCamera();
        super.onDestroy();
    }

    private void saveMagneticStrip() throws IOException {

        // Uses the original front file, not the in-memory bytes, so savePic must have run first.
        Bitmap bitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());

        // The crop is centred, 75% of the photo height tall and 2.2 times that wide, matching
        // the on-screen guide. For 1920x1080: height 810, width 1782, y 135, x 69. The photo
        // must be at least 1.65 times as wide as it is high, or createBitmap throws and
        // onPictureTaken shows an alert, so the front is taken again.
        int croppedHeight = (int) ((bitmap.getHeight()) * 0.75);
        int croppedWidth = (int) (croppedHeight * 2.2);

        int y = (int) (((bitmap.getHeight()) - croppedHeight) / 2.0);
        int x = (int) (((bitmap.getWidth()) - croppedWidth) / 2.0);

        Bitmap cropedPicture = Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight);

        // The magnetic strip is the bottom sixth of the cropped check
        int stripTop = (int) ((croppedHeight * 5) / 6.0);
        // With a 810-pixel crop the strip starts at row 675 and is 135 rows high, ending at the
        // crop's bottom edge.
        int stripHeight = (int) (croppedHeight / 6.0);

        Bitmap magneticBitmap = Bitmap.createBitmap(cropedPicture, 0, stripTop, croppedWidth, stripHeight);

        bitmap.recycle();
        isMagnetic = true;
        // A 1782 by 135 strip is scaled to 1056 by 120.
        magneticBitmap = resizeBitmap(magneticBitmap, isMagnetic);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        magneticBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        magneticBitmap.recycle();
        pictureFileMicr = getOutputMediaFile("Micr");

        // When the directory cannot be made no strip file is written.
        if (pictureFileMicr == null)
            return;

        else {

            // A failed write also reaches onPictureTaken's catch.
            try (FileOutputStream fos = new FileOutputStream(pictureFileMicr)) {
                fos.write(byteArray);
            }

        }

    }


    private void saveCroppedPic() throws IOException
    {
        Bitmap bitmap;
        if (isFront)
            bitmap = BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());

        else
            bitmap = BitmapFactory.decodeFile(pictureFileOriginalBack.getAbsolutePath());

        // The same centred crop as saveMagneticStrip, so the front crop and its strip line up.
        int croppedHeight = (int) ((bitmap.getHeight()) * 0.75);
        int croppedWidth = (int) (croppedHeight * 2.2);

        int y = (int) (((bitmap.getHeight()) - croppedHeight) / 2.0);
        int x = (int) (((bitmap.getWidth()) - croppedWidth) / 2.0);

        Bitmap cropedPicture = Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight);
        bitmap.recycle();

        isMagnetic = false;
        // The check crop is scaled to 800 by 362, close to the 2.2 proportion of the crop.
        cropedPicture = resizeBitmap(cropedPicture, isMagnetic);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cropedPicture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        cropedPicture.recycle();

        if (isFront)
        {
            // The side decides both the source file read above and the name of the file written
            // here.
            pictureFileFront = getOutputMediaFile("Front");

            if (pictureFileFront == null)
                return;

            else
            {
                // A failed write reaches onPictureTaken's catch.
                try (FileOutputStream fos = new FileOutputStream(pictureFileFront))
                {
                    fos.write(byteArray);
                }
            }

        }

        else
        {
            pictureFileBack = getOutputMediaFile("Back");

            if (pictureFileBack == null)
                return;

            else
            {
                // A failed write reaches onPictureTaken's catch.
                try (FileOutputStream fos = new FileOutputStream(pictureFileBack))
                {
                    fos.write(byteArray);
                }
            }
        }

    }

    /**
     * Target sizes are fixed whatever the source size; the false argument scales without bilinear
     * filtering.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, boolean isMagnetic)
    {
        if(isMagnetic)
            return Bitmap.createScaledBitmap(bitmap, 1056, 120, false);

        return Bitmap.createScaledBitmap(bitmap, 800, 362, false);
    }

    private void savePic() throws IOException
    {
        if (isFront)
        {
            pictureFileOriginalFront = getOutputMediaFile("OriginalFront");

            if (pictureFileOriginalFront == null)
                return;

            else
            {
                // A failed write reaches onPictureTaken's catch, before the crops decode the file.
                try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalFront))
                {
                    fos.write(picture);
                }
            }
        }

        else
        {
            pictureFileOriginalBack = getOutputMediaFile("OriginalBack");

            if (pictureFileOriginalBack == null)
                return;

            else
            {
                // As with the front, a failed write ends in onPictureTaken's catch before the back
                // crop is decoded.
                try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalBack))
                {
                    fos.write(picture);
                }
            }
        }
    }

    private static void removeMediaFile(File file)
    {
        // Null and missing files are skipped, and a failed delete is ignored.
        if (file != null && file.exists())
            file.delete();
    }

    private static File getOutputMediaFile(String type)
    {
        // The images are kept in the app's internal storage directory.
        File mediaStorageDir = new File(mediaStorageRoot, "MyCameraApp");
        // This location is private to the app and is removed when the app is uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists())
        {
            // Returning null makes each caller skip its write.
            if (!mediaStorageDir.mkdirs())
                return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return new File(mediaStorageDir.getPath() + File.separator + type + "_" + timeStamp + ".png");
    }

    private void sendToInsertCheckManuallyActivity()
    {
        // The three bitmaps are handed over by index so the manual-entry screen can show them.
        for(int i = 0; i < 3; i++)
            CheckPic.getInstance().addPicToList(i, croppedPics[i]);

        Intent intent = new Intent(CameraV2Activity.this, InsertCheckManuallyActivity.class);
        // The same extras as the confirmation intent in uploadImages are passed here.
        intent.putExtra("Confirmation", 300);
        intent.putExtra("IsMimunPlus", isMimunPlus);
        intent.putExtra("ReturnTo", "camera");
        intent.putExtra("AuthorizationNumber", "");
        startActivity(intent);
        finish();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        try
        {
            // data holds JPEG bytes; which side it is depends on isFront.
            this.picture = data;

            if (isFront)
                generateFrontImage();

            else
                generateBackImage();
        }

        // Either way the camera is opened again and the same side can be taken again.
        catch (OutOfMemoryError e)
        {
            // An image too large to decode or crop lands here; resetView reopens the camera for
            // the same side.
            BMHelper.showAlert(this, "מכשירך לא תומך בפעולה הזו");
            resetView();
        }

        catch (Exception e)
        {
            BMHelper.showAlert(this, "מכשירך לא תומך בפעולה הזו");
            resetView();
        }
    }
}
