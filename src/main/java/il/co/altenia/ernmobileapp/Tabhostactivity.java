/*
 * Hosts three tabs: a main screen, messages and settings. The messages tab uses a custom indicator
 * with an unread-count badge. onCreate stores the activity in a static field so other code can
 * reach it through getInstance and call updateMessages, which works only after the badge view has
 * been bound. On creation it also reads a Message and a ResponseCode from the launching intent:
 * CALL shows a dialog that can open the dialer, and DECL shows a plain alert.
 */
package il.co.altenia.ernmobileapp;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import il.co.altenia.ernmobileapp.Activity.MainActivitys;
import il.co.altenia.ernmobileapp.Activity.MessagesActivity;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;

public class Tabhostactivity extends TabActivity {
    TabHost tabHost;
    TabWidget tabWidget;
    ContextCompat context;
    String[] name = new String[3];
    TextView tvUnreadMessages;

    /**
     * Set in onCreate and null until then; getInstance returns it as is.
     */
    public static Tabhostactivity instance;

    public static Tabhostactivity getInstance() {
        if(instance != null) return instance;

        return null;
    }

    /**
     * 0 hides the badge; any other count is shown as its decimal text, so 3 shows "3".
     */
    public void updateMessages(int newNotificationsNumber){
        if(newNotificationsNumber == 0){
            tvUnreadMessages.setVisibility(View.INVISIBLE);
        } else {
            tvUnreadMessages.setText(newNotificationsNumber + "");
            tvUnreadMessages.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabactivity);
        // Stored before the tabs are built, so getInstance returns this activity for the rest of
        // onCreate.
        instance = this;
        tabHost = getTabHost();
        tabHost = (TabHost)findViewById(android.R.id.tabhost);

        TabHost.TabSpec tabSpec;

        tabSpec = tabHost.newTabSpec("page1");
        tabSpec.setIndicator("", getResources().getDrawable(R.drawable.imgmainselected));
        tabSpec.setContent(new Intent(this, MainActivitys.class));
        tabHost.addTab(tabSpec);

        name[0] = " ראשי";
        name[1] = " הודעות";
        name[2] = " הגדרות";

        tabSpec = tabHost.newTabSpec("page2");
        // The badge lives in this custom indicator layout and stays hidden until updateMessages
        // receives a non-zero count.
        View customView = getLayoutInflater().inflate(R.layout.chat_tab, null);
        tvUnreadMessages = customView.findViewById(R.id.new_notifications);
        tvUnreadMessages.setVisibility(View.INVISIBLE);

        tabSpec.setIndicator(customView);
        tabSpec.setContent(new Intent(this, MessagesActivity.class));
        tabHost.addTab(tabSpec);


        tabSpec = tabHost.newTabSpec("page3");
        tabSpec.setIndicator("", getResources().getDrawable(R.drawable.tabhosselected));
        tabSpec.setContent(new Intent(this, Settings.class));
        tabHost.addTab(tabSpec);

        // Runs after all three addTab calls, since the tab views at indices 0 to 2 exist only once
        // their tabs are added.
        tabHost.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(null);
        tabHost.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(null);
        tabHost.getTabWidget().getChildTabViewAt(2).setBackgroundDrawable(null);

        //show the customer status message passed in the intent, if any
        try{
            Intent oIntent = getIntent();
            final String description = oIntent.getStringExtra("Message");
            String response_code = oIntent.getStringExtra("ResponseCode");

            // A Message without a ResponseCode shows as DECL's does; with neither, nothing shows.
            if ("CALL".equals(response_code)) {
                // An empty message shows no dialog.
                if(!description.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Tabhostactivity.this);
                    builder.setTitle("שגיאה").setMessage(description)
                            .setPositiveButton("התקשר", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The positive button opens the dialer with a fixed number and
                                    // then closes the dialog.
                                    BMHelper.openDialer(Tabhostactivity.this,"tel:" + "035550100");
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("בטל", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } else if ("DECL".equals(response_code) || response_code == null && description != null) {
                BMHelper.showAlert(Tabhostactivity.this, description);
            }
        }catch ( Exception e){
            // Any failure while reading the extras or building the dialog is only printed, and the
            // tabs stay usable.
            e.printStackTrace();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
