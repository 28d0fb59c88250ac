/*
 * Previews a captured photo and lets the user either send it or shoot again. onCreate reads the
 * file path from the imagePath extra, then decodes the file and rotates it 90 degrees into
 * imageToShow. uploadImage later encodes that bitmap as JPEG at quality 70 in Base64 and posts it
 * with user and retailer ids to BankOutputImagesUpload.ashx. A ResponseCode of 0 shows the server
 * message in a dialog that leads back to CameraA4V2Activity, and any other code opens
 * CheckA4ConfirmationSentActivity. Retake, back and the dialog button all restart the camera
 * screen and finish this one.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SendOrCaptureAgainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView previewImage;
    private Button btnSend, btnRetake;
    /**
     * Holds the rotated bitmap; the preview shows it and the upload encodes it, so both use the
     * same orientation.
     */
    private Bitmap imageToShow;
    private String imgPath;
    private byte[] imgData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_or_capture_again);
        // Must run before showImage, which writes into previewImage.
        initView();
        imgPath = getImageData();
        showImage(imgPath);
    }

    /**
     * Rotates 90 degrees clockwise into a new bitmap, so width and height swap: a 4000x3000 image
     * becomes 3000x4000. The final true turns on filtering while the matrix is applied.
     */
    private Bitmap rotateBitmap(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap,0 ,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /**
     * Returns null when the extra is absent.
     */
    private String getImageData() {
        return getIntent().getStringExtra("imagePath");
    }

    private void showImage(String imgPath) {
        imageToShow = BitmapFactory.decodeFile(imgPath);
        imageToShow = rotateBitmap(imageToShow);
        previewImage.setImageBitmap(imageToShow);

    }

    private void initView() {
        previewImage = (ImageView) findViewById(R.id.previewImage);
        previewImage.setOnClickListener(this);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        btnRetake = (Button) findViewById(R.id.btnRetake);
        btnRetake.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previewImage:
                goToImageZoomActivity();
                break;
            case R.id.btnSend:
                uploadImage();
                break;
            case R.id.btnRetake:
                returnToCameraA4Activity();
                break;
            default:
                break;
        }

    }

    /**
     * The zoom screen gets the file path rather than the rotated bitmap, so it decodes the file
     * itself.
     */
    private void goToImageZoomActivity() {
        Intent intent = new Intent(SendOrCaptureAgainActivity.this, ZoomActivity.class);
        intent.putExtra("imagePath", imgPath);
        startActivity(intent);
    }

    private void uploadImage() {
        BMHelper.showSpinner(this);
        // Quality 70 on the 0–100 JPEG scale trades some detail for a smaller request body.
        String imgString = BMHelper.encodeToBase64(imageToShow, Bitmap.CompressFormat.JPEG, 70);
        try {

            JSONObject jsonObjectParams = new JSONObject();

            jsonObjectParams.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            jsonObjectParams.put("UserCode", User.getInstance().getUserCode());
            jsonObjectParams.put("Imei", User.getInstance().getImei());
            jsonObjectParams.put("MobileType", User.getInstance().getMobileType());
            jsonObjectParams.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObjectParams.put("DeviceToken", User.getInstance().getDeviceToken());

            // Strips any line breaks from the encoded text so the field carries one unbroken
            // Base64 string.
            jsonObjectParams.put("Image", imgString.replace("\n", ""));

            // The post sits inside the try, so a JSONException while building the parameters means
            // no request is sent at all.
            NetworkManager.getInstance().post("BankOutputImagesUpload.ashx", jsonObjectParams, this,
                    new NetworkManager.NetworkListener() {
                        @Override
                        public void OnSuccess(String jsonString) {
                            BMHelper.hideSpinner(SendOrCaptureAgainActivity.this);
                            try {
                                JSONObject data = new JSONObject(jsonString);
                                int responseCode = data.getInt("ResponseCode");
                                String messageDescription = data.getString("MessageDescription");
                                // Here a ResponseCode of 0 is taken as rejection; any other value
                                // counts as accepted.
                                if (responseCode == 0) {
                                  showFailMessage(messageDescription);
                                } else
                                    goToA4CheckConfirmationActivity(messageDescription);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Network failure only hides the spinner; the user stays on the preview
                        // and can press send again.
                        @Override
                        public void OnFailure(String jsonString) {
                            BMHelper.hideSpinner(SendOrCaptureAgainActivity.this);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message travels under the lowercase key messageDescription, unlike the capitalised key
     * used in the reply.
     */
    private void goToA4CheckConfirmationActivity(String messageDescription){
        Intent intent = new Intent(this,CheckA4ConfirmationSentActivity.class);
        intent.putExtra("messageDescription",messageDescription);
        startActivity(intent);
        finish();

    }

    private void showFailMessage(String messageDescription) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The positive button both dismisses the dialog and sends the user back to capture a new
        // image.
        alertDialogBuilder.setMessage(messageDescription).setPositiveButton("\u05d0\u05e9\u05e8", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                 returnToCameraA4Activity();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Starts a fresh camera screen and finishes this one, so the rejected preview is not left on
     * the back stack.
     */
    private void returnToCameraA4Activity(){

        Intent intent = new Intent(this, CameraA4V2Activity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Overrides the default back behaviour, so back always goes to a new camera screen instead of
     * the previous screen on the stack.
     */
    @Override
    public void onBackPressed() {
        returnToCameraA4Activity();
    }
}
