/*
 * Shows a zoomable image from a file path passed in the launching intent under "imagePath".
 * onCreate hands the path both to Picasso and to showImage. showImage decodes the file itself,
 * turns it a quarter turn clockwise and sets the result on the same view.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import il.co.altenia.ernmobileapp.Helpers.TouchImageView;
import il.co.altenia.ernmobileapp.R;

public class ZoomActivity extends AppCompatActivity {

    private TouchImageView imgToZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);

        imgToZoom = findViewById(R.id.imgToZoom);

        String imagePath = getIntent().getStringExtra("imagePath");

        // Picasso loads asynchronously, while showImage below runs right away on the main thread.
        Picasso.get().load(imagePath).into(imgToZoom);
        showImage(imagePath);



    }
    private void showImage(String imagePath) {
        // decodeFile returns null when the file cannot be read, and rotateBitmap then fails on
        // source.getWidth().
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        bitmap = rotateBitmap(bitmap);
        imgToZoom.setImageBitmap(bitmap);
    }

    /**
     * Turns the bitmap 90 degrees clockwise with filtering, so a 400x300 source comes back
     * 300x400.
     */
    private Bitmap rotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }



}
