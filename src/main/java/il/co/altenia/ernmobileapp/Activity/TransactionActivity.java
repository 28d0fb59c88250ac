/*
 * Collects a single bank-check deal on one form, checks it locally, sends it to the server's
 * ProcessTransaction.ashx endpoint and moves to a result screen chosen by the reply. onClick is
 * the hub: the send button runs the empty-field checks, then transactionValidation runs the format
 * and date checks, and only then does transaction build the JSON request. The payment count and
 * due date are never typed; they come from a number-picker dialog and a date-picker dialog, and
 * onDateSet fills datePicked from the date picker. validateDate must run before
 * findTheTransactionType, because it sets the today field that the type choice compares against.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the send button and the two picker fields, and its
 * own date listener for the due-date dialog.
 */
public class TransactionActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    //Objects
    private Button buttonSend;
    /**
     * Rebuilt on every tap of the payment-count field, so it holds only the latest dialog, which
     * its own buttons dismiss.
     */
    private Dialog numberPickerNumOfPaymentsDialog;

    /**
     * Filled in init with the current date, then refreshed by validateDate each time the send path
     * checks the due date.
     */
    private Calendar calendar;
    private int yearToday, monthToday, dayToday;

    /**
     * Created anew on each tap of the due-date field; this activity receives the chosen date
     * through onDateSet.
     */
    private DatePickerDialog datePickerDateOfPaymentDialog;

    //EditText
    private EditText editTextBankNumber, editTextBranchNumber, editTextAccountNumber, editTextDateOfPayments;
    private EditText editTextSumOfTheDeal, editTextClientId, editTextGuarantorId;
    private EditText editTextPhoneNumber, editTextNumberOfPayments, editTextCheckNumber;

    /**
     * Built in init and set only on the deal-sum field, limiting it to a positive amount with at
     * most seven whole digits and two decimals.
     */
    private InputFilter filter;

    //String
    private String datePickedText;

    /**
     * Set from the server reply: a one-payment success forwards it to ConfirmationActivity, and on
     * failure it is read from the error body before the message.
     */
    private String authorizationNumber;

    //Date
    private Date datePicked, today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        //Arrow button to back activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init must run right after setContentView, since it looks up the views that the intent
        // extras are written into below.
        init();

        // Prefills each field from intent extras whose keys match those this screen sends to
        // PaymentsListActivity; any exception here only leaves the form partly filled.
        try {
            Intent intent = getIntent();
            //Get the parameters
            editTextBankNumber.setText(intent.getStringExtra("BankNumber"));
            editTextBranchNumber.setText(intent.getStringExtra("BranchNumber"));
            editTextAccountNumber.setText(intent.getStringExtra("AccountNumber"));
            editTextSumOfTheDeal.setText(intent.getStringExtra("SumOfTheDeal"));
            editTextClientId.setText(intent.getStringExtra("ClientId"));
            editTextGuarantorId.setText(intent.getStringExtra("GuarantorId"));
            editTextPhoneNumber.setText(intent.getStringExtra("PhoneNumber"));
            editTextNumberOfPayments.setText(intent.getStringExtra("NumberOfPayments"));
            editTextCheckNumber.setText(intent.getStringExtra("CheckNumber"));
            editTextDateOfPayments.setText(intent.getStringExtra("DateOfPayments"));

            // A prefilled due date never passes through onDateSet, so it is parsed here with the
            // dd/MM/yyyy pattern into datePicked; without this, validateDate would have no picked
            // date to compare.
            if (!editTextDateOfPayments.getText().toString().equals("")) {
                String date = editTextDateOfPayments.getText().toString();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

                try {
                    datePicked = simpleDateFormat.parse(date);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one right after onCreate.
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen; true is returned for every item, so no item
        // is passed on.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void transaction() {

        // The spinner shown here is hidden at the start of both OnSuccess and OnFailure.
        BMHelper.showSpinner(this);

        JSONObject jsonObject = new JSONObject();

        try {
            // Credentials and device details come from the User singleton and go with every
            // request.
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Password", User.getInstance().getPassword());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());

            // The sum is sent in hundredths, rounded to the nearest whole unit: 12.5 gives 1250.0,
            // then 1250. The input filter allows at most two decimals, so rounding only absorbs
            // floating-point error.
            int totalSum = (int) Math.round(Double.parseDouble(editTextSumOfTheDeal.getText().toString()) * 100.0);

            //Transaction API parameters
            jsonObject.put("ErnMId", Utils.getInstance().getRetailerId());
            jsonObject.put("BankNumber", Integer.parseInt(editTextBankNumber.getText().toString()));
            jsonObject.put("BranchNumber", Integer.parseInt(editTextBranchNumber.getText().toString()));
            // Account and check numbers can hold ten digits, which may exceed int range
            // (9999999999 is above 2147483647), so they are parsed as long.
            jsonObject.put("AccountNumber", Long.parseLong(editTextAccountNumber.getText().toString()));
            jsonObject.put("ServiceId", 3);
            // Depends on the today field that validateDate set on the way here.
            jsonObject.put("TransactionType", findTheTransactionType());
            jsonObject.put("TotalSum", totalSum);
            jsonObject.put("NumberOfPayments", Integer.parseInt(editTextNumberOfPayments.getText().toString()));
            jsonObject.put("CustId", Integer.parseInt(editTextClientId.getText().toString()));
            // An empty guarantor field fails to parse and is sent as 0. The field is empty
            // whenever it is hidden for a non-company client.
            try {
                jsonObject.put("GuarantorId", Integer.parseInt(editTextGuarantorId.getText().toString()));
            } catch (Exception e){
                jsonObject.put("GuarantorId", 0);
            }
            jsonObject.put("PhoneNumber", BMHelper.removeTheZeroFromPhoneNumber(this, editTextPhoneNumber.getText().toString()));
            jsonObject.put("PaymentNumber", 1);
            jsonObject.put("CheckNumber", Long.parseLong(editTextCheckNumber.getText().toString()));
            // The due date goes out as ddMMyyyy digits, so 05/03/ plus the year becomes 0503 plus
            // the year, the same form onDateSet builds.
            datePickedText = removeSlashes(editTextDateOfPayments.getText().toString());
            jsonObject.put("DueDate", datePickedText);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //network call
        NetworkManager.getInstance().post("ProcessTransaction.ashx", jsonObject, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {

                BMHelper.hideSpinner(TransactionActivity.this);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String responseCode = jsonObject.getString("ResponseCode");

                    // CALL and DECL both hand the server message and the code to Tabhostactivity
                    // and close this form.
                    if (responseCode.equals("CALL")) {
                        String message = jsonObject.getString("Message");

                        //Move to the call to support screen
                        Intent intentToSupport = new Intent(TransactionActivity.this, Tabhostactivity.class);
                        intentToSupport.putExtra("Message", message);
                        intentToSupport.putExtra("ResponseCode", responseCode);
                        startActivity(intentToSupport);
                        finish();

                    } else if (responseCode.equals("DECL")) {
                        String message = jsonObject.getString("Message");

                        //Move to the call to support screen
                        Intent intentToSupport = new Intent(TransactionActivity.this, Tabhostactivity.class);
                        intentToSupport.putExtra("Message", message);
                        intentToSupport.putExtra("ResponseCode", responseCode);
                        startActivity(intentToSupport);
                        finish();

                    } else {

                        // Any other code counts as accepted; the branch depends on the payment
                        // count still shown on the form.
                        if (Integer.parseInt(editTextNumberOfPayments.getText().toString()) > 1) {
                            //move to the details to do confirmation screen
                            Intent intent = new Intent(TransactionActivity.this, PaymentsListActivity.class);
                            intent.putExtra("Response", response); //Send the response to the next activity
                            // The whole reply and every form value are passed on, so the next
                            // screen receives both the server's payment data and the values
                            // entered here.
                            intent.putExtra("OnlyToShow", false);
                            intent.putExtra("BankNumber", editTextBankNumber.getText().toString());
                            intent.putExtra("BranchNumber", editTextBranchNumber.getText().toString());
                            intent.putExtra("AccountNumber", editTextAccountNumber.getText().toString());
                            intent.putExtra("SumOfTheDeal", editTextSumOfTheDeal.getText().toString());
                            intent.putExtra("ClientId", editTextClientId.getText().toString());
                            intent.putExtra("GuarantorId", editTextGuarantorId.getText().toString());
                            intent.putExtra("PhoneNumber", editTextPhoneNumber.getText().toString());
                            intent.putExtra("NumberOfPayments", editTextNumberOfPayments.getText().toString());
                            intent.putExtra("CheckNumber", editTextCheckNumber.getText().toString());
                            intent.putExtra("DateOfPayments", editTextDateOfPayments.getText().toString());

                            startActivity(intent);
                            // finish on each result path removes the form from the back stack, so
                            // back does not return to it.
                            finish();


                        } else {
                            // A one-payment success must hold AuthorizationNumber and Message. If
                            // either is missing, the JSONException below is printed and the user
                            // stays here with the spinner hidden.
                            authorizationNumber = jsonObject.getString("AuthorizationNumber");

                            //Get the error message
                            String message = jsonObject.getString("Message");

                            //Move to the details to do confirmation screen
                            Intent intent = new Intent(TransactionActivity.this, ConfirmationActivity.class);
                            intent.putExtra("Confirmation", 300); //Send the 300 code success
                            intent.putExtra("AuthorizationNumber", authorizationNumber);
                            startActivity(intent);
                            finish();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String errorMessage) {

                BMHelper.hideSpinner(TransactionActivity.this);

                // The user stays on the filled form and is told why: the server's message, or,
                // for an answer that does not hold one (no network, say), that something failed.
                String responseCode;
                try {
                    JSONObject jsonObject = new JSONObject(errorMessage);
                    // ResponseCode and AuthorizationNumber are read before Message, so a body
                    // missing either one also ends in the general alert below.
                    responseCode = jsonObject.getString("ResponseCode");
                    authorizationNumber = jsonObject.getString("AuthorizationNumber");
                    //Get the error message
                    String message = jsonObject.getString("Message");
                    BMHelper.showAlert(TransactionActivity.this, message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    BMHelper.showAlert(TransactionActivity.this, "\u05e1\u05dc\u05d9\u05d7\u05d4, \u05e0\u05ea\u05e7\u05dc\u05e0\u05d5 \u05d1\u05d1\u05e2\u05d9\u05d4");
                }


            }
        });
    }

    /**
     * Looks up every view, wires the listeners, installs the sum filter and records today's date;
     * onCreate calls it before any field is read.
     */
    private void init() {
        //EditText
        editTextBankNumber = (EditText) findViewById(R.id.editTextBankNumber);
        editTextBranchNumber = (EditText) findViewById(R.id.editTextBranchNumber);
        editTextAccountNumber = (EditText) findViewById(R.id.editTextAccountNumber);
        editTextSumOfTheDeal = (EditText) findViewById(R.id.editTextSumOfTheDeal);
        editTextClientId = (EditText) findViewById(R.id.editTextClientId);
        editTextGuarantorId = (EditText) findViewById(R.id.editTextGuarantorId);
        // Hidden until the client id looks like a company id; see the text watcher below.
        editTextGuarantorId.setVisibility(View.INVISIBLE);
        editTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
        editTextNumberOfPayments = (EditText) findViewById(R.id.editTextNumberOfPayments);
        // Unfocusable so no keyboard opens; a tap goes to onClick, which opens the picker dialog
        // instead.
        editTextNumberOfPayments.setFocusable(false);
        editTextNumberOfPayments.setOnClickListener(this);
        editTextCheckNumber = (EditText) findViewById(R.id.editTextCheckNumber);
        editTextDateOfPayments = (EditText) findViewById(R.id.editTextDateOfPayments);
        // Same treatment as the payment count: a tap opens the date picker through onClick instead
        // of allowing typing.
        editTextDateOfPayments.setFocusable(false);
        editTextDateOfPayments.setOnClickListener(this);

        //Button
        buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(this);

        /*
            When the customer enters his ID check if the number he entered
            is a number of a company and in this case
            we will make the guarantor ID text field visible.
         */

        editTextClientId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every keystroke and reads the field's current text.
                String id = editTextClientId.getText().toString();

                // Non-company ids also clear the guarantor text, so a value typed earlier is not
                // sent after the field is hidden.
                if (checkIfClientIdIsCompanyId(id)) {
                    editTextGuarantorId.setVisibility(View.VISIBLE);
                } else {

                    editTextGuarantorId.setText("");
                    editTextGuarantorId.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /*
            Filter to prevent the user from adding funny characters to the double field
         */

        filter = new InputFilter() {

            // Whole-number part: the first digit is 1 to 9, then up to six more, so 1234567 passes
            // and 12345678 is refused; a leading 0 such as 05 is refused too.
            final int maxDigitsBeforeDecimalPoint = 7;
            final int maxDigitsAfterDecimalPoint = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the text as it would look after the edit, by replacing dest's dstart to
                // dend range with the new source slice, and tests that candidate against the
                // pattern.
                StringBuilder builder = new StringBuilder(dest);
                builder.replace(dstart, dend, source
                        .subSequence(start, end).toString());
                // The empty string and a lone dot both match, so the field can be cleared or a
                // decimal started; .5 passes, 1.234 does not.
                if (!builder.toString().matches(
                        "(([1-9]{1})([0-9]{0," + (maxDigitsBeforeDecimalPoint - 1) + "})?)?(\\.[0-9]{0," + maxDigitsAfterDecimalPoint + "})?"

                )) {
                    // An invalid deletion (empty source) returns the text it would have removed,
                    // which keeps it: deleting the 1 from 105 would leave 05, so the 1 stays. An
                    // invalid insertion returns empty, which drops the typed characters.
                    if (source.length() == 0)
                        return dest.subSequence(dstart, dend);
                    return "";
                }

                // null tells the framework to accept the edit unchanged.
                return null;
            }

        };

        editTextSumOfTheDeal.setFilters(new InputFilter[]{filter});

        //Get the date today
        calendar = Calendar.getInstance();
        // These values are overwritten by validateDate before they are used in any comparison.
        yearToday = calendar.get(Calendar.YEAR);
        monthToday = calendar.get(Calendar.MONTH);
        dayToday = calendar.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    public void onClick(View v) {
        // One handler serves the send button and both picker fields, chosen by view id.
        switch (v.getId()) {
            // Empty checks run top to bottom and stop at the first empty field, which gets the
            // error and focus; only when all pass does transactionValidation run.
            case R.id.buttonSend:
                //Check the text fields of this screen before sending the data o the server

                if (editTextBankNumber.getText().toString().trim().length() == 0) {
                    editTextBankNumber.setError("\u05de\u05e1\u05e4\u05e8 \u05d1\u05e0\u05e7 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextBankNumber.requestFocus();
                } else if (editTextBranchNumber.getText().toString().trim().length() == 0) {
                    editTextBranchNumber.setError("\u05de\u05e1\u05e4\u05e8 \u05e1\u05e0\u05d9\u05e3 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextBranchNumber.requestFocus();
                } else if (editTextAccountNumber.getText().toString().trim().length() == 0) {
                    editTextAccountNumber.setError("\u05de\u05e1\u05e4\u05e8 \u05d7\u05e9\u05d1\u05d5\u05df \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextAccountNumber.requestFocus();
                } else if (editTextSumOfTheDeal.getText().toString().trim().length() == 0) {
                    editTextSumOfTheDeal.setError("\u05e1\u05db\u05d5\u05dd \u05e2\u05e1\u05e7\u05d4 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextSumOfTheDeal.requestFocus();
                } else if (editTextClientId.getText().toString().trim().length() == 0) {
                    editTextClientId.setError("\u05ea.\u05d6 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextClientId.requestFocus();
                } else if (editTextGuarantorId.getText().toString().trim().length() == 0 && checkIfClientIdIsCompanyId(editTextClientId.getText().toString())) {
                    // The guarantor is required only when the client id passes
                    // checkIfClientIdIsCompanyId, which is also when the field is visible.
                    editTextGuarantorId.setError("\u05ea.\u05d6 \u05e2\u05e8\u05d1 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextGuarantorId.requestFocus();
                } else if (editTextPhoneNumber.getText().toString().trim().length() == 0) {
                    editTextPhoneNumber.setError("\u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextPhoneNumber.requestFocus();
                } else if (editTextNumberOfPayments.getText().toString().trim().length() == 0) {
                    editTextNumberOfPayments.setError("\u05de\u05e1\u05e4\u05e8 \u05ea\u05e9\u05dc\u05d5\u05de\u05d9\u05dd \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextNumberOfPayments.requestFocus();
                } else if (editTextCheckNumber.getText().toString().trim().length() == 0) {
                    editTextCheckNumber.setError("\u05de\u05e1\u05e4\u05e8 \u05e6\u05f3\u05e7 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextCheckNumber.requestFocus();
                } else if (editTextDateOfPayments.getText().toString().trim().length() == 0) {
                    editTextDateOfPayments.setError("\u05ea\u05d0\u05e8\u05d9\u05da \u05e4\u05d9\u05e8\u05e2\u05d5\u05df \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    editTextDateOfPayments.requestFocus();
                } else {
                    //Check the values at all the text fields
                    transactionValidation();
                }

                break;

            case R.id.editTextNumberOfPayments:

                //Open a dialog box that show the options of payments number

                numberPickerNumOfPaymentsDialog = new Dialog(TransactionActivity.this);
                numberPickerNumOfPaymentsDialog.setContentView(R.layout.dialog_number_picker_num_of_payments);
                numberPickerNumOfPaymentsDialog.setTitle("\u05d1\u05d7\u05e8 \u05de\u05e1' \u05ea\u05e9\u05dc\u05d5\u05de\u05d9\u05dd");

                Button updateButton = (Button) numberPickerNumOfPaymentsDialog.findViewById(R.id.buttonSetNumberPicker);
                Button cancelButton = (Button) numberPickerNumOfPaymentsDialog.findViewById(R.id.buttonCancelNumberPicker);

                final NumberPicker numberPickerNumOfPayments = (NumberPicker) numberPickerNumOfPaymentsDialog.findViewById(R.id.numberPickerNumOfPayments);
                // The range runs from 1 up to the maximum from Utils. Wrapping is off, so
                // scrolling stops at the ends instead of jumping from the last value back to 1.
                numberPickerNumOfPayments.setMinValue(1);
                numberPickerNumOfPayments.setMaxValue(Utils.getInstance().getMaxNumberOfPayments());
                numberPickerNumOfPayments.setWrapSelectorWheel(false);

                updateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the update button writes the value; cancel leaves the field as it
                        // was.
                        editTextNumberOfPayments.setText(String.valueOf(numberPickerNumOfPayments.getValue()));
                        numberPickerNumOfPaymentsDialog.dismiss();
                    }

                });

                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        numberPickerNumOfPaymentsDialog.dismiss();
                    }

                });

                //Show the dialog
                numberPickerNumOfPaymentsDialog.show();

                break;

            case R.id.editTextDateOfPayments:

                // The picker always opens on today's date, not on a previously chosen one.
                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);
                int day = now.get(Calendar.DAY_OF_MONTH);

                datePickerDateOfPaymentDialog = new DatePickerDialog(TransactionActivity.this, TransactionActivity.this, year, month, day);
                // The dialog itself is the listener for both buttons, so the positive one reports
                // the chosen date to onDateSet here and the negative one closes it.
                datePickerDateOfPaymentDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "\u05d1\u05d7\u05e8", datePickerDateOfPaymentDialog);
                datePickerDateOfPaymentDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "\u05d1\u05d9\u05d8\u05d5\u05dc", datePickerDateOfPaymentDialog);
                datePickerDateOfPaymentDialog.show();

                break;

        }
    }

    /**
     * This second pass runs only after every required field is non-empty. It checks lengths, phone
     * format and due date in order, marks the first failure, and calls transaction only if all
     * pass. The limits are: bank at most 2 characters, branch at most 3, account 5 to 10, sum at
     * least 2 (so 5 is refused, 10 or .5 pass), client id at most 9, check number at most 10.
     */
    private void transactionValidation() {
        String phone = editTextPhoneNumber.getText().toString().trim();


        if (editTextBankNumber.getText().toString().trim().length() > 2) {
            editTextBankNumber.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05de\u05e1\u05e4\u05e8 \u05d1\u05e0\u05e7 \u05ea\u05e7\u05d9\u05df");
            editTextBankNumber.requestFocus();
        } else if (editTextBranchNumber.getText().toString().trim().length() > 3) {
            editTextBranchNumber.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05de\u05e1\u05e4\u05e8 \u05e1\u05e0\u05d9\u05e3 \u05ea\u05e7\u05d9\u05df");
            editTextBranchNumber.requestFocus();
        } else if (editTextAccountNumber.getText().toString().trim().length() > 10 || editTextAccountNumber.getText().toString().trim().length() < 5) {
            editTextAccountNumber.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05de\u05e1\u05e4\u05e8 \u05d7\u05e9\u05d1\u05d5\u05df \u05ea\u05e7\u05d9\u05df");
            editTextAccountNumber.requestFocus();
        } else if (editTextSumOfTheDeal.getText().toString().trim().length() < 2) {
            editTextSumOfTheDeal.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05e1\u05db\u05d5\u05dd \u05e2\u05e1\u05e7\u05d4 \u05ea\u05e7\u05d9\u05df");
            editTextSumOfTheDeal.requestFocus();
        } else if (editTextClientId.getText().toString().trim().length() > 9) {
            editTextClientId.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05ea.\u05d6 / \u05d7.\u05e4 \u05ea\u05e7\u05d9\u05df");
            editTextClientId.requestFocus();
        } else if (editTextGuarantorId.getText().toString().trim().length() > 9 && editTextClientId.getText().toString().startsWith("5")) {
            // The guarantor length is checked only when the client id starts with 5.
            editTextGuarantorId.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05ea.\u05d6 \u05e2\u05e8\u05d1 \u05ea\u05e7\u05d9\u05df");
            editTextGuarantorId.requestFocus();
        } else if (editTextNumberOfPayments.getText().toString().trim().length() == 0) {
            editTextNumberOfPayments.setError("\u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05e0\u05d9\u05d9\u05d3 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
            editTextNumberOfPayments.requestFocus();
        } else if (!BMHelper.isPhoneValid(phone)) {
            editTextPhoneNumber.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05ea\u05e7\u05d9\u05df");
            editTextPhoneNumber.requestFocus();
        } else if (editTextNumberOfPayments.getText().toString().trim().length() == 0) {
            editTextNumberOfPayments.setError("\u05d0\u05e0\u05d0 \u05de\u05dc\u05d0 \u05de\u05e1\u05e4\u05e8 \u05ea\u05e9\u05dc\u05d5\u05de\u05d9\u05dd \u05ea\u05e7\u05d9\u05df");
            editTextNumberOfPayments.requestFocus();
        } else if (editTextCheckNumber.getText().toString().trim().length() > 10) {
            editTextCheckNumber.setError("\u05d0\u05e0\u05d0 \u05de\u05dc\u05d0 \u05de\u05e1\u05e4\u05e8 \u05e6'\u05e7 \u05ea\u05e7\u05d9\u05df");
            editTextCheckNumber.requestFocus();
        } else if(!validateDate()){
            // A failed date check shows an alert rather than an error on the field.
            BMHelper.showAlert(this, "\u05d0\u05e0\u05d0 \u05d1\u05d7\u05e8 \u05ea\u05d0\u05e8\u05d9\u05da \u05d1\u05d4\u05d5\u05d5\u05d4 \u05d0\u05d5 \u05d1\u05e2\u05ea\u05d9\u05d3");
        } else {

            // validateDate has set today by now, which findTheTransactionType inside transaction
            // relies on.
            transaction();
        }
    }

    /**
     * Turns dd/MM/yyyy text into ddMMyyyy by dropping every slash.
     */
    public String removeSlashes(String s) {
        return s.replace("/", "");
    }

    /**
     * Called when the date dialog's positive button is pressed. It stores the date as local
     * midnight through the Date constructor, whose year counts from 1900 and whose month is
     * zero-based like monthOfYear. That lets it equal the today value built the same way in
     * validateDate.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        Locale locale = new Locale("en", "US");

        //set chosen date in view
        datePicked = new Date(year - 1900, monthOfYear, dayOfMonth);

        // Zero-padded with a fixed US locale so the digits stay ASCII whatever the device locale:
        // day 5 and monthOfYear 2 give 05 and 03, since the month is shifted to 1-based.
        String day = String.format(locale, "%02d", dayOfMonth);
        String month = String.format(locale, "%02d", (monthOfYear + 1));
        String yr = String.format(locale, "%04d", year);


        // This copy of datePickedText is replaced in transaction by the slash-free field text,
        // which has the same value.
        datePickedText = day + month + yr;
        editTextDateOfPayments.setText(day + "/" + month + "/" + yr);

    }

    /**
     * Returns true when datePicked is today or later. Both dates are midnight values from the same
     * constructor, so a pick of today matches equals, while yesterday fails both tests. Any
     * exception inside the try gives false.
     */
    public boolean validateDate() {

        try {
            Calendar c = Calendar.getInstance();
            yearToday = c.get(Calendar.YEAR);
            monthToday = c.get(Calendar.MONTH);
            dayToday = c.get(Calendar.DAY_OF_MONTH);

            today = new Date(yearToday - 1900, monthToday, dayToday);

            return (today.before(datePicked) || today.equals(datePicked));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Maps the form to a type code: more than one payment gives 3 whatever the date, one payment
     * due today gives 1, and one payment on a later day gives 2. It uses today from the last
     * validateDate call.
     */
    private int findTheTransactionType() {

        if (Integer.parseInt(editTextNumberOfPayments.getText().toString()) > 1) {
            return 3;
        } else if (today.equals(datePicked)) {
            return 1;
        } else {
            return 2;
        }

    }

    /**
     * Company test: the text must parse as a number, lie strictly between 510000000 and 589999999
     * and start with 5. For example, 515123456 gives true and 500000000 is below the range and
     * gives false. Empty or non-numeric text throws in parseDouble and gives false.
     */
    private boolean checkIfClientIdIsCompanyId(String id) {

        try {

            Double clientIdNum = Double.parseDouble(id);

            if (clientIdNum > 510000000 && clientIdNum < 589999999 && id.startsWith("5")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }


    }
}
