/*
 * Tests of sign-up. They cover the terms page and the register form's checks and their order. They
 * send the form to get an SMS code, enter the code in Verfycode, and reach login with the user
 * code filled. Server refusals and network loss are tested by stopping BackendStub and restoring
 * it with Phone.networkBack.
 */
package il.co.altenia.ernmobileapp.account;

import static il.co.altenia.ernmobileapp.account.LoginTest.answer;
import static il.co.altenia.ernmobileapp.account.LoginTest.tap;
import static il.co.altenia.ernmobileapp.phone.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import il.co.altenia.ernmobileapp.Activity.LoginScreen;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;
import il.co.altenia.ernmobileapp.Term;
import il.co.altenia.ernmobileapp.Verfycode;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * The register form's fields in check order; refused compares each field's error against this
     * array.
     */
    private static final int[] FIELDS = {R.id.companynumber, R.id.acountcode, R.id.phonenumber};
    private Activity register;

    @Before
    public void openSignUp() throws Exception {
        Phone.setUp();
        Activity choice = Phone.choice();
        choice.findViewById(R.id.buttonRegister).performClick();
        register = Phone.next(choice);
    }

    /**
     * Ticks the terms box before sending, since an unticked box alone stops the form. Returns the
     * screen the request leads to.
     */
    private Activity signUp(String company, String user, String phone) {
        type(register, R.id.companynumber, company);
        type(register, R.id.acountcode, user);
        type(register, R.id.phonenumber, phone);
        ((CheckBox) register.findViewById(R.id.checkBox)).setChecked(true);
        register.findViewById(R.id.buttonLogin).performClick();
        return Phone.waitForNext(register);
    }

    private Activity sendCode(Activity verify, String code) {
        type(verify, R.id.editTextValidationCode, code);
        verify.findViewById(R.id.buttonValidation).performClick();
        return verify;
    }

    @Test
    public void signUpWithTheSmsCodeLeadsToLoginWithTheUserCode() {
        tap(register, "תנאי השימוש");
        Activity term = Phone.next(register);
        assertEquals(Term.class, term.getClass());
        assertEquals("https://www.company.example/MobileAPIChannel/Legal/tos.html",
                shadowOf((WebView) term.findViewById(R.id.webViewterm)).getLastLoadedUrl());

        Activity verify = signUp("1003", "rina", "0543456789");
        assertEquals(Verfycode.class, verify.getClass());
        assertEquals("קוד אימות נשלח ב-SMS למספר ***6789", answer());
        String sms = BackendStub.lastSms("rina");
        // The code is taken from the last SMS the backend recorded for rina: the text after its
        // last ": ".
        sendCode(verify, sms.substring(sms.lastIndexOf(": ") + 2));
        assertEquals("ההרשמה הושלמה, מספר הטלפון אומת", answer());

        Activity login = Phone.next(verify);
        assertEquals(LoginScreen.class, login.getClass());
        // The user code reaches login filled in, so only the password is typed.
        assertEquals("rina", ((EditText) login.findViewById(R.id.usereditext)).getText().toString());
        type(login, R.id.passwordedittext, "Rina1234");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(Tabhostactivity.class, Phone.waitForNext(login).getClass());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() {
        Activity verify = signUp("1001", "dana", "0501234567");
        answer();
        // A blank code is refused with a field error before any request is made.
        sendCode(verify, " ");
        assertNotNull(((EditText) verify.findViewById(R.id.editTextValidationCode)).getError());
        sendCode(verify, "000000");
        assertEquals("קוד האימות שגוי", answer());
        // With the backend stopped, the same code fails at the network. The screen stays and
        // starts nothing.
        BackendStub.stop();
        sendCode(verify, "000000");
        assertEquals(Phone.FAILED, answer());
        assertFalse(verify.isFinishing());
        assertNull(shadowOf(verify).peekNextStartedActivity());
    }

    /** Each tap stops at the first failing check, in the form's order; the phone rule is the last. */
    @Test
    public void theFormsChecksStopInOrderAndThePhoneIsSentWithoutItsZero() throws Exception {
        refused(R.id.companynumber);
        type(register, R.id.companynumber, "1002");
        refused(R.id.acountcode);
        type(register, R.id.acountcode, "yossi");
        refused(R.id.phonenumber);
        type(register, R.id.phonenumber, "052234567");
        // No field id is 0, so this expects no field error and an alert. The unticked box stops
        // the form even though the nine-digit phone has not been judged yet.
        refused(0);
        assertNotNull(answer());
        ((CheckBox) register.findViewById(R.id.checkBox)).setChecked(true);
        // Once the box is ticked, the nine-digit phone fails its own rule, which is checked after
        // the box.
        refused(R.id.phonenumber);

        type(register, R.id.acountcode, "dana");
        type(register, R.id.phonenumber, "0522345678");
        register.findViewById(R.id.buttonLogin).performClick();
        // Retailer 1002 with user dana is unknown, so the server refuses the sign-up.
        assertEquals("מספר בית העסק או קוד המשתמש אינם מוכרים", answer());
        BackendStub.stop();
        register.findViewById(R.id.buttonLogin).performClick();
        assertEquals(Phone.FAILED, answer());
        // Phone.networkBack restores the backend so the final sign-up reaches it.
        Phone.networkBack();

        // The spaces around the phone are trimmed and its leading zero dropped: " 0522345678 " is
        // sent as "522345678" in phoneWithNoZero.
        Activity verify = signUp("1002", "yossi", " 0522345678 ");
        Intent sent = verify.getIntent();
        assertEquals("522345678", sent.getStringExtra("phoneWithNoZero"));
        assertEquals("yossi", sent.getStringExtra("userCode"));
        assertEquals("1002", sent.getStringExtra("RetailerOrChainId"));
    }

    private void refused(int field) {
        for (int id : FIELDS) ((EditText) register.findViewById(id)).setError(null);
        register.findViewById(R.id.buttonLogin).performClick();
        for (int id : FIELDS) assertEquals(id == field, ((EditText) register.findViewById(id)).getError() != null);
        // An alert must show exactly when no field is refused.
        assertEquals(field == 0, ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(register).peekNextStartedActivity());
    }
}
