/*
 * Robolectric tests of the first choice screen. Each test gets it from Phone.choice() and checks
 * it is signloginactivity. It then taps one of its two buttons, checks which screen opens, and
 * presses back.
 */
package il.co.altenia.ernmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import il.co.altenia.ernmobileapp.Activity.LoginScreen;
import il.co.altenia.ernmobileapp.Activity.RegisterScreen;
import il.co.altenia.ernmobileapp.Activity.signloginactivity;
import il.co.altenia.ernmobileapp.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Activity choice;

    @Before
    public void launch() throws Exception {
        Phone.setUp();
        choice = Phone.choice();
        assertEquals(signloginactivity.class, choice.getClass());
    }

    @Test
    public void loginChoiceOpensLoginAndBackReturnsToTheChoice() {
        choice.findViewById(R.id.buttonLogin).performClick();
        Activity login = Phone.next(choice);
        assertEquals(LoginScreen.class, login.getClass());
        // After back the login screen must be finishing, and Phone.next must then yield the choice
        // screen again rather than some other screen.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(signloginactivity.class, Phone.next(login).getClass());
    }

    @Test
    public void signUpChoiceOpensRegisterAndBackReturnsToTheChoice() {
        choice.findViewById(R.id.buttonRegister).performClick();
        Activity register = Phone.next(choice);
        assertEquals(RegisterScreen.class, register.getClass());
        register.onBackPressed();
        // The register screen is not checked for finishing here, only that back leads to the
        // choice screen.
        assertEquals(signloginactivity.class, Phone.next(register).getClass());
    }
}
