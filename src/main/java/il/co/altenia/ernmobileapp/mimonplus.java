/*
 * Displays the mimonplus layout; onCreate only inflates it and binds no views or listeners.
 */
package il.co.altenia.ernmobileapp;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class mimonplus extends AppCompatActivity {
    private EditText editTextSumOfDealMimunPlus;
    private EditText editTextDateOfPaymentMimunPlus;
    private Button buttonSearchlMimunPlus;
    private Button buttonCancelMimunPlus;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimonplus);
    }
}
