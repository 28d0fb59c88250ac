/*
 * Robolectric tests of the messages tab (tab 1): paging, pull-to-refresh, refresh without a
 * network, read marks, both ways of deleting a message, row recycling and the unread badge. Every
 * test calls open first, which fills the three shared fields; the helpers below read them. Rows
 * are built fresh through the adapter's getView rather than taken from the screen, and each
 * message is identified by the "(n)" its text ends with. Progress is detected by polling with
 * Phone.waitFor, for example until the list reaches an expected count.
 */
package il.co.altenia.ernmobileapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import il.co.altenia.ernmobileapp.Activity.MessageContentActivity;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private TabActivity tabs;
    private Activity messages;
    private ListView list;

    /**
     * Logs in, opens tab 1 and blocks until the first page has loaded with exactly firstPage rows.
     */
    private void open(String user, String password, int firstPage) throws Exception {
        tabs = Tabs.login(user, password);
        messages = Tabs.tab(tabs, 1);
        list = messages.findViewById(R.id.listViewMessages);
        waitForCount(firstPage);
    }

    @Test
    public void listShowsNewestFirstAndScrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        open("dana", "Dana1234", 20);
        // Newest first: 20 rows run from (23) at the top down to (4) at row 19.
        assertEquals("(23)", id(0));
        assertEquals("(4)", id(19));
        // Reaching the end asks for the next page; only 3 messages remain, (3) to (1), giving 23
        // rows.
        scrollToEnd();
        waitForCount(23);
        assertEquals("(3)", id(20));
        assertEquals("(1)", id(22));
        // The page of 3 was the last: the end of the list asks for nothing more.
        Dialog spinner = ShadowDialog.getLatestDialog();
        list.setSelection(0);
        scrollToEnd();
        // A further load would show a new progress dialog, so the latest dialog still being the
        // same one proves nothing was requested.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertEquals(23, list.getCount());
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() throws Exception {
        open("dana", "Dana1234", 20);
        scrollToEnd();
        waitForCount(23);
        list.setSelection(0);
        // A pull is only taken as a refresh while the list is scrolled to its top.
        Phone.waitFor(() -> list.getFirstVisiblePosition() == 0);
        pull(messages.findViewById(R.id.swipeRefresh));
        // Back to 20 rows, not 23, so the refresh replaced the list with page one instead of
        // appending to it.
        waitForCount(20);
        assertEquals("(23)", id(0));
    }

    @Test
    public void aRefreshWithNoNetworkLeavesNoRowOfTheOldListToTap() throws Exception {
        open("dana", "Dana1234", 20);
        // With the backend stopped, the refresh request fails.
        BackendStub.stop();
        pull(messages.findViewById(R.id.swipeRefresh));
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed refresh empties the list rather than keeping rows that could still be tapped.
        assertEquals(0, list.getCount());
    }

    @Test
    public void tappingAMessageShowsItsContentAndMarksItReadOnTheServer() throws Exception {
        open("dana", "Dana1234", 20);
        Tabs.waitForBadge(tabs, "13");
        String text = text(0);
        Activity content = tapRow(0);
        // Row 0 is message 23, passed to the content screen as a string extra.
        assertEquals("23", content.getIntent().getStringExtra("MessageId"));
        WebView webView = content.findViewById(R.id.webView);
        Phone.waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        // The page is loaded as Base64 data, so it is decoded before comparing.
        String html = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
        // fromHtml strips the markup so the row's plain text can be found inside.
        assertTrue(Html.fromHtml(html).toString().contains(text));
        Tabs.returnTo(tabs, content);
        // Reading one unread message drops the badge from 13 to 12.
        Tabs.waitForBadge(tabs, "12");
        waitForCount(20);
        assertEquals(View.GONE, row(0).findViewById(R.id.imageViewNewMessage).getVisibility());
    }

    @Test
    public void deletingFromTheListAsksFirstThenRemovesItThereAndOnTheServer() throws Exception {
        open("dana", "Dana1234", 20);
        row(0).findViewById(R.id.relativeLayoutForDeleteButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("האם אתה בטוח שברצונך למחוק הודעה זו?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Cancelling leaves the list as it was, still topped by (23).
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitFor(() -> !ask.isShowing());
        assertEquals("(23)", id(0));

        row(0).findViewById(R.id.relativeLayoutForDeleteButton).performClick();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(19);
        assertEquals("(22)", id(0));
        // After coming back, the list reloads 20 rows from the server; row 19 now holds (3), which
        // only happens if (23) is gone there too.
        Tabs.returnTo(tabs, null);
        waitForCount(20);
        assertEquals("(22)", id(0));
        assertEquals("(3)", id(19));
    }

    @Test
    public void deletingFromTheContentScreensMenuRemovesItOnTheServerAndFromTheList() throws Exception {
        open("dana", "Dana1234", 20);
        // Row 1 is message 22.
        Activity content = tapRow(1);
        WebView webView = content.findViewById(R.id.webView);
        Phone.waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        shadowOf(content).clickMenuItem(R.id.action_delete_message);
        Phone.waitFor(content::isFinishing);
        Tabs.returnTo(tabs, content);
        // Message 22 was unread, so deleting it lowers the badge from 13 to 12 as reading would.
        Tabs.waitForBadge(tabs, "12");
        waitForCount(20);
        assertEquals("(23)", id(0));
        assertEquals("(21)", id(1));
    }

    @Test
    public void unreadMessagesAreMarkedAndARecycledRowTakesItsNewMessagesMark() throws Exception {
        open("dana", "Dana1234", 20);
        for (int i = 0; i < 20; i++) {
            // The newest 13 rows, (23) down to (11), are unread, matching the badge of 13.
            boolean unread = i < 13;
            View row = row(i);
            // The message's number is used as the failure message, naming the row that broke.
            assertEquals(id(i), unread ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageViewNewMessage).getVisibility());
            assertEquals(unread ? R.drawable.img_notifications_on : R.drawable.img_notifications_off,
                    shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageViewEnvelope)).getDrawable()).getCreatedFromResId());
        }
        // Row 0's unread view is handed back as convertView for read row 19 and then reused for
        // row 0, so the adapter must set the mark both ways on every bind.
        View recycled = list.getAdapter().getView(19, row(0), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.imageViewNewMessage).getVisibility());
        recycled = list.getAdapter().getView(0, recycled, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imageViewNewMessage).getVisibility());
    }

    @Test
    public void readingTheLastUnreadMessageHidesTheBadge() throws Exception {
        // This user has 2 messages, one of them unread.
        open("yossi", "Yossi1234", 2);
        Tabs.waitForBadge(tabs, "1");
        Activity content = tapRow(0);
        Phone.waitFor(() -> shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadData() != null);
        Tabs.returnTo(tabs, content);
        // null means the badge is no longer shown.
        Tabs.waitForBadge(tabs, null);
        waitForCount(2);
        assertEquals(View.GONE, row(0).findViewById(R.id.imageViewNewMessage).getVisibility());
    }

    private void waitForCount(int count) {
        // The adapter is set only after the first load, hence the null check.
        Phone.waitFor(() -> list.getAdapter() != null && list.getCount() == count);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row, independent of what is on
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.textViewMessage)).getText().toString();
    }

    /** The message's number, which the stand-in's texts end with. */
    private String id(int position) {
        String text = text(position);
        // For a text ending in "(23)" this returns "(23)".
        return text.substring(text.lastIndexOf('('));
    }

    private Activity tapRow(int position) {
        // Passes the row, its position and the adapter's id, as a real tap on the list would.
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        Activity content = Phone.next(messages);
        assertEquals(MessageContentActivity.class, content.getClass());
        return content;
    }

    private void scrollToEnd() {
        int last = list.getCount() - 1;
        list.setSelection(last);
        // setSelection takes effect only after layout, so this waits until the last row is
        // visible.
        Phone.waitFor(() -> list.getLastVisiblePosition() >= last);
    }

    /** A finger drags the list's top down and lets go. */
    private static void pull(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share downTime t; the finger goes down at y=20, moves in 20 steps of 20 px to
        // y=420 and lifts at t+440 ms, a 400 px drag.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, 100, 420, 0));
        // Robolectric steps the spinner's animation but draws nothing: report its end as a draw would.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) instanceof ListView ? 1 : 0);
        List<Animation> animations = shadowOf(spinner).getAnimations();
        Phone.waitFor(() -> animations.get(animations.size() - 1).hasEnded());
        // onAnimationEnd is protected in View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }
}
