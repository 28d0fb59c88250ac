/*
 * Tests the new-purchase form opened from the home tile after the login in setUp: the payments
 * picker and date dialog, each field check, the payments plan with editable check numbers,
 * approval, refusal, phone-approval and no-network paths, the guarantor field and the sum filter.
 * The static helpers fill the form the way a user does and are shared with SearchPurchaseTest,
 * which uses tile. form types fixed bank details and picks count and date through their dialogs,
 * send presses send and waits for the next screen, and find goes from a confirmation back through
 * the tabs and search to the stored purchase. Each test restarts the backend through Phone.setUp
 * and expects its first approval to carry 7000001.
 */
package il.co.altenia.ernmobileapp.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static il.co.altenia.ernmobileapp.phone.Phone.text;
import static il.co.altenia.ernmobileapp.phone.Phone.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import il.co.altenia.ernmobileapp.Activity.ConfirmationActivity;
import il.co.altenia.ernmobileapp.Activity.PaymentsListActivity;
import il.co.altenia.ernmobileapp.Activity.TransactionActivity;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    /**
     * Read once; dates typed and expected are built from it, so expectations follow the day of the
     * run.
     */
    public static final LocalDate TODAY = LocalDate.now();
    /**
     * The form's fields in the order the send press checks them:
     * eachFormCheckStopsTheRequestUntilTheFormIsValid leaves later fields empty while checking
     * each one, and kept in severalPaymentsAreConfirmedWithTheEditedCheckNumbers is indexed the
     * same way. The guarantor id sits at index 5.
     */
    static final int[] FORM = {R.id.editTextBankNumber, R.id.editTextBranchNumber, R.id.editTextAccountNumber,
            R.id.editTextSumOfTheDeal, R.id.editTextClientId, R.id.editTextGuarantorId, R.id.editTextPhoneNumber,
            R.id.editTextNumberOfPayments, R.id.editTextCheckNumber, R.id.editTextDateOfPayments};

    /**
     * The main tabs reached by the login in setUp, new for each test.
     */
    private Activity tabs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        tabs = Phone.login("dana", "Dana1234");
    }

    /** Taps a home tile of the main tabs: the screen it opens. */
    static Activity tile(Activity tabs, int tile) {
        // Looks up the home tab's activity by its id "page1" instead of the current tab, so the
        // tile can be tapped whichever tab is showing.
        Activity home = ((TabActivity) tabs).getLocalActivityManager().getActivity("page1");
        home.findViewById(tile).performClick();
        return Phone.next(home);
    }

    /**
     * The picker lives in the dialog the tap opens, not in the activity, so it is found through
     * ShadowDialog.getLatestDialog.
     */
    static NumberPicker openPicker(Activity form) {
        form.findViewById(R.id.editTextNumberOfPayments).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerNumOfPayments);
    }

    /**
     * setValue alone changes nothing in the form; the set button commits the count, while the
     * cancel button leaves the field as it was.
     */
    static void payments(Activity form, int count) {
        openPicker(form).setValue(count);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSetNumberPicker).performClick();
    }

    static void date(Activity form, LocalDate day) {
        form.findViewById(R.id.editTextDateOfPayments).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1: 15 March 2027 goes in as
        // (2027, 2, 15).
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date listener run so the field holds the date before the caller reads or sends
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills every field except the guarantor id and returns the form unsent; the count must be
     * picked before the check number and date, matching the dialog order a user follows. The
     * client ids callers pass here keep the guarantor hidden.
     */
    public static Activity form(Activity tabs, String sum, String client, int count, LocalDate day) {
        Activity form = tile(tabs, R.id.linerLayoutDealTransaction);
        type(form, R.id.editTextBankNumber, "12");
        type(form, R.id.editTextBranchNumber, "345");
        type(form, R.id.editTextAccountNumber, "123456");
        type(form, R.id.editTextSumOfTheDeal, sum);
        type(form, R.id.editTextClientId, client);
        type(form, R.id.editTextPhoneNumber, "0501234567");
        payments(form, count);
        type(form, R.id.editTextCheckNumber, "1001");
        date(form, day);
        return form;
    }

    public static Activity send(Activity form) {
        form.findViewById(R.id.buttonSend).performClick();
        return Phone.waitForNext(form);
    }

    /** From the confirmation's Finish through the search tile: the purchase's details. */
    public static Activity find(Activity confirmation, String authorization) {
        // Finish must lead back to the main tabs; the assertion fails here otherwise, before the
        // search tile is tapped.
        confirmation.findViewById(R.id.buttonFinish).performClick();
        Activity tabs = Phone.next(confirmation);
        assertEquals(Tabhostactivity.class, tabs.getClass());
        Activity search = tile(tabs, R.id.linerLayoutSearchDeal);
        type(search, R.id.editTextDealNumberHiposiska, authorization);
        search.findViewById(R.id.buttonSearchHiposiska).performClick();
        return Phone.waitForNext(search);
    }

    /** The send is refused by the check on this field: its error, no request. */
    static void refused(Activity form, int id) {
        EditText field = form.findViewById(id);
        // Clearing the error first makes the following assertion show that this press set it, not
        // an earlier one.
        field.setError(null);
        form.findViewById(R.id.buttonSend).performClick();
        assertNotNull(field.getError());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void onePaymentIsApprovedWithTheServersAuthorizationNumber() {
        Activity form = form(tabs, "1500.50", "34567891", 1, TODAY.plusDays(10));
        assertEquals(TODAY.plusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(form, R.id.editTextDateOfPayments));
        // This client id does not ask for a guarantor, so the field stays hidden.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.editTextGuarantorId).getVisibility());
        NumberPicker picker = openPicker(form);
        // The picker offers 1 to 12 payments without wrapping; choosing 5 and cancelling leaves
        // the field at the committed 1.
        assertEquals(1, picker.getMinValue());
        assertEquals(12, picker.getMaxValue());
        assertFalse(picker.getWrapSelectorWheel());
        picker.setValue(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancelNumberPicker).performClick();
        assertEquals("1", text(form, R.id.editTextNumberOfPayments));

        // A single payment goes straight to the confirmation, with no payments list between.
        Activity done = send(form);
        assertEquals(ConfirmationActivity.class, done.getClass());
        assertEquals("עסקה אושרה בהצלחה!", text(done, R.id.textViewHeader));
        assertEquals("מספר אישור: 7000001", text(done, R.id.tvAuthorizationNumber));
        // Adding another report opens a new form with its fields empty.
        done.findViewById(R.id.buttonAddReport).performClick();
        Activity another = Phone.next(done);
        assertEquals(TransactionActivity.class, another.getClass());
        assertEquals("", text(another, R.id.editTextBankNumber));
    }

    @Test
    public void severalPaymentsAreConfirmedWithTheEditedCheckNumbers() {
        // 3000.01 over 3 payments gives three rows; the third is due two months after the first
        // date with check 1003, counted on from the typed 1001.
        Activity list = send(form(tabs, "3000.01", "34567891", 3, TODAY.plusDays(1)));
        assertEquals(PaymentsListActivity.class, list.getClass());
        ViewGroup rows = list.findViewById(R.id.linerLayoutPayments);
        assertEquals(3, rows.getChildCount());
        String screen = Phone.screen(list);
        String due = TODAY.plusDays(1).plusMonths(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(screen, screen.contains("תשלום מס' 3\n  סכום\n  1000.00\n  תאריך פירעון\n  " + due + "\n  מספר צ'ק\n  1003\n"));
        // One row carries the extra 0.01 as 1000.01.
        assertTrue(screen, screen.contains("  1000.01\n"));

        // An empty check number in row 2 is named in the alert; setting it to 1001 repeats row 1's
        // number and gets the duplicate alert instead.
        EditText second = rows.getChildAt(1).findViewById(R.id.editTextCheckNumber);
        second.setText("");
        shadowOf(list).clickMenuItem(R.id.action_confirm);
        assertEquals("אנא הזן מספר צ'ק בתשלום מס' 2", Phone.alertMessage());
        second.setText("1001");
        shadowOf(list).clickMenuItem(R.id.action_confirm);
        assertEquals("מספר הצ'ק בתשלום 1 ומספר הצ'ק בתשלום 2 זהים אנא הזן מספר אחר", Phone.alertMessage());

        // Back from the list starts the form again with every value kept, the hidden guarantor
        // empty.
        list.onBackPressed();
        Activity form = Phone.next(list);
        assertEquals(TransactionActivity.class, form.getClass());
        String[] kept = {"12", "345", "123456", "3000.01", "34567891", "", "0501234567", "3", "1001",
                TODAY.plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))};
        for (int i = 0; i < FORM.length; i++) assertEquals(kept[i], text(form, FORM[i]));

        list = send(form);
        rows = list.findViewById(R.id.linerLayoutPayments);
        ((EditText) rows.getChildAt(0).findViewById(R.id.editTextCheckNumber)).setText("8100");
        shadowOf(list).clickMenuItem(R.id.action_confirm);
        Activity done = Phone.waitForNext(list);
        assertEquals(ConfirmationActivity.class, done.getClass());
        assertEquals("מספר אישור: 7000001", text(done, R.id.tvAuthorizationNumber));
        Activity details = find(done, "7000001");
        assertEquals("8100", text(details, R.id.textViewCheckNumber));
        assertEquals("3", text(details, R.id.textViewNumberOfPayments));
    }

    @Test
    public void aPlanTheServerRefusesWithoutACodeShowsItsMessageAtTheTabs() {
        Activity list = send(form(tabs, "3000", "34567891", 2, TODAY.plusDays(1)));
        ViewGroup rows = list.findViewById(R.id.linerLayoutPayments);
        ((EditText) rows.getChildAt(0).findViewById(R.id.editTextCheckNumber)).setText("12345678901");
        shadowOf(list).clickMenuItem(R.id.action_confirm);
        assertEquals(Tabhostactivity.class, Phone.waitForNext(list).getClass());
        assertEquals("מספר הצ'ק בתשלום 1 חסר, שגוי או כפול", Phone.alertMessage());
    }

    @Test
    public void withNoNetworkThePlanAndTheFormStayAndSaySo() {
        Activity list = send(form(tabs, "3000", "34567891", 2, TODAY.plusDays(1)));
        // Stopped after the list opened, so the confirm press fails and the list stays; the alert
        // is dismissed before going back so the form's own alert is the latest one.
        BackendStub.stop();
        shadowOf(list).clickMenuItem(R.id.action_confirm);
        assertEquals(Phone.FAILED, Phone.alertMessage());
        assertNull(shadowOf(list).peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        list.onBackPressed();
        Activity form = Phone.next(list);
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(Phone.FAILED, Phone.alertMessage());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void declinedAndCallCustomersReachTheTabsWithTheServersMessage() {
        // This client is declined and the app lands on the tabs, which the next form is then
        // opened from.
        Activity declined = send(form(tabs, "1500", "123456782", 1, TODAY.plusDays(1)));
        assertEquals(Tabhostactivity.class, declined.getClass());
        assertEquals("העסקה נדחתה: הלקוח אינו מאושר לעסקאות בצ'קים", Phone.alertMessage());

        // A sum of 50000.01 needs phone approval; agreeing only opens the dialer with the call
        // center number, checked through the dial intent's action and data.
        Activity call = send(form(declined, "50000.01", "34567891", 1, TODAY.plusDays(1)));
        assertEquals(Tabhostactivity.class, call.getClass());
        assertEquals("העסקה דורשת אישור טלפוני, אנא התקשר למוקד", Phone.alertMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:035550100", dial.getDataString());
    }

    @Test
    public void eachFormCheckStopsTheRequestUntilTheFormIsValid() {
        Activity form = tile(tabs, R.id.linerLayoutDealTransaction);
        // good[i] is a valid value for FORM[i]; index 7 is null because the count is set through
        // the picker, and the date, beyond good's length, is handled after the loop.
        String[] good = {"12", "345", "01234", "1500", "515000000", "34567891", "0501234567", null, "9999999999"};
        for (int i = 0; i < good.length; i++) {
            refused(form, FORM[i]);
            // Each field is refused while empty, then filled, so the next press reaches the next
            // field's check.
            if (FORM[i] == R.id.editTextNumberOfPayments) payments(form, 1);
            else type(form, FORM[i], good[i]);
        }
        refused(form, R.id.editTextDateOfPayments);
        // Yesterday's date passes the field check but is refused later with an alert.
        date(form, TODAY.minusDays(1));

        // bad[i] breaks FORM[i]'s check: each is typed, refused, then restored to good[i] so later
        // checks are reached; the null entry skips the count.
        String[] bad = {"123", "1234", "1234", "5", "1234567890", "1234567890", "0401234567", null, "12345678901"};
        for (int i = 0; i < bad.length; i++) {
            if (bad[i] == null) continue;
            type(form, FORM[i], bad[i]);
            refused(form, FORM[i]);
            type(form, FORM[i], good[i]);
        }
        form.findViewById(R.id.buttonSend).performClick();
        assertFalse(Phone.alertMessage().isEmpty());
        assertNull(shadowOf(form).peekNextStartedActivity());

        // With today's date the same form is approved; the details show the account typed as 01234
        // as 1234, and the ten-digit check 9999999999 kept.
        date(form, TODAY);
        Activity done = send(form);
        assertEquals(ConfirmationActivity.class, done.getClass());
        Activity details = find(done, "7000001");
        assertEquals("1234", text(details, R.id.textViewAccountNumber));
        assertEquals("9999999999", text(details, R.id.textViewCheckNumber));
    }

    @Test
    public void companyIdsBetweenTheBoundsAskForAGuarantor() {
        Activity form = tile(tabs, R.id.linerLayoutDealTransaction);
        View guarantor = form.findViewById(R.id.editTextGuarantorId);
        // 515000000 is a company id between the bounds, so the guarantor field shows.
        type(form, R.id.editTextClientId, "515000000");
        assertEquals(View.VISIBLE, guarantor.getVisibility());
        type(form, R.id.editTextGuarantorId, "34567891");
        ((EditText) form.findViewById(R.id.editTextClientId)).append("0");
        assertEquals(View.INVISIBLE, guarantor.getVisibility());
        assertEquals("", text(form, R.id.editTextGuarantorId));
    }

    @Test
    public void theSumIsFilteredAsTypedAndSentInAgorot() {
        // Typed key by key, the leading zeros, the eighth whole digit and the third decimal are
        // refused, leaving 1234567.99.
        Activity form = form(tabs, "0012345678.999", "34567891", 1, TODAY);
        assertEquals("1234567.99", text(form, R.id.editTextSumOfTheDeal));
        type(form, R.id.editTextSumOfTheDeal, "10.5");
        ((EditText) form.findViewById(R.id.editTextSumOfTheDeal)).getText().delete(0, 1);
        assertEquals("10.5", text(form, R.id.editTextSumOfTheDeal));

        // 19.99 is sent and read back from the stored purchase unchanged.
        type(form, R.id.editTextSumOfTheDeal, "19.99");
        Activity done = send(form);
        assertEquals("19.99", text(find(done, "7000001"), R.id.textViewSumOfTheDeal));
    }
}
