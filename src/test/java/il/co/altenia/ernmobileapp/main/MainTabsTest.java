package il.co.altenia.ernmobileapp.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;

import il.co.altenia.ernmobileapp.Activity.MainActivitys;
import il.co.altenia.ernmobileapp.Activity.MessagesActivity;
import il.co.altenia.ernmobileapp.Settings;
import il.co.altenia.ernmobileapp.Tabhostactivity;
import il.co.altenia.ernmobileapp.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void threeTabsRunTheirScreensAndTheBadgeShowsTheServersUnreadCount() throws Exception {
        TabActivity tabs = Tabs.login("dana", "Dana1234");
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(MainActivitys.class, Tabs.tab(tabs, 0).getClass());
        Tabs.waitForBadge(tabs, "13");
        assertEquals(MessagesActivity.class, Tabs.tab(tabs, 1).getClass());
        assertEquals(Settings.class, Tabs.tab(tabs, 2).getClass());
        assertEquals(Settings.class, tabs.getLocalActivityManager().getActivity("page3").getClass());
    }

    @Test
    public void transactionAnsweredCallOffersTheDialerAndDeclShowsTheAlert() throws Exception {
        Tabs.login("dana", "Dana1234");
        TabActivity call = transactionAnswer("CALL", "העסקה דורשת אישור טלפוני");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("העסקה דורשת אישור טלפוני", Phone.alertMessage());
        shadowOf((Activity) call).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> !dialog.isShowing());
        Intent dial = shadowOf((Activity) call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:035550100", dial.getDataString());

        transactionAnswer("DECL", "העסקה נדחתה");
        assertEquals("העסקה נדחתה", Phone.alertMessage());
    }

    /** TransactionActivity's way back to the tabs with the server's answer. */
    private static TabActivity transactionAnswer(String code, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tabhostactivity.class)
                .putExtra("Message", message).putExtra("ResponseCode", code);
        return Robolectric.buildActivity(Tabhostactivity.class, intent).setup().get();
    }
}
