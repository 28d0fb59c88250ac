package il.co.altenia.ernmobileapp.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import il.co.altenia.ernmobileapp.Activity.Splashscreen;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BMHelper {

    private static final String SUPPORT_PHONE_URI = "tel:035550100";

    /**
     * Screens whose long side is under this many times their short side count as wide.
     */
    private static final double WIDE_SCREEN_MAX_ASPECT = 1.8;

    private static final int MAX_IMEI_DIGITS = 15;

    private static Dialog spinnerDialog;

    public static void showAlert(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("אישור", null)
                .show();
    }

    /**
     * Shows one non-cancelable progress dialog; a spinner already showing is dismissed first.
     */
    public static void showSpinner(Activity activity) {
        hideSpinner(activity);
        if (activity.isFinishing()) {
            return;
        }
        spinnerDialog = new Dialog(activity);
        spinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinnerDialog.setContentView(new ProgressBar(activity));
        spinnerDialog.setCancelable(false);
        if (spinnerDialog.getWindow() != null) {
            spinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        spinnerDialog.show();
    }

    public static void hideSpinner(Activity activity) {
        if (spinnerDialog == null) {
            return;
        }
        try {
            if (spinnerDialog.isShowing()) {
                spinnerDialog.dismiss();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        spinnerDialog = null;
    }

    /**
     * Base64 without line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * True while User holds a user code and Utils a retailer. Otherwise the app restarts from
     * Splashscreen in a new task, this activity finishes and false is returned.
     */
    public static boolean checkIfSingleTonsValid(Activity activity) {
        Utils utils = Utils.getInstance();
        boolean hasRetailer = utils.getRetailerId() != 0 || utils.getRetailerName() != null;
        if (!TextUtils.isEmpty(User.getInstance().getUserCode()) && hasRetailer) {
            return true;
        }
        Intent intent = new Intent(activity, Splashscreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return false;
    }

    /**
     * Wide means the long side of the display is less than 1.8 times its short side (16:9 and
     * squarer), where CameraV3Activity's full-height check frame fits; taller screens (18:9 and
     * up) take CameraV2NarrowActivity.
     */
    public static boolean isWidthScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide > 0 && (double) longSide / shortSide < WIDE_SCREEN_MAX_ASPECT;
    }

    /**
     * The hex ANDROID_ID as decimal digits, at most 15 of them, so Long.valueOf takes it; "0" when
     * there is no id.
     */
    public static String getDeviceImei(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "0";
        }
        try {
            String digits = new BigInteger(androidId, 16).toString();
            return digits.length() > MAX_IMEI_DIGITS ? digits.substring(0, MAX_IMEI_DIGITS) : digits;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    public static void openDialer(Activity activity) {
        openDialer(activity, SUPPORT_PHONE_URI);
    }

    public static void openDialer(Activity activity, String phoneUri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops one leading 0: "0521234567" gives "521234567".
     */
    public static String removeTheZeroFromPhoneNumber(Context context, String phoneNumber) {
        String phone = phoneNumber.trim();
        return phone.startsWith("0") ? phone.substring(1) : phone;
    }

    /**
     * A mobile number: 10 digits starting with 05.
     */
    public static boolean isPhoneValid(String phone) {
        return phone != null && phone.matches("05\\d{8}");
    }

    public static boolean checkIfEditTextIsEmpty(Context context, EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    /**
     * The server's "yyyy-MM-ddTHH:mm:ss" as "dd/MM/yyyy HH:mm"; other text comes back unchanged.
     */
    public static String showFormattedDate(String serverDate) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(serverDate);
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return serverDate;
        }
    }
}
