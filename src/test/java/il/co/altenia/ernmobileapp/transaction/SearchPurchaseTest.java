/*
 * Drives one stored purchase, 7000000, through the search tile after a real login: the empty-field
 * error, a number the backend does not find, the details and payments screens, then a cancel that
 * is declined, one that fails without network, one that succeeds, and one refused as already done.
 * The private search helper types a number and waits for the backend's answer to open a screen;
 * answerCancel taps cancel, checks the question shown and answers it. The final refusal depends on
 * the successful cancel before it.
 */
package il.co.altenia.ernmobileapp.transaction;

import static il.co.altenia.ernmobileapp.phone.Phone.text;
import static il.co.altenia.ernmobileapp.transaction.TransactionTest.tile;
import static il.co.altenia.ernmobileapp.phone.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import il.co.altenia.ernmobileapp.Activity.ConfirmationActivity;
import il.co.altenia.ernmobileapp.Activity.PaymentsActivity;
import il.co.altenia.ernmobileapp.Activity.PurchaseDetailsActivity;
import il.co.altenia.ernmobileapp.Activity.SearchPurchaseActivity;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchPurchaseTest {

    /**
     * Gives the screen the answer opens; for a number that opens nothing, waitForNext fails after
     * its 10 s limit, so callers use it only for numbers expected to be found.
     */
    private static Activity search(Activity search, String number) {
        type(search, R.id.editTextDealNumberHiposiska, number);
        search.findViewById(R.id.buttonSearchHiposiska).performClick();
        return Phone.waitForNext(search);
    }

    /**
     * The closing idle runs the main looper so work posted by the dialog's button runs before the
     * caller checks started activities or the next alert.
     */
    public static void answerCancel(Activity details, int button) {
        details.findViewById(R.id.buttonCancelDeal).performClick();
        assertEquals("האם אתה בטוח שאתה רוצה לבטל את העסקה?", Phone.alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStoredPurchaseIsFoundShownAndCancelledOnce() throws Exception {
        Phone.setUp();
        Activity search = tile(Phone.login("dana", "Dana1234"), R.id.linerLayoutSearchDeal);
        assertEquals(SearchPurchaseActivity.class, search.getClass());
        EditText number = search.findViewById(R.id.editTextDealNumberHiposiska);
        // With the field empty the press sets an error on it instead of searching.
        search.findViewById(R.id.buttonSearchHiposiska).performClick();
        assertNotNull(number.getError());
        // A number the backend lacks brings an alert, whose exact text is not pinned, and starts
        // no screen.
        type(search, R.id.editTextDealNumberHiposiska, "7000099");
        search.findViewById(R.id.buttonSearchHiposiska).performClick();
        assertFalse(Phone.alertMessage().isEmpty());
        assertNull(shadowOf(search).peekNextStartedActivity());

        Activity details = search(search, "7000000");
        assertEquals(PurchaseDetailsActivity.class, details.getClass());
        assertEquals("7000000", details.getTitle().toString());
        // fields and shown are parallel: shown[i] is the text expected in fields[i].
        int[] fields = {R.id.textViewSumOfTheDeal, R.id.textViewDateOfPayments, R.id.textViewBankNumber, R.id.textViewBranchNumber,
                R.id.textViewAccountNumber, R.id.textViewCheckNumber, R.id.textViewClientId, R.id.textViewNumberOfPayments};
        String[] shown = {"1500.00", "15/01/2027", "12", "345", "123456", "5001", "34567891", "3"};
        for (int i = 0; i < fields.length; i++) assertEquals(shown[i], text(details, fields[i]));

        details.findViewById(R.id.btnPayments).performClick();
        Activity payments = Phone.next(details);
        assertEquals(PaymentsActivity.class, payments.getClass());
        ListView list = payments.findViewById(R.id.paymentsListView);
        // populateItems makes the ListView build its row views; without it getChildCount and
        // getChildAt see no rows.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        String screen = Phone.screen(payments);
        // Phone.screen writes each visible text on its own line with two leading spaces, so this
        // checks the third row's labels and values in order: 500.00 is 1500.00 over 3 payments,
        // 15/03/2027 is two months after 15/01/2027, and check 5003 follows 5001.
        assertTrue(screen, screen.contains("תשלום מס' 3\n  סכום\n  500.00\n  תאריך פירעון\n  15/03/2027\n  מספר צ'ק\n  5003\n"));
        for (int i = 0; i < 3; i++) assertFalse(list.getChildAt(i).findViewById(R.id.editTextCheckNumber).isEnabled());

        // Declining sends nothing and starts nothing.
        answerCancel(details, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(details).peekNextStartedActivity());
        // With the backend stopped, agreeing gets the app's generic failure message and the
        // details screen stays.
        BackendStub.stop();
        answerCancel(details, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Phone.FAILED, Phone.alertMessage());
        // networkBack restarts the backend and points the app at it again, so the same details
        // screen can retry.
        Phone.networkBack();
        answerCancel(details, DialogInterface.BUTTON_POSITIVE);
        Activity done = Phone.waitForNext(details);
        assertEquals(ConfirmationActivity.class, done.getClass());
        assertEquals("עסקה בוטלה בהצלחה", text(done, R.id.textViewHeader));
        assertEquals("מספר אישור: 7000000", text(done, R.id.tvAuthorizationNumber));

        done.findViewById(R.id.buttonAddReport).performClick();
        search = Phone.next(done);
        assertEquals(SearchPurchaseActivity.class, search.getClass());
        details = search(search, "7000000");
        answerCancel(details, DialogInterface.BUTTON_POSITIVE);
        // Searching the same number again and cancelling is refused by the server, and no screen
        // opens.
        assertEquals("העסקה כבר בוטלה", Phone.alertMessage());
        assertNull(shadowOf(details).peekNextStartedActivity());
    }
}
