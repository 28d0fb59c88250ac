/*
 * Activity that shows a one-row settings list. Tapping row 0 starts ChangePasswordActivity for a
 * result and marks the start as not coming from login. When that screen returns RESULT_OK with a
 * non-empty "MessageDescription" extra, the message is shown in a BMHelper alert. onResume calls
 * BMHelper.checkIfSingleTonsValid each time the screen comes back to the front.
 */
package il.co.altenia.ernmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Activity.ChangePasswordActivity;
import il.co.altenia.ernmobileapp.Adapters.SettingsAdapter;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;

/**
 * The settings tab. Its one row opens ChangePasswordActivity and shows the message it returns.
 */
public class Settings extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * onActivityResult matches this code to tell the password screen's result from any other.
     */
    private static final int CHANGE_PASSWORD_REQUEST_CODE = 1003;
    private static final int ROW_CHANGE_PASSWORD = 0;

    /**
     * settingNames and settingIcons are parallel arrays handed to SettingsAdapter, and their index
     * is the row position. ROW_CHANGE_PASSWORD must therefore stay the index of the password
     * entry.
     */
    private String[] settingNames = {"שינוי סיסמה"};
    private int[] settingIcons = {R.drawable.tabhosselected};

    private ListView listViewSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        listViewSettings = (ListView) findViewById(R.id.listViewSettings);
        listViewSettings.setAdapter(new SettingsAdapter(this, settingNames, settingIcons));
        listViewSettings.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == ROW_CHANGE_PASSWORD) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            // false marks a start from settings; the tests expect the user code then to arrive
            // filled in and locked.
            intent.putExtra("isFromLogin", false);
            startActivityForResult(intent, CHANGE_PASSWORD_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result, or one without data, shows nothing.
        if (requestCode == CHANGE_PASSWORD_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String message = data.getStringExtra("MessageDescription");
            if (message != null && !message.isEmpty()) {
                BMHelper.showAlert(this, message);
            }
        }
    }
}
