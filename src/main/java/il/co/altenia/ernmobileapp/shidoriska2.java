package il.co.altenia.ernmobileapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Displays the shidoriska layout; onCreate only inflates it.
 */
public class shidoriska2 extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shidoriska);
    }
}
