/*
 * Robolectric tests of the login screen and password recovery, run against BackendStub. Each test
 * opens login from the choice screen and fills fields through Phone.type. It taps buttons, then
 * reads either the alert through answer() or the started screen through Phone.next or
 * Phone.waitForNext. The tests cover a login that fills Utils, the form's own checks, answers that
 * cannot be read, network loss, a forced password change and recovery by SMS. answer and tap are
 * static so SignUpTest and SettingsPasswordTest can import them.
 */
package il.co.altenia.ernmobileapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static il.co.altenia.ernmobileapp.phone.Phone.text;
import static il.co.altenia.ernmobileapp.phone.Phone.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import il.co.altenia.ernmobileapp.Activity.ChangePasswordActivity;
import il.co.altenia.ernmobileapp.Activity.Forgetpassword;
import il.co.altenia.ernmobileapp.Activity.LoginScreen;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity login;

    @Before
    public void openLogin() throws Exception {
        Phone.setUp();
        Activity choice = Phone.choice();
        choice.findViewById(R.id.buttonLogin).performClick();
        login = Phone.next(choice);
    }

    /** The alert's message, once it shows, after the user taps its OK. */
    static String answer() {
        // The message is read while the dialog still shows; OK is clicked only afterwards.
        String message = Phone.alertMessage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK handler posted, such as starting the next
        // screen, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Taps the view showing this text, as a finger would. */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the text, so a tap can never land on a different view
        // unnoticed.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /**
     * Returns the same login activity so a call can be passed straight to Phone.waitForNext.
     */
    private Activity logIn(String user, String password) {
        type(login, R.id.usereditext, user);
        type(login, R.id.passwordedittext, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void aRightPasswordFillsUtilsAndOpensTheTabs() {
        // Utils is a singleton that the login fills from the server's answer. Each value asserted
        // below must match what the backend answers for dana.
        assertEquals(Tabhostactivity.class, Phone.waitForNext(logIn("dana", "Dana1234")).getClass());
        Utils utils = Utils.getInstance();
        assertEquals(1001, utils.getRetailerId());
        assertEquals("כל-בו הדגמה", utils.getRetailerName());
        assertTrue(utils.isProcessChecks());
        assertEquals(6, utils.getDeferMonthsLimit());
        assertEquals(12, utils.getMaxNumberOfPayments());
        assertEquals(540, utils.getMaxDeferDaysInPayments());
        assertTrue(utils.isReportBouncedChecks() && utils.isReportMimunPlus() && utils.isAllowJoinMimunPlus());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theFormsChecksAndAWrongPasswordKeepTheUserOnLogin() {
        // With both fields empty only the user field gets an error: the checks stop at the first
        // failing field.
        logIn("", "");
        assertNotNull(((EditText) login.findViewById(R.id.usereditext)).getError());
        assertNull(((EditText) login.findViewById(R.id.passwordedittext)).getError());
        ((EditText) login.findViewById(R.id.usereditext)).setError(null);
        logIn("dana", "");
        assertNull(((EditText) login.findViewById(R.id.usereditext)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.passwordedittext)).getError());
        // Only the password's case differs from dana's right one. The server refuses it, an alert
        // shows, and no screen is started.
        logIn("dana", "dana1234");
        assertEquals("קוד משתמש או סיסמה שגויים", answer());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** A retailer whose settings the answer leaves out (moshe's), then no network: login and recovery say it failed. */
    @Test
    public void answersThatCannotBeReadKeepTheUserOutAndSaySo() {
        // moshe's answer lacks the retailer settings, so login must fail with Phone.FAILED instead
        // of opening the tabs.
        logIn("moshe", "Moshe1234");
        assertEquals(Phone.FAILED, answer());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // With BackendStub stopped, every later request fails at the network. Both login and
        // recovery then show Phone.FAILED.
        BackendStub.stop();
        logIn("dana", "Dana1234");
        assertEquals(Phone.FAILED, answer());
        tap(login, "שכחתי סיסמא");
        Activity forget = Phone.next(login);
        type(forget, R.id.companynumberforget, "1001");
        type(forget, R.id.userCodeForget, "dana");
        forget.findViewById(R.id.buttonLogin).performClick();
        assertEquals(Phone.FAILED, answer());
        assertNull(shadowOf(forget).peekNextStartedActivity());
    }

    @Test
    public void aPasswordThatMustChangeIsChangedFromLoginAndTheNewOneLogsIn() {
        // avi's temporary password makes the server demand a change. After the alert, login starts
        // ChangePasswordActivity with the user field empty and editable, unlike the same screen
        // opened from settings.
        logIn("avi", "Temp1234");
        assertEquals("יש להחליף את הסיסמה לפני הכניסה", answer());
        Activity change = Phone.next(login);
        assertEquals(ChangePasswordActivity.class, change.getClass());
        assertTrue(change.findViewById(R.id.textViewUserCode).isEnabled());
        assertEquals("", text(change, R.id.textViewUserCode));
        type(change, R.id.textViewUserCode, "avi");
        type(change, R.id.editTextOldPassword, "Temp1234");
        type(change, R.id.editTextNewPassword, "Avi98765");
        type(change, R.id.editTextNewPasswordConfirmation, "Avi98765");
        change.findViewById(R.id.buttonChangePassword).performClick();
        assertEquals("הסיסמה שונתה בהצלחה", answer());
        assertTrue(change.isFinishing());
        // The change screen's result code and intent are handed to login through receiveResult, as
        // the system would on return. Login then puts "avi" in the user field and clears the
        // password.
        shadowOf(login).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("avi", text(login, R.id.usereditext));
        assertEquals("", text(login, R.id.passwordedittext));
        assertEquals(Tabhostactivity.class, Phone.waitForNext(logIn("avi", "Avi98765")).getClass());
    }

    @Test
    public void aForgottenPasswordIsSentBySmsAndTheLoginScreenSaysSo() {
        tap(login, "שכחתי סיסמא");
        Activity forget = Phone.next(login);
        assertEquals(Forgetpassword.class, forget.getClass());
        // With both fields empty only the company field is refused; once it is filled, only the
        // user code is.
        forget.findViewById(R.id.buttonLogin).performClick();
        assertNotNull(((EditText) forget.findViewById(R.id.companynumberforget)).getError());
        assertNull(((EditText) forget.findViewById(R.id.userCodeForget)).getError());
        type(forget, R.id.companynumberforget, "1002");
        forget.findViewById(R.id.buttonLogin).performClick();
        assertNotNull(((EditText) forget.findViewById(R.id.userCodeForget)).getError());
        type(forget, R.id.userCodeForget, "dana");
        forget.findViewById(R.id.buttonLogin).performClick();
        // Retailer 1002 with user dana is unknown to the server, so the alert shows and the form
        // stays open with nothing started.
        assertEquals("מספר בית העסק או קוד המשתמש אינם מוכרים", answer());
        assertNull(shadowOf(forget).peekNextStartedActivity());

        type(forget, R.id.companynumberforget, "1001");
        forget.findViewById(R.id.buttonLogin).performClick();
        // With the right retailer the form goes back to the login screen, and that screen shows
        // the SMS alert.
        login = Phone.waitForNext(forget);
        assertEquals(LoginScreen.class, login.getClass());
        assertEquals("סיסמה זמנית נשלחה ב-SMS למספר ***4567", answer());
    }
}
