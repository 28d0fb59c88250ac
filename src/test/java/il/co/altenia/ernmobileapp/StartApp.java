package il.co.altenia.ernmobileapp;

import android.app.Activity;

import il.co.altenia.ernmobileapp.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric plays the phone, the backend stand-in runs on
 * 127.0.0.1, and the manifest's launcher activity starts; the screen it reaches is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        Activity splash = Phone.launch();
        System.out.println(Phone.screen(splash));
        Phone.waitFor(() -> splash.isFinishing());
        System.out.println(Phone.screen(Phone.next(splash)));
    }
}
