/*
 * Shows two buttons and sends each tap through one shared onClick by view id: login opens
 * LoginScreen, register opens RegisterScreen, and either way this screen finishes.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.R;

/**
 * The choice between login and sign-up. It closes when either opens, since their Back starts it
 * again.
 */
public class signloginactivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonLogin;
    private Button buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signlogin);

        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonRegister = (Button) findViewById(R.id.buttonRegister);
        // The activity itself listens to both buttons, so onClick has to tell them apart by id.
        buttonLogin.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other id falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.buttonLogin:
                startActivity(new Intent(this, LoginScreen.class));
                finish();
                break;
            case R.id.buttonRegister:
                startActivity(new Intent(this, RegisterScreen.class));
                finish();
                break;
        }
    }
}
