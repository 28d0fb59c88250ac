package il.co.altenia.ernmobileapp.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's part, shared by the start command and the tests: a rear camera, Picasso's provider,
 * the backend stand-in from stubs/ started fresh on 127.0.0.1, and the app's server setting
 * pointed at it.
 */
public final class Phone {
    private Phone() { }

    /** What the app says when an answer holds no message of the server's (no network, say). */
    public static final String FAILED = "סליחה, נתקלנו בבעיה";

    /** Call first in every run: each call starts the stand-in anew from its data file. */
    public static void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(PicassoProvider.class);
        networkBack();
    }

    /** Starts the stand-in anew from its data file (after BackendStub.stop(): no network) and points the app at it. */
    public static void networkBack() throws Exception {
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).setString("ServerAddress", BackendStub.start());
    }

    /** Launches the manifest's launcher activity, as the phone's home screen does. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that {@code from} asked for last, as the phone would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity as the phone shows it: turned sideways first when the manifest holds it in landscape. */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            if (context.getPackageManager().getActivityInfo(new ComponentName(context, type), 0).screenOrientation
                    == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) RuntimeEnvironment.setQualifiers("+land");
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the network's answer to lead {@code from} to another screen, and starts that screen. */
    public static Activity waitForNext(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** From the launcher past the splash screen: the login or sign-up choice. */
    public static Activity choice() {
        Activity splash = launch();
        waitFor(splash::isFinishing);
        return next(splash);
    }

    /** From the launcher through the login screen, as a user would: the main tabs it reaches. */
    public static Activity login(String userCode, String password) {
        Activity choice = choice();
        choice.findViewById(R.id.buttonLogin).performClick();
        Activity login = next(choice);
        type(login, R.id.usereditext, userCode);
        type(login, R.id.passwordedittext, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return waitForNext(login);
    }

    /** Types into the field key by key, as a finger would; the field gets the focus (Robolectric reports only what is set on the shadow). */
    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText("");
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog shown last, once it shows. */
    public static String alertMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper and its clock, beside the network's threads, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a person sees on the activity's screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
