/*
 * Robolectric tests of the home tab: each test logs in through Tabs.login, opens tab 0 with
 * Tabs.tab and acts on the activity it returns. The first test waits for the ads pager's adapter,
 * then pages through it and collects a sampled pixel colour from each loaded picture. The other
 * two tap tiles and check where each user's permissions lead: a grey label with an alert and no
 * new screen, a screen that composes an email, or a tutorial. Phone.waitFor polls conditions,
 * since loading happens off the test's thread.
 */
package il.co.altenia.ernmobileapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import il.co.altenia.ernmobileapp.Activity.FundingPlusNoPermissionActivity;
import il.co.altenia.ernmobileapp.FundingPlusTutorialActivity;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.phone.Phone;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Compared with getCurrentTextColor, which returns a full ARGB int, so the opaque alpha byte
     * FF has to be part of the value.
     */
    private static final int GREY = 0xFFCCCCCC;

    @Test
    public void adsPagerHoldsOnePagePerAdEachShowingItsPicture() throws Exception {
        Activity home = Tabs.tab(Tabs.login("dana", "Dana1234"), 0);
        ViewPager pager = home.findViewById(R.id.pager);
        // The adapter arrives only once the ads have loaded, so reading getCount before this would
        // dereference null.
        Phone.waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // A set, so the same picture seen again from a neighbouring page adds nothing; the final
        // equals ignores the TreeSet's ordering.
        Set<String> colours = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            // false jumps straight to the page with no smooth-scroll animation to wait out.
            pager.setCurrentItem(i, false);
            int before = colours.size();
            Phone.waitFor(() -> {
                for (int c = 0; c < pager.getChildCount(); c++) {
                    // The pager also keeps neighbouring pages as children, so every child is
                    // scanned; drawables that are not bitmaps yet are skipped.
                    if (((ImageView) pager.getChildAt(c)).getDrawable() instanceof BitmapDrawable) {
                        // toHexString of a negative ARGB int gives all eight digits, so an opaque
                        // pixel such as 0xFF1565C0 becomes "ff1565c0".
                        colours.add(Integer.toHexString(((BitmapDrawable) ((ImageView) pager.getChildAt(c)).getDrawable()).getBitmap().getPixel(2, 2)));
                    }
                }
                // Neighbours may already have supplied every colour, so reaching 3 also ends the
                // wait; otherwise this page would never add one.
                return colours.size() > before || colours.size() == 3;
            });
        }
        assertEquals(Set.of("ff1565c0", "ff2e7d32", "ffc62828"), colours);
    }

    @Test
    public void retailerWithoutPermissionsSeesTheGreyLabelTheAlertAndAsksToJoinByEmail() throws Exception {
        Activity home = Tabs.tab(Tabs.login("rina", "Rina1234"), 0);
        assertEquals(GREY, ((TextView) home.findViewById(R.id.textViewCheckReport)).getCurrentTextColor());
        home.findViewById(R.id.linerLayoutCheckReport).performClick();
        // The tap shows an alert with this text instead of opening a screen, which the null on the
        // next line confirms.
        assertEquals("אין הרשאה לשירות", Phone.alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        Activity noPermission = tap(home, R.id.linerLayoutFundingPlus);
        assertEquals(FundingPlusNoPermissionActivity.class, noPermission.getClass());
        noPermission.findViewById(R.id.buttonExtraDetails).performClick();
        // The button starts a chooser whose EXTRA_INTENT carries the real SENDTO email intent,
        // unpacked below.
        Intent chooser = shadowOf(noPermission).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@company.example", email.getDataString());
    }

    @Test
    public void retailerAllowedToJoinFundingPlusGetsTheJoinTutorial() throws Exception {
        Activity home = Tabs.tab(Tabs.login("yossi", "Yossi1234"), 0);
        assertEquals(FundingPlusTutorialActivity.class, tap(home, R.id.linerLayoutFundingPlus).getClass());
    }

    /**
     * Clicks the tile and returns whatever activity Phone.next reports as started from home.
     */
    private static Activity tap(Activity home, int tile) {
        home.findViewById(tile).performClick();
        return Phone.next(home);
    }
}
