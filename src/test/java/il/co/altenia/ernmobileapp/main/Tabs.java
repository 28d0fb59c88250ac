package il.co.altenia.ernmobileapp.main;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.phone.Phone;

/** The main tabs after a real login, and the phone's return to them from a screen over them. */
final class Tabs {
    private Tabs() { }

    static TabActivity login(String user, String password) throws Exception {
        Phone.setUp();
        return (TabActivity) Phone.login(user, password);
    }

    static Activity tab(TabActivity tabs, int index) {
        tabs.getTabHost().setCurrentTab(index);
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    static TextView badge(TabActivity tabs) {
        return tabs.findViewById(R.id.new_notifications);
    }

    /** Waits until the badge shows {@code text}, or hides when null. */
    static void waitForBadge(TabActivity tabs, String text) {
        TextView badge = badge(tabs);
        Phone.waitFor(() -> text == null ? badge.getVisibility() != View.VISIBLE
                : badge.getVisibility() == View.VISIBLE && text.contentEquals(badge.getText()));
    }

    /** The screen over the tabs closes and the tabs come back to the front: pause, then resume. */
    static void returnTo(TabActivity tabs, Activity over) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        if (over != null && !over.isFinishing()) over.finish();
        instrumentation.callActivityOnPause(tabs);
        instrumentation.callActivityOnResume(tabs);
    }
}
