/*
 * Decodes a fixed list of drawables into bitmaps and shows them in a list through
 * FundingPlusTutorialAdapter. The join button opens a chooser for the email intent that
 * HelperEmail builds. On each resume it checks the session through BMHelper, which may restart the
 * app and close this screen.
 */
package il.co.altenia.ernmobileapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Adapters.FundingPlusTutorialAdapter;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.HelperEmail;

import java.util.ArrayList;

/**
 * Explains Funding Plus to a retailer allowed to join, and asks to join by email.
 */
public class FundingPlusTutorialActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int[] TUTORIAL_PICTURES = {
            R.drawable.ern_appexplan_allsize_biz23,
            R.drawable.ern_appexplan_allsize_biz26
    };

    private ListView listViewTutorial;
    private Button buttonJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funding_plus_tutorial);

        ArrayList<Bitmap> pictures = new ArrayList<>();
        for (int picture : TUTORIAL_PICTURES) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), picture);
            // decodeResource returns null for a resource it cannot decode, and such pictures are
            // skipped, so the list may hold fewer items than TUTORIAL_PICTURES.
            if (bitmap != null) {
                pictures.add(bitmap);
            }
        }

        listViewTutorial = (ListView) findViewById(R.id.listViewTutorial);
        listViewTutorial.setAdapter(new FundingPlusTutorialAdapter(this, pictures));

        buttonJoin = (Button) findViewById(R.id.buttonJoin);
        buttonJoin.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only on creation, so coming back after the user or
        // retailer data was lost restarts the app from the splash screen.
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonJoin) {
            try {
                // The chooser wraps the mailto intent; if starting it fails, the error is only
                // logged and the screen stays as it was.
                startActivity(Intent.createChooser(HelperEmail.sendEMail(), "Send Email"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
