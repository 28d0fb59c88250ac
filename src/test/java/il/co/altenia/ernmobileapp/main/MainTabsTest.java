/*
 * One Robolectric test checks the main tab host after login: three tabs, the activity class each
 * tab runs, and that the badge shows the unread count "13" while the first tab is open.
 */
package il.co.altenia.ernmobileapp.main;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;

import il.co.altenia.ernmobileapp.Activity.MainActivitys;
import il.co.altenia.ernmobileapp.Activity.MessagesActivity;
import il.co.altenia.ernmobileapp.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The third tab's activity is also registered with the local activity manager under the id
        // "page3".
        assertEquals(Settings.class, tabs.getLocalActivityManager().getActivity("page3").getClass());
    }
}
