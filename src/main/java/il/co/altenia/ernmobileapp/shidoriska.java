package il.co.altenia.ernmobileapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Displays the shidoriska3 layout; onCreate only inflates it.
 */
public class shidoriska extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shidoriska3);
    }
}
