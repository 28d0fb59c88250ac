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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.CameraHelperV2;
import il.co.altenia.ernmobileapp.Helpers.CameraPreview;
import il.co.altenia.ernmobileapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraA4V2Activity extends Activity
    implements View.OnClickListener, Camera.PictureCallback {

  private Camera camera;
  private CameraPreview preview;
  private CameraHelperV2 cameraHelper;

  private FrameLayout cameraPreview;
  private ImageView redRect;

  private DisplayMetrics metrics;

  private File pictureFileOriginalA4;
  private File pictureFileCroppedA4;

  private Button buttonTakePic;

  private byte[] pictureData;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera_a4_v2);

    init();
  }

  private void init() {
    metrics = this.getResources().getDisplayMetrics();

    cameraPreview = findViewById(R.id.cameraPreview);
    redRect = findViewById(R.id.redRect);
    buttonTakePic = findViewById(R.id.buttonTakePic);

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

  private void setAndOpenCamera() {
    // On every resume, the old preview view and the old camera are dropped before opening again,
    // so views never stack and the camera is never opened twice.
    cameraPreview.removeAllViews();
    releaseCamera();

    cameraHelper = new CameraHelperV2(metrics);

    // If the device does not have a camera
    if (!cameraHelper.isDeviceGotCamera(this)) {
      Toast.makeText(this, "לא מצאנו מצלמה במכשיר", Toast.LENGTH_SHORT).show();

      return;
    }

    // If there is no rear camera
    if (cameraHelper.getRearCameraId() == -1) {
      Toast.makeText(this, "לא מצאנו מצלמה אחורית", Toast.LENGTH_SHORT).show();

      return;
    }

    // Open the camera
    camera = cameraHelper.openCamera();

    // Update its settings
    camera.stopPreview();
    camera.setDisplayOrientation(cameraHelper.getCameraDisplayOrientation(this, true));
    camera.setParameters(cameraHelper.getOptimalParameters());
    camera.startPreview();

    // Create a new camera preview
    preview = new CameraPreview(this, camera);

    // Set the preview to the container (FrameLayout)
    cameraPreview.addView(preview);

    // Change preview's size
    changeTheSizeOfThePreview();

    // Change redRect size
    changeTheSizeOfTheRedRect();
  }

  private void changeTheSizeOfTheRedRect() {
    RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) redRect.getLayoutParams();

    relativeParam.width = (int) (metrics.widthPixels * 0.9);
    // Height is width times the square root of 2, which gives the portrait A4 ratio. On a 1080 px
    // wide screen the rect is 972x1374.
    relativeParam.height = (int) (relativeParam.width * Math.sqrt(2));

    redRect.setLayoutParams(relativeParam);
  }

  private void changeTheSizeOfThePreview() {
    if (cameraHelper.isSafeToTakeParams()) {
      double preferredRatio = cameraHelper.getPreviewParamsRatio();

      RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();

      relativeParam.width = metrics.widthPixels;
      // The container takes the full screen width, and its height follows the helper's preview
      // ratio. For example, 1.333 × 1080 gives 1440.
      relativeParam.height = (int) (preferredRatio * metrics.widthPixels);

      cameraPreview.setLayoutParams(relativeParam);
    }
    else {
      Toast.makeText(this, "סליחה, נתקלנו בבעיה", Toast.LENGTH_SHORT).show();
    }
  }

  private void releaseCamera() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  @Override
  public void onClick(View view) {
    // Take a photo and callback "onPictureTaken" when done; without a rear camera there is none.
    if (view.getId() == R.id.buttonTakePic && camera != null) {
      // Disabling the button blocks a second takePicture while one is still running. Success moves
      // on to the next activity; a failure turns it back on with the camera reopened.
      buttonTakePic.setEnabled(false);
      camera.takePicture(null, null, this);
    }
  }

  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
    if (data != null) {
      try {
        pictureData = data;

        savePic();

        saveCroppedPic();
      }
      catch (OutOfMemoryError e) {
        BMHelper.showAlert(this, "no memory");
        setAndOpenCamera();
        buttonTakePic.setEnabled(true);
      }
      catch (Exception e) {
        BMHelper.showAlert(this, e.getMessage());
        setAndOpenCamera();
        buttonTakePic.setEnabled(true);
      }
    }
  }

  private void saveCroppedPic() throws IOException {
    // This reads the file savePic just wrote, so savePic must run first. If savePic got no file,
    // pictureFileOriginalA4 is null and the exception lands in onPictureTaken's catch.
    Bitmap originalBitMap = BitmapFactory.decodeFile(pictureFileOriginalA4.getAbsolutePath());

    // The crop is a landscape A4 box, 90% of the image height, with width equal to height times
    // the square root of 2. For a 4000x3000 image that gives 3818x2700 at x=91, y=150.
    int croppedPhotoHeight = (int) (originalBitMap.getHeight() * 0.9);
    int croppedPhotoWidth = (int) (croppedPhotoHeight * Math.sqrt(2));

    // Each offset centres the crop and needs the bitmap to be at least about 1.27 times as wide as
    // it is high. With a narrower image xPosition goes negative, createBitmap throws, and
    // onPictureTaken shows the message as an alert.
    int yPosition = (originalBitMap.getHeight() - croppedPhotoHeight) / 2;
    int xPosition = (originalBitMap.getWidth() - croppedPhotoWidth) / 2;

    Bitmap croppedPhoto = Bitmap.createBitmap(originalBitMap, xPosition, yPosition, croppedPhotoWidth, croppedPhotoHeight);

    originalBitMap.recycle();

    croppedPhoto = resizeBitmap(croppedPhoto);

    // Encode the image as PNG.
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    croppedPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);

    byte[] resultSave = stream.toByteArray();

    croppedPhoto.recycle();

    // Create an image file name.
    pictureFileCroppedA4 = getOutputMediaFile("CroppedA4");

    if (pictureFileCroppedA4 == null) {
      return;
    }

    // A failed write reaches onPictureTaken's catch.
    try (FileOutputStream fos = new FileOutputStream(pictureFileCroppedA4)) {
      fos.write(resultSave);
    }

    showTheImageToTheUser();
  }

  private void showTheImageToTheUser() {
    Intent intent = new Intent(this, SendOrCaptureAgainActivity.class);

    intent.putExtra("imagePath", pictureFileCroppedA4.getAbsolutePath());

    startActivity(intent);

    finish();
  }

  // Scale to a fixed landscape A4-ratio size
  private Bitmap resizeBitmap(Bitmap original) {
    // 1188/840 is about 1.414, the A4 ratio, so the crop keeps its shape. The output size does not
    // depend on the camera resolution.
    return Bitmap.createScaledBitmap(original, 1188, 840, false);
  }


  private void savePic() throws IOException {
    // Create an image file name.
    pictureFileOriginalA4 = getOutputMediaFile("OriginalA4");

    if (pictureFileOriginalA4 == null) {
      return;
    }

    // A failed write reaches onPictureTaken's catch, before the crop decodes the file.
    try (FileOutputStream fos = new FileOutputStream(pictureFileOriginalA4)) {
      fos.write(pictureData);
    }
  }

  @Override
  protected void onDestroy() {
    releaseCamera();

    super.onDestroy();
  }

  private File getOutputMediaFile(String picName){

    // external storage:
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "MyCameraApp");

    // Create a storage directory if it does not exist
    if (!mediaStorageDir.exists()){
      if (! mediaStorageDir.mkdirs()){
        return null;
      }
    }
    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

    return new File(mediaStorageDir.getPath() + File.separator + picName + "_" + timeStamp + ".png");
  }
}
