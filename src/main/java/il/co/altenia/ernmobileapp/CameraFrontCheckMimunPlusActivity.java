/*
 * Guides the user through photographing a check's front and then its back in a camera preview,
 * with a large frame for the check and a small frame over the frame's bottom sixth. For each shot
 * the raw camera bytes are saved, then the framed region is cut from the saved image, scaled to a
 * fixed size and stored as a PNG; the front shot also yields a strip cut from that bottom sixth.
 * The isFront flag decides which side the next onPictureTaken handles. After the back shot, the
 * three PNGs are decoded, Base64-encoded into one JSON request and posted. The server's answer
 * either opens a confirmation screen or returns to the front shot, and the third rejected or
 * failed upload hands the images to manual entry instead.
 */
package il.co.altenia.ernmobileapp;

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

import il.co.altenia.ernmobileapp.Activity.ConfirmationFromCameraFrontCheckActivity;
import il.co.altenia.ernmobileapp.Activity.InsertCheckManuallyActivity;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.CheckPic;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the shutter button's clicks and the picture callback passed to takePicture arrive here, so
 * a click leads straight to onPictureTaken on the same instance.
 */
public class CameraFrontCheckMimunPlusActivity extends Activity implements View.OnClickListener,Camera.PictureCallback{

    // camera activity for mimun plus
    private Button buttonTakePic;
    private FrameLayout frameLayoutPreview;
    private TextView textViewCheckSide;
    private CameraSurface cameraSurface;
    /**
     * Raw camera files for each side. The crop and strip methods read the image back from these
     * paths, so savePic must run before them.
     */
    private File pictureFileOriginalFront,pictureFileOriginalBack;
    /**
     * PNG outputs that uploadImages decodes. All three exist only after both a front shot (Front,
     * Micr) and a back shot have completed.
     */
    private  File pictureFileFront,pictureFileBack,pictureFileMicr;
    private DisplayMetrics displayMetrics;
    /**
     * Which side the next capture belongs to. It becomes false only after a complete front shot,
     * and every retry path sets it back to true.
     */
    private boolean isFront=true;
    private static final int GET_CONFIRMATION_REQUEST_CODE=122;
    /**
     * borderWidth and borderHeight are set in putYellowRect and then read by putSmallYellowRect.
     */
    private  int screenWidth,screenHeight,borderWidth,borderHeight;
    private ImageView imageViewLargeBorder,imageViewSmallBorder;
    private  byte[]picture;
    /**
     * Index 0 holds the front, 1 the strip and 2 the back. The array is filled only in
     * uploadImages and is reused by sendToInsertCheckManuallyActivity.
     */
    private Bitmap[] croppedPics= new Bitmap[3];
    /**
     * Incremented on every server answer, including success, unreadable responses and network
     * failures. It is never reset while this activity lives.
     */
    private int numberOfTrying=0;
    /**
     * This is 16/9 divided by the screen's width/height, so it is 1.0 on a 1920×1080 display and
     * larger on narrower ones. It stretches the frame height identically on screen and in the
     * crops, keeping the two in step.
     */
    private double ratioAdjustment;
    private boolean isMagnetic;
    private int smallBorderHeight;
    /**
     * Static and set in init. getOutputMediaFile returns null while it is unset.
     */
    private static File picturesBaseDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_front_check);
        // init must run first because it fills displayMetrics, the screen size and
        // ratioAdjustment, which both border methods use.
        init();

        cameraSurface=new CameraSurface(CameraFrontCheckMimunPlusActivity.this);
        frameLayoutPreview.addView(cameraSurface);
        // This must run before putSmallYellowRect, which reads the borderHeight set here.
        putYellowRect();
        putSmallYellowRect();
    }
    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }
    private void putSmallYellowRect() {
        // For example, a borderHeight of 654 gives a strip frame 109 pixels high.
        smallBorderHeight= (int)(borderHeight/6.0);
        imageViewSmallBorder=new ImageView(CameraFrontCheckMimunPlusActivity.this);
        imageViewSmallBorder.setImageDrawable(getResources().getDrawable(R.drawable.border));
        // Only the width and height of these params take effect here; the position comes from setX
        // and setY below.
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams(borderWidth,smallBorderHeight,0,0,WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,0, 0);
        imageViewSmallBorder.setLayoutParams(layoutParams);
        imageViewSmallBorder.setX((float) ((screenWidth-borderWidth)/2.0));
        // With a 1080-pixel screen height and borderHeight 654: (1080+654)/2 = 867, minus 109
        // gives 758. The small frame's bottom edge therefore meets the large frame's bottom edge.
        imageViewSmallBorder.setY((float) ((screenHeight+borderHeight)/2.0)-(float) (borderHeight/6.0));
        frameLayoutPreview.addView(imageViewSmallBorder);
    }

    private void putYellowRect() {

        // On a 1920-pixel-wide screen this is 1440, and the height below is 1440/2.2×1.0 = 654.
        borderWidth=(int)(displayMetrics.widthPixels*0.75);
        borderHeight=(int)(borderWidth/2.2*ratioAdjustment);
        imageViewLargeBorder=new ImageView(CameraFrontCheckMimunPlusActivity.this);
        imageViewLargeBorder.setImageDrawable(getResources().getDrawable(R.drawable.border));

        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams(borderWidth,borderHeight,(int)((screenWidth-borderWidth)/2.0),(int)((screenHeight-borderHeight)/2.0), WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,0, 0);
        imageViewLargeBorder.setLayoutParams(layoutParams);
        imageViewLargeBorder.setX((float) ((screenWidth-borderWidth)/2.0));
        imageViewLargeBorder.setY((float) ((screenHeight-borderHeight)/2.0));
        frameLayoutPreview.addView(imageViewLargeBorder);
    }


    private void init() {
        frameLayoutPreview=(FrameLayout)findViewById(R.id.frameLayoutPreview);
        textViewCheckSide=(TextView)findViewById(R.id.textViewCheckSide);
        buttonTakePic = (Button)findViewById(R.id.buttonTakePic);
        buttonTakePic.setOnClickListener(this);
        picturesBaseDir = getFilesDir();
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth=displayMetrics.widthPixels;
        screenHeight=displayMetrics.heightPixels;
        ratioAdjustment=(1.7777777777777777)/((double)screenWidth/screenHeight);
    }



    @Override
    public void onClick(View view) {

        // The spinner is shown for any click, before the id check. It is hidden on the success
        // paths and in onPictureTaken's catch.
        BMHelper.showSpinner(this);
        if(view.getId() == R.id.buttonTakePic)    //if camera button is clicked
        {
            buttonTakePic.setEnabled(false);// disable camera until image is captured and is saved
            cameraSurface.takePicture(this); //the captured image arrives in onPictureTaken
        }
    }

    /**
     * Re-adding the preview and then the large frame keeps the large frame drawn above the
     * preview. The small frame is not touched and ends up below both in child order. The prompt
     * text follows isFront, so callers must set isFront before calling this.
     */
    private void resetActivity(){
        frameLayoutPreview.removeView(cameraSurface);
        frameLayoutPreview.removeView(imageViewLargeBorder);
        frameLayoutPreview.addView(cameraSurface);
        frameLayoutPreview.addView(imageViewLargeBorder);
        if(isFront)
            textViewCheckSide.setText("צילום חזית השיק\nאנא וודא כי השיק בגבולות המסומנים");
        else
            textViewCheckSide.setText("צילום צד אחורי\nאנא וודא כי השיק בגבולות המסומנים");
    }
    /**
     * Writes the camera bytes unchanged. A failed write reaches onPictureTaken's catch.
     */
    private void savePic() throws IOException {
        // If getOutputMediaFile returns null, the field becomes null and nothing is written.
        // saveCroppedPic's getAbsolutePath then throws, which onPictureTaken catches.
        if(isFront){
            pictureFileOriginalFront=getOutputMediaFile("OriginalFront");
            if (pictureFileOriginalFront == null) {
                return;
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(pictureFileOriginalFront)) {
                    fileOutputStream.write(picture);
                }
            }
        }
        else{
            pictureFileOriginalBack=getOutputMediaFile("OriginalBack");
            if (pictureFileOriginalBack == null) {
                return;
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(pictureFileOriginalBack)) {
                    fileOutputStream.write(picture);
                }
            }
        }
    }
    private void saveCroppedPic() throws IOException {
        Bitmap bm;
        byte[]byte_arr;
        if(isFront){
            // The image is decoded from the file savePic just wrote, not from the in-memory bytes.
            bm=BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        }
        else{
            bm=BitmapFactory.decodeFile(pictureFileOriginalBack.getAbsolutePath());
        }

        int imgWidth=bm.getScaledWidth(displayMetrics);
        int imgHeight=bm.getScaledHeight(displayMetrics);
        // The crop mirrors the on-screen frame: 75% of the width and width/2.2×ratioAdjustment for
        // the height, centred. A 1920×1080 image with ratio 1.0 gives 1440×654 at (240, 213).
        // createBitmap throws if this rectangle falls outside the image.
        int actualImageCropWidth=(int)(imgWidth*0.75);
        int actualImageCropHeight=(int)((actualImageCropWidth/2.2*ratioAdjustment));
        Bitmap croppedImage = Bitmap.createBitmap(bm, (int)((imgWidth-actualImageCropWidth)/2.0), (int)((imgHeight-actualImageCropHeight)/2.0), actualImageCropWidth, actualImageCropHeight);
        bm.recycle();
        // The isMagnetic field only selects the output size in resizeBitmap.
        isMagnetic=false;
        Bitmap  toUpload = resizeBitmap(croppedImage,isMagnetic);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        toUpload.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte_arr = stream.toByteArray();
        toUpload.recycle();
        // A failed write reaches onPictureTaken's catch.
        if(isFront){
            // File names carry a timestamp accurate to the second, so a second Front file written
            // within the same second replaces the first.
            pictureFileFront=getOutputMediaFile("Front");

            if (pictureFileFront == null) {
                return;
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(pictureFileFront)) {
                    fileOutputStream.write(byte_arr);
                }
            }
        }
        else{
            pictureFileBack=getOutputMediaFile("Back");
            if (pictureFileBack == null) {
                return;
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(pictureFileBack)) {
                    fileOutputStream.write(byte_arr);
                }
            }
        }
    }


    private Bitmap resizeBitmap(Bitmap toUpload,boolean isMagnetic) {
        Bitmap toRet;
        if(isMagnetic){
            // The strip's output size.
            toRet=Bitmap.createScaledBitmap(toUpload, 1056, 120, false);
        }
        else{
            // 800×362 keeps roughly the 2.2:1 proportion of the frame when ratioAdjustment is 1.0.
            toRet=Bitmap.createScaledBitmap(toUpload, 800, 362, false);
        }
        return toRet;
    }
    /**
     * A failed crop or write reaches onPictureTaken's catch, so the front is taken again.
     */
    private void saveMagneticStrip() throws IOException {
        // This reads the original front file again, so it must follow savePic.
        Bitmap bm=BitmapFactory.decodeFile(pictureFileOriginalFront.getAbsolutePath());
        int imgWidth=bm.getScaledWidth(displayMetrics);
        int imgHeight=bm.getScaledHeight(displayMetrics);
        int actualImageCropWidth=(int)(imgWidth*0.75);

        int actualImageCropHeight=(int)((actualImageCropWidth/2.2*ratioAdjustment));
        int xPosition=(int)((imgWidth-actualImageCropWidth)/2.0);
        // With the 1440×654 crop: x = 240, y = 867 − 109 = 758, and the strip is 960×109. It spans
        // the frame's bottom sixth and only its left two-thirds.
        int yPosition = (int)((imgHeight+actualImageCropHeight)/2.0)- (int)(actualImageCropHeight*(1.0/6.0));
        int width=(int)(actualImageCropWidth*(2.0/3.0));
        int height = (int)(actualImageCropHeight*(1.0/6.0));
        Bitmap croppedImage = Bitmap.createBitmap(bm,xPosition,yPosition,width,height);
        bm.recycle();
        byte[] byte_arr;
        isMagnetic=true;
        Bitmap  toUpload = resizeBitmap(croppedImage,isMagnetic);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        toUpload.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte_arr = stream.toByteArray();
        toUpload.recycle();
        pictureFileMicr=getOutputMediaFile("Micr");
        if (pictureFileMicr == null) {
            return;
        } else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(pictureFileMicr)) {
                fileOutputStream.write(byte_arr);
            }
        }
    }

    /**
     * Any exception or OutOfMemoryError while processing either side ends in the same alert. The
     * side is not switched in that case: the spinner goes, and the same side is taken again.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try{
            // Kept in a field because savePic writes it from there.
            picture=data;
            if(isFront){
                generateFrontImage();
            }
            else{
                generateBackImage();
            }
        }
        catch(OutOfMemoryError | Exception ex){
            BMHelper.showAlert(CameraFrontCheckMimunPlusActivity.this,"מכשירך לא תומך בפעולה הזו");
            BMHelper.hideSpinner(CameraFrontCheckMimunPlusActivity.this);
            // The preview goes back under the borders, restarting the camera the shot stopped.
            frameLayoutPreview.removeView(cameraSurface);
            frameLayoutPreview.addView(cameraSurface, 0);
            buttonTakePic.setEnabled(true);
        }
    }
    //create the back image
    private void generateBackImage() throws Exception{
        // Only the preview and the large frame are re-added. The small frame stays out of the
        // layout until a retry path adds it back.
        frameLayoutPreview.removeView(cameraSurface);
        frameLayoutPreview.removeView(imageViewLargeBorder);
        frameLayoutPreview.removeView(imageViewSmallBorder);
        frameLayoutPreview.addView(cameraSurface);
        frameLayoutPreview.addView(imageViewLargeBorder);
        buttonTakePic.setEnabled(false);
        savePic();// save the whole image
        saveCroppedPic(); // only the yellow rect from the camera
        buttonTakePic.setEnabled(true);
        BMHelper.hideSpinner(CameraFrontCheckMimunPlusActivity.this);
        cameraSurface.destroyed();
        uploadImages();
    }
    //create front image
    private void generateFrontImage() throws Exception{
        // Order matters: the crop and the strip both read the file that savePic writes. If any
        // step throws, isFront stays true, so the front is taken again.
        savePic();
        saveCroppedPic();
        saveMagneticStrip();
        buttonTakePic.setEnabled(true);// enable camera
        frameLayoutPreview.removeView(cameraSurface);
        frameLayoutPreview.addView(cameraSurface);
        // The side flips only after all three front files have been written.
        isFront=false;
        BMHelper.hideSpinner(CameraFrontCheckMimunPlusActivity.this);
        resetActivity();
    }


    //upload image of check to server
    private void uploadImages() {
        BMHelper.showSpinner(this);
        // uploadImages runs inside onPictureTaken's try, so a decode or null-path failure here
        // ends in that catch.
        croppedPics[0]= BitmapFactory.decodeFile(pictureFileFront.getAbsolutePath());//0-front 1-micr 2-back
        croppedPics[1]= BitmapFactory.decodeFile(pictureFileMicr.getAbsolutePath());
        croppedPics[2]= BitmapFactory.decodeFile(pictureFileBack.getAbsolutePath());

        final JSONObject data = new JSONObject();
        try {
            // A JSONException is only printed. The request is still posted with whatever keys were
            // added before the failure.
            data.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            data.put("UserCode",User.getInstance().getUserCode());
            data.put("Imei",User.getInstance().getImei());
            data.put("MobileType",User.getInstance().getMobileType());
            data.put("MobileVersion",User.getInstance().getMobileVersion());
            data.put("DeviceToken",User.getInstance().getDeviceToken());
            data.put("IsMimunPlus", true);

            data.put("FrontImage",BMHelper.encodeToBase64(croppedPics[0], Bitmap.CompressFormat.PNG, 100));
            data.put("RearImage",BMHelper.encodeToBase64(croppedPics[2], Bitmap.CompressFormat.PNG, 100));
            data.put("MicrImage",BMHelper.encodeToBase64(croppedPics[1], Bitmap.CompressFormat.PNG, 100));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // send the images to the server; a response code of 0 means the scan was rejected
        NetworkManager.getInstance().post("ImagesUpload.ashx", data, CameraFrontCheckMimunPlusActivity.this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {
                BMHelper.hideSpinner(CameraFrontCheckMimunPlusActivity.this);
                try{
                    // Counted before the response is parsed, so an unreadable response also counts
                    // as an attempt.
                    numberOfTrying++;
                    // The first two rejections send the user back to the front shot; the third
                    // opens manual entry.
                    if ((new JSONObject(response)).getInt("ResponseCode") == 0) {
                        if(numberOfTrying>=3){
                            sendToInsertCheckManuallyActivity();
                        }
                        else{
                            BMHelper.showAlert(CameraFrontCheckMimunPlusActivity.this, "סריקה לא תקינה, נסה שנית");
                            // The first call runs with isFront still false; the second, after the
                            // flag is reset, sets the front prompt. The small frame must be
                            // re-added because generateBackImage removed it, and adding it while
                            // still attached would throw.
                            resetActivity();
                            isFront=true;
                            resetActivity();
                            frameLayoutPreview.addView(imageViewSmallBorder);
                        }

                    }
                    else {
                        // Any nonzero code opens the confirmation screen with fixed extras. finish
                        // removes this activity from the back stack.
                        Intent myIntent = new Intent(CameraFrontCheckMimunPlusActivity.this,ConfirmationFromCameraFrontCheckActivity.class);
                        myIntent.putExtra("Confirmation",300); //Optional parameters
                        myIntent.putExtra("IsMimunPlus",true); //Optional parameters
                        myIntent.putExtra("ReturnTo","camera"); //Optional parameters
                        myIntent.putExtra("AuthorizationNumber","");
                        CameraFrontCheckMimunPlusActivity.this.startActivity(myIntent);
                        finish();
                    }
                }
                catch (Exception ex){
                    // The counter was already incremented before parsing, so it is not incremented
                    // again here.
                    if(numberOfTrying>=3){
                        sendToInsertCheckManuallyActivity();
                    }
                    else{
                        isFront=true;
                        resetActivity();
                        frameLayoutPreview.addView(imageViewSmallBorder);
                        BMHelper.showAlert(CameraFrontCheckMimunPlusActivity.this, "סריקה לא תקינה, נסה שנית");
                    }
                }

            }

            @Override
            public void OnFailure(String error) {
                BMHelper.hideSpinner(CameraFrontCheckMimunPlusActivity.this);
                // A toast with fixed text is shown, followed by either manual entry or the retry
                // alert.
                Toast.makeText(CameraFrontCheckMimunPlusActivity.this, "OnFailure", Toast.LENGTH_LONG).show();
                numberOfTrying++;
                if(numberOfTrying>=3){
                    sendToInsertCheckManuallyActivity();
                }
                else{
                    isFront=true;
                    resetActivity();
                    frameLayoutPreview.addView(imageViewSmallBorder);
                    BMHelper.showAlert(CameraFrontCheckMimunPlusActivity.this, "סריקה לא תקינה, נסה שנית");
                }
            }
        });
    }

    //open manual check entry after three failed attempts
    private void sendToInsertCheckManuallyActivity(){
        // Copies indices 0 to 2 into CheckPic in the same front, strip, back order, using whatever
        // decodeFile returned.
        for(int i=0;i<3;i++){
            CheckPic.getInstance().addPicToList(i,croppedPics[i]);// 0-front,1-micr,2-back
        }
        Intent myIntent = new Intent(CameraFrontCheckMimunPlusActivity.this,InsertCheckManuallyActivity.class);
        myIntent.putExtra("Confirmation", 300); //Optional parameters
        myIntent.putExtra("IsMimunPlus", true); //Optional parameters
        myIntent.putExtra("ReturnTo", "camera"); //Optional parameters
        myIntent.putExtra("AuthorizationNumber", "");
        CameraFrontCheckMimunPlusActivity.this.startActivity(myIntent);
        finish();
    }
    private static File getOutputMediaFile(String type){
        // This is null when init has not run.
        if (picturesBaseDir == null) {
            return null;
        }
        File mediaStorageDir = new File(picturesBaseDir, "MyCameraApp");
        // This location is private to the app, so the created images
        // are not accessible to other applications.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the directory cannot be created, null is returned and callers skip the write.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator +type+"_"+ timeStamp + ".png");
    }

}
