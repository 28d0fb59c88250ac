/*
 * Tests of changing the password from the settings tab of dana's logged-in session, and of the
 * change form's local rules. They also cover what happens when the login singletons are gone. The
 * tab host's third tab holds Settings, whose first row opens ChangePasswordActivity. Its result is
 * delivered back by hand, and a transaction sent afterwards shows the session still works.
 */
package il.co.altenia.ernmobileapp.account;

import static il.co.altenia.ernmobileapp.account.LoginTest.answer;
import static il.co.altenia.ernmobileapp.phone.Phone.text;
import static il.co.altenia.ernmobileapp.phone.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import il.co.altenia.ernmobileapp.Activity.ChangePasswordActivity;
import il.co.altenia.ernmobileapp.Activity.Splashscreen;
import il.co.altenia.ernmobileapp.Activity.signloginactivity;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Settings;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.transaction.SearchPurchaseTest;
import il.co.altenia.ernmobileapp.transaction.TransactionTest;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {
    /**
     * Field ids in the form's order. The last column of each refusal row indexes this array to
     * name the field expected to hold the error.
     */
    private static final int[] FIELDS = {R.id.editTextOldPassword, R.id.editTextNewPassword, R.id.editTextNewPasswordConfirmation};
    private TabActivity tabs;

    @Before
    public void logIn() throws Exception {
        Phone.setUp();
        tabs = (TabActivity) Phone.login("dana", "Dana1234");
    }

    private Settings settingsTab() {
        // Settings is expected at tab index 2; the cast fails if the tab order changes.
        tabs.getTabHost().setCurrentTab(2);
        return (Settings) tabs.getLocalActivityManager().getCurrentActivity();
    }

    private Activity openChangePassword(Settings settings) {
        ListView rows = settings.findViewById(R.id.listViewSettings);
        assertEquals("שינוי סיסמה", rows.getAdapter().getItem(0));
        // performItemClick needs a row view, so the adapter builds one for position 0. The click
        // then reaches Settings.onItemClick.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Activity change = Phone.next(settings);
        assertEquals(ChangePasswordActivity.class, change.getClass());
        return change;
    }

    private void fill(Activity change, String old, String fresh, String confirmation) {
        type(change, R.id.editTextOldPassword, old);
        type(change, R.id.editTextNewPassword, fresh);
        type(change, R.id.editTextNewPasswordConfirmation, confirmation);
        // Errors from the previous attempt are cleared, so only those this click sets are seen.
        for (int id : FIELDS) ((EditText) change.findViewById(id)).setError(null);
        change.findViewById(R.id.buttonChangePassword).performClick();
    }

    @Test
    public void aChangeFromSettingsReturnsTheServersMessageAndTheSessionGoesOnWithTheNewPassword() {
        Settings settings = settingsTab();
        Activity change = openChangePassword(settings);
        // Opened from settings, the user code comes filled with the logged-in user and cannot be
        // edited.
        assertEquals("dana", text(change, R.id.textViewUserCode));
        assertFalse(change.findViewById(R.id.textViewUserCode).isEnabled());
        fill(change, "Dana1234", "Dana5678", "Dana5678");
        Phone.waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The result goes to Settings as the system would deliver it. Settings reads the message
        // from the result's extra and shows it.
        shadowOf(settings).receiveResult(change.getIntent(), Activity.RESULT_OK, shadowOf(change).getResultIntent());
        assertEquals("הסיסמה שונתה בהצלחה", answer());

        // A purchase is sent and then cancelled after the change, showing the session goes on with
        // the new password.
        Activity done = TransactionTest.send(TransactionTest.form(tabs, "1500", "34567891", 1, TransactionTest.TODAY));
        Activity details = TransactionTest.find(done, "7000001");
        SearchPurchaseTest.answerCancel(details, DialogInterface.BUTTON_POSITIVE);
        assertEquals("עסקה בוטלה בהצלחה", text(Phone.waitForNext(details), R.id.textViewHeader));
    }

    /** Each rule stops the request in its turn; only then does the server judge the old password. */
    @Test
    public void theRulesStopTheRequestAndARefusedOldPasswordKeepsTheScreen() {
        Activity change = openChangePassword(settingsTab());
        // Each row holds the old password, the new one, the confirmation, and the index into
        // FIELDS of the single field that must show an error. For example, {"Dana1234",
        // "Dana1234", " ", "2"} passes the old and new fields and is refused only at the
        // confirmation.
        String[][] refusals = {
            {"", "", "", "0"}, {"Dana1234", "", "", "1"}, {"Dana1234", "Dana1234", " ", "2"},
            {"dana", "dana", "x", "0"}, {"Dana1234", "dana5678", "x", "1"}, {"Dana1234", "Dana567", "Dana568", "2"}};
        for (String[] refusal : refusals) {
            fill(change, refusal[0], refusal[1], refusal[2]);
            for (int i = 0; i < FIELDS.length; i++) {
                assertEquals(refusal[0] + "/" + refusal[1], i == Integer.parseInt(refusal[3]),
                        ((EditText) change.findViewById(FIELDS[i])).getError() != null);
            }
            // No dialog may be showing, meaning the request never reached the server.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        // A wrong old password that passes every local rule reaches the server, which refuses it;
        // the screen stays open.
        fill(change, "Dana4321", "Dana5678", "Dana5678");
        assertEquals("קוד המשתמש או הסיסמה הקודמת שגויים", answer());
        assertFalse(change.isFinishing());
    }

    /** A user whose login the app no longer holds (as after the process was killed) is sent to the start. */
    @Test
    public void screensWithNoLoginSendTheUserToTheStart() throws Exception {
        // Reflection clears the static instance fields of User and Utils, leaving them empty as a
        // killed process would.
        for (Class<?> singleton : new Class<?>[] {User.class, Utils.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings settings = settingsTab();
        // Opening the tab runs Settings.onResume, whose singleton check finishes the screen and
        // starts Splashscreen.
        assertTrue(settings.isFinishing());
        Activity splash = Phone.next(settings);
        assertEquals(Splashscreen.class, splash.getClass());
        // The flags are compared exactly: a new, cleared task and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getIntent().getFlags());
        Phone.waitFor(splash::isFinishing);
        assertEquals(signloginactivity.class, Phone.next(splash).getClass());
    }
}
