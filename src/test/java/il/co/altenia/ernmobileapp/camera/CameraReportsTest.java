/*
 * Robolectric tests of the check, funding-plus and A4 camera flows. Each flow goes from a home
 * tile through the chooser and tutorial to a camera screen. There take() hands the shutter
 * callback a drawn JPEG of a check on a table, and the upload's answer opens a confirmation
 * screen. Two shadows make this possible: DeviceCamera offers a phone's picture sizes and keeps
 * the JPEG callback, and TurningBitmap gives turned bitmaps their pixels. The saved crops are
 * checked for size and for their shares of table, paper and ink pixels. Other tests cover routing
 * by screen height, tutorial flags, having no camera, pausing, and shots that cannot be stored.
 */
package il.co.altenia.ernmobileapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import il.co.altenia.ernmobileapp.Activity.CameraA4Activity;
import il.co.altenia.ernmobileapp.Activity.CameraA4V2Activity;
import il.co.altenia.ernmobileapp.Activity.CameraFrontCheckActivity;
import il.co.altenia.ernmobileapp.Activity.CameraV2Activity;
import il.co.altenia.ernmobileapp.Activity.CameraV2NarrowActivity;
import il.co.altenia.ernmobileapp.Activity.CameraV3Activity;
import il.co.altenia.ernmobileapp.Activity.CaptureTutorialActivity;
import il.co.altenia.ernmobileapp.Activity.CheckA4ConfirmationSentActivity;
import il.co.altenia.ernmobileapp.Activity.ConfirmationFromCameraFrontCheckActivity;
import il.co.altenia.ernmobileapp.Activity.InsertCheckManuallyActivity;
import il.co.altenia.ernmobileapp.Activity.SendOrCaptureAgainActivity;
import il.co.altenia.ernmobileapp.Activity.ZoomActivity;
import il.co.altenia.ernmobileapp.CameraFrontCheckMimunPlusActivity;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.Model.CheckPic;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.mimonplus;
import il.co.altenia.ernmobileapp.phone.Phone;
import il.co.altenia.ernmobileapp.shidoriska;
import il.co.altenia.ernmobileapp.shidoriska2;
import il.co.altenia.ernmobileapp.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

/**
 * By default the screen is 360x640 dp at xxhdpi; tests that need another height override the
 * qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {CameraReportsTest.DeviceCamera.class, CameraReportsTest.TurningBitmap.class})
public class CameraReportsTest {
    // CHECK and FUNDING are the prefixes of the report BackendStub last received, telling a check
    // upload from a funding-plus one. RETRY is the alert for a refused scan.
    private static final String CHECK = "דיווח הצ'ק החוזר התקבל", FUNDING = "הדיווח למימון פלוס התקבל",
            RETRY = "סריקה לא תקינה, נסה שנית";
    // Colours of the drawn photo, which shares() tells apart by green alone. INK's green of 0 is
    // under 45, TABLE's 90 is between 45 and 161, and PAPER's 235 is 162 or more. The wide gaps
    // absorb JPEG error.
    private static final int TABLE = Color.rgb(60, 90, 60), PAPER = Color.rgb(240, 235, 200), INK = Color.BLACK;

    /**
     * The device's camera, offering a phone's sizes: the shutter stops the preview, as a phone's
     * does, and keeps the JPEG callback and the picture size set (take). last: the camera set up last.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * These are static so take() can reach the callback and picture size of whatever camera
         * the screen opened. They hold only the latest shutter press.
         */
        static Camera.PictureCallback jpeg;
        static Camera.Size size;
        static DeviceCamera last;

        @Implementation
        protected Camera.Parameters getParameters() {
            // The instance is recorded here, so last is the camera that most recently asked for
            // its parameters.
            last = this;
            Camera.Parameters parameters = super.getParameters();
            // The size lists use the string form Camera.Parameters parses, so the screen picks
            // among these sizes as it would on a phone.
            parameters.set("picture-size-values", "4032x3024,4032x2268,3840x2160,4032x2016,2160x1080,1920x1080,1440x720,1280x960,1280x720,640x480");
            parameters.set("preview-size-values", "1920x1080,2160x1080,1440x1080,1280x720,1440x720,640x480");
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Stopping the preview on the shutter lets tests see whether the screen starts the
            // preview again after a failed shot.
            stopPreview();
            DeviceCamera.jpeg = jpeg;
            // The size is read after the screen has set it, so take() draws a JPEG of exactly that
            // size.
            size = getParameters().getPictureSize();
        }
    }

    /** Robolectric's legacy bitmaps leave a bitmap made through a turning matrix without pixels: turn them. */
    @Implements(Bitmap.class)
    public static class TurningBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            // With no matrix or an identity matrix, the legacy shadow's plain copy is used.
            if (matrix == null || matrix.isIdentity()) return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
            // The output size comes from the source rectangle mapped through the matrix. A quarter
            // turn of 800x362, for example, gives bounds 362 wide and 800 tall, whose left may be
            // negative.
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            Matrix back = new Matrix();
            // Each output pixel is mapped back through the inverse into the source. Every output
            // pixel therefore gets exactly one source pixel, leaving no gaps.
            matrix.invert(back);
            float[] m = new float[9];
            back.getValues(m);
            Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), source.getConfig());
            int w = out.getWidth(), h = out.getHeight();
            int[] from = new int[width * height], to = new int[w * h];
            source.getPixels(from, 0, width, x, y, width, height);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // The pixel's centre, offset by the bounds' origin, makes output (0,0) the
                    // mapped rectangle's corner even when that corner lies at negative
                    // coordinates.
                    float px = i + .5f + bounds.left, py = j + .5f + bounds.top;
                    int sx = (int) Math.floor(m[0] * px + m[1] * py + m[2]), sy = (int) Math.floor(m[3] * px + m[4] * py + m[5]);
                    // Output pixels that map outside the source stay 0, which is transparent.
                    if (sx >= 0 && sy >= 0 && sx < width && sy < height) to[j * w + i] = from[sy * width + sx];
                }
            }
            out.setPixels(to, 0, w, 0, 0, w, h);
            out.setDensity(source.getDensity());
            return out;
        }
    }

    // The tab host's current activity, holding the home tiles the tests tap.
    private Activity home;

    @Before
    public void login() throws Exception {
        Phone.setUp();
        home = ((ActivityGroup) Phone.login("dana", "Dana1234")).getCurrentActivity();
    }

    @Test
    public void checkReportOnAWideScreenUploadsCropsAndStripAndAddReportReopensTheCamera() {
        // On this 360x640 dp screen the check route picks CameraV3Activity.
        Activity camera = throughTutorial(chooser(R.id.btnFrontCheckCamera));
        assertEquals(CameraV3Activity.class, camera.getClass());
        Activity confirmation = report(camera, false);
        assertEquals(ConfirmationFromCameraFrontCheckActivity.class, confirmation.getClass());
        assertTrue(Phone.screen(confirmation).contains("הצ'ק נסרק בהצלחה"));
        assertTrue(BackendStub.lastReport().startsWith(CHECK));
        // Each size is taken from the newest saved file of its kind: front and back 800x362, the
        // MICR strip 1056x120.
        assertEquals("800x362 1056x120 800x362", size(newest("Front")) + " " + size(newest("Micr")) + " " + size(newest("Back")));
        assertCropsHoldTheCheck();
        confirmation.findViewById(R.id.buttonAddReport).performClick();
        Activity again = Phone.next(confirmation);
        assertEquals(CameraV3Activity.class, again.getClass());
        // The default of true makes a missing extra fail. Adding a report reopens the plain check
        // camera, not funding plus.
        assertFalse(again.getIntent().getBooleanExtra("IsMimunPlus", true));
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    public void narrowScreenThirdRefusedScanLeadsToManualEntryWhoseChecksPrecedeSending() throws Exception {
        Activity camera = throughTutorial(chooser(R.id.btnFrontCheckCamera));
        assertEquals(CameraV2NarrowActivity.class, camera.getClass());
        Activity confirmation = report(camera, false);
        assertCropsHoldTheCheck();
        assertFalse(confirmation.getIntent().getBooleanExtra("IsMimunPlus", true));
        confirmation.findViewById(R.id.buttonAddReport).performClick();
        camera = Phone.next(confirmation);
        assertEquals(CameraV2NarrowActivity.class, camera.getClass());
        // Blank shots, showing the table alone, are refused with RETRY twice and the camera stays.
        // The third refusal opens manual entry.
        for (int i = 0; i < 2; i++) {
            assertNull(report(camera, true));
            assertEquals(RETRY, Phone.alertMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        Activity manual = report(camera, true);
        assertEquals(InsertCheckManuallyActivity.class, manual.getClass());
        assertFalse(manual.getIntent().getBooleanExtra("IsMimunPlus", true));
        List<Bitmap> pics = CheckPic.getInstance().getPics();
        // CheckPic keeps the refused shots as front, MICR and back, in that order, at the crop
        // sizes.
        assertEquals("800x362 1056x120 800x362", size(pics.get(0)) + " " + size(pics.get(1)) + " " + size(pics.get(2)));
        int[] ids = {R.id.editTextBankNumber, R.id.editTextBranchNumber, R.id.editTextAccountNumber, R.id.editTextCheckNumber};
        // Each row gives bank, branch, account and check numbers, then the index into ids of the
        // field that must get the error and the focus, then its text. The last row passes every
        // check. Row five shows the order: every field is too long or too short, yet only the bank
        // field is refused.
        String[][] refusals = {
                {"", "", "", "", "0", "מספר בנק לא הוזן"},
                {"12", "", "", "", "1", "מספר סניף לא הוזן"},
                {"12", "123", "", "", "2", "מספר חשבון לא הוזן"},
                {"12", "123", "12345", "", "3", "מספר שיק לא הוזן"},
                {"123", "1234", "1234", "12345678901", "0", "אנא הזן מספר בנק תקין"},
                {"12", "1234", "1234", "12345678901", "1", "אנא הזן מספר סניף תקין"},
                {"12", "123", "1234", "12345678901", "2", "אנא הזן מספר חשבון תקין"},
                {"12", "123", "12345", "12345678901", "3", "אנא מלא מספר צ'ק תקין"},
                {"12", "123", "12345", "1234567", null, null}};
        // The backend is stopped before the loop, so the send from the last row fails at the
        // network and shows the system error alert.
        BackendStub.stop();
        for (String[] refusal : refusals) {
            for (int i = 0; i < 4; i++) ((EditText) manual.findViewById(ids[i])).setText(refusal[i]);
            manual.findViewById(R.id.buttonSend).performClick();
            // The last row passes the checks and sends, so there is no field error to check.
            if (refusal[4] == null) break;
            EditText field = manual.findViewById(ids[Integer.parseInt(refusal[4])]);
            assertEquals(refusal[5], String.valueOf(field.getError()));
            assertTrue(refusal[5], field.isFocused());
        }
        assertEquals("שגיאה במערכת, אנא פנה לשירות לקוחות בטלפון 03-5550123", Phone.alertMessage());
        // With the network back, the same filled form is sent again and confirmed.
        Phone.networkBack();
        manual.findViewById(R.id.buttonSend).performClick();
        assertEquals(ConfirmationFromCameraFrontCheckActivity.class, Phone.waitForNext(manual).getClass());
        assertTrue(BackendStub.lastReport().startsWith(CHECK));
    }

    @Test
    public void a4ReportIsPreviewedZoomedRetakenRefusedWhenBlankAndSent() {
        Activity camera = throughTutorial(chooser(R.id.btnA4Camera));
        assertEquals(CameraA4V2Activity.class, camera.getClass());
        take(camera, false);
        Activity preview = Phone.next(camera);
        assertEquals(SendOrCaptureAgainActivity.class, preview.getClass());
        ImageView shown = preview.findViewById(R.id.previewImage);
        // The preview shows the A4 picture at 840x1188.
        assertEquals("840x1188", size(((BitmapDrawable) shown.getDrawable()).getBitmap()));
        shown.performClick();
        Activity zoom = Phone.next(preview);
        assertEquals(ZoomActivity.class, zoom.getClass());
        ImageView zoomed = zoom.findViewById(R.id.imgToZoom);
        float before = scale(zoomed);
        // Finger positions in dp, one entry per event. One finger goes down at 70, a second at
        // 250, then both spread to 50/270 and 20/300. The spread must raise the image's scale by
        // more than 20%.
        float[][] fingers = {{70}, {70, 250}, {50, 270}, {20, 300}};
        // Pointer index 1, shifted into the action, marks the second finger going down.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < actions.length; i++) zoomed.dispatchTouchEvent(touch(actions[i], 10L * i, fingers[i]));
        assertTrue(scale(zoomed) > before * 1.2f);
        zoom.onBackPressed();

        preview.findViewById(R.id.btnRetake).performClick();
        camera = Phone.next(preview);
        assertEquals(CameraA4V2Activity.class, camera.getClass());
        // A blank retake is refused when sent, and the refusal's OK reopens the A4 camera.
        take(camera, true);
        preview = Phone.next(camera);
        preview.findViewById(R.id.btnSend).performClick();
        // The refusal is an androidx AlertDialog, so it is found as the latest dialog and its
        // message is read from its view.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("התמונה ריקה, צלם שנית", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        camera = Phone.waitForNext(preview);
        assertEquals(CameraA4V2Activity.class, camera.getClass());
        take(camera, false);
        preview = Phone.next(camera);
        preview.findViewById(R.id.btnSend).performClick();
        Activity sent = Phone.waitForNext(preview);
        assertEquals(CheckA4ConfirmationSentActivity.class, sent.getClass());
        assertTrue(Phone.screen(sent).contains("פלט הבנק התקבל"));
    }

    @Test
    public void fundingPlusTileLeadsThroughItsTutorialToTheCameraAndTheUploadSaysFundingPlus() {
        // The funding-plus tile has its own tutorial; its camera must carry IsMimunPlus true.
        home.findViewById(R.id.linerLayoutFundingPlus).performClick();
        Activity camera = throughTutorial(Phone.next(home));
        assertTrue(camera.getIntent().getBooleanExtra("IsMimunPlus", false));
        Activity confirmation = report(camera, false);
        assertTrue(BackendStub.lastReport().startsWith(FUNDING));
        assertTrue(confirmation.getIntent().getBooleanExtra("IsMimunPlus", false));
        // With that tutorial now passed, the tile opens the camera directly.
        home.findViewById(R.id.linerLayoutFundingPlus).performClick();
        assertEquals(CameraV3Activity.class, Phone.next(home).getClass());
    }

    /** The older check screens frame their overlays for a phone held sideways, as the manifest holds them (last here). */
    @Test
    public void screensNoCodeStartsOpenCaptureAndUploadLikeTheirTwins() {
        // These screens are started directly, without the chooser.
        Activity a4 = Phone.start(CameraA4Activity.class, new Intent());
        take(a4, false);
        Activity preview = Phone.next(a4);
        assertEquals(SendOrCaptureAgainActivity.class, preview.getClass());
        preview.findViewById(R.id.btnSend).performClick();
        assertEquals(CheckA4ConfirmationSentActivity.class, Phone.waitForNext(preview).getClass());
        // Each older camera with the prefix its upload must carry.
        // CameraFrontCheckMimunPlusActivity reports funding plus even though its intent says
        // false.
        Object[][] cameras = {{CameraV2Activity.class, CHECK}, {CameraFrontCheckActivity.class, CHECK},
                {CameraFrontCheckMimunPlusActivity.class, FUNDING}};
        for (Object[] camera : cameras) {
            Activity started = Phone.start((Class<? extends Activity>) camera[0], new Intent().putExtra("IsMimunPlus", false));
            Activity confirmation = report(started, false);
            assertEquals(ConfirmationFromCameraFrontCheckActivity.class, confirmation.getClass());
            assertTrue(camera[0] + ": " + BackendStub.lastReport(), BackendStub.lastReport().startsWith((String) camera[1]));
            // The default is the opposite of the expected value, so a missing extra fails.
            assertEquals(camera[1] == FUNDING, confirmation.getIntent().getBooleanExtra("IsMimunPlus", camera[1] != FUNDING));
        }
        // Screens with no camera are only built and checked for their text on screen.
        Object[][] plain = {{shidoriska.class, "שידור עסקה"}, {shidoriska2.class, "שידור עסקה"}, {mimonplus.class, "מימון פלוס"}};
        for (Object[] screen : plain) {
            assertTrue(Phone.screen(Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get()).contains((String) screen[1]));
        }
    }

    @Test
    public void tutorialPicturesPassFlagsAndScreenWidthPickTheRoute() {
        Activity tutorial = chooser(R.id.btnFrontCheckCamera);
        View background = tutorial.findViewById(R.id.captureTutorialBackground), next = tutorial.findViewById(R.id.buttonNext);
        // Next moves to the second tutorial picture and turns the button into btn3. Back returns
        // to the first picture, and back again closes the tutorial without starting anything or
        // setting its flag.
        assertEquals(R.drawable.ern_appexplan_allsize_biz23, res(background));
        next.performClick();
        assertEquals(R.drawable.ern_appexplan_allsize_biz26, res(background));
        assertEquals(R.drawable.btn3, res(next));
        tutorial.findViewById(R.id.buttonBack).performClick();
        assertEquals(R.drawable.ern_appexplan_allsize_biz23, res(background));
        assertEquals(R.drawable.btn2, res(next));
        tutorial.findViewById(R.id.buttonBack).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertFalse(flag("isPassTutorialReportCheck"));

        // Passing the tutorial sets only the check flag, and from then on the chooser skips it.
        assertEquals(CameraV3Activity.class, throughTutorial(chooser(R.id.btnFrontCheckCamera)).getClass());
        assertTrue(flag("isPassTutorialReportCheck"));
        assertFalse(flag("isPassTutorialReportPelet") || flag("isPassTutorialMimunPlus"));
        assertEquals(CameraV3Activity.class, chooser(R.id.btnFrontCheckCamera).getClass());
        // A 780 dp tall screen routes the same button to the narrow camera.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp");
        assertEquals(CameraV2NarrowActivity.class, chooser(R.id.btnFrontCheckCamera).getClass());

        tutorial = chooser(R.id.btnA4Camera);
        background = tutorial.findViewById(R.id.captureTutorialBackground);
        // The A4 tutorial has two pictures. Its second next opens the camera and sets its own
        // flag.
        assertEquals(R.drawable.pelet_tut_stage_1_new, res(background));
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertEquals(R.drawable.pelet_tut_stage_2_new, res(background));
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertEquals(CameraA4V2Activity.class, Phone.next(tutorial).getClass());
        assertTrue(flag("isPassTutorialReportPelet"));
        assertEquals(CameraA4V2Activity.class, chooser(R.id.btnA4Camera).getClass());
    }

    /** A phone without a camera: each camera screen opens, says so, and a tap on its shutter does nothing. */
    @Test
    public void withoutACameraTheShutterDoesNothing() {
        // With the camera feature off, each previewed screen shows a toast. Its shutter stays
        // enabled and a tap on it does nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        for (Class<? extends Activity> type : PREVIEWED) {
            View shutter = Phone.start(type, new Intent()).findViewById(R.id.buttonTakePic);
            assertEquals("לא מצאנו מצלמה במכשיר", ShadowToast.getTextOfLatestToast());
            shutter.performClick();
            assertTrue(type.getSimpleName(), shutter.isEnabled());
        }
    }

    /** Another app in front frees the camera; back on the screen, it is open and previewing again. */
    @Test
    public void aCameraScreenFreesTheCameraWhileAnotherAppIsInFront() {
        for (Class<? extends Activity> type : PREVIEWED) {
            // setup runs create, start and resume; the camera opened then is recorded as
            // DeviceCamera.last.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent()).setup();
            DeviceCamera held = DeviceCamera.last;
            // After pause and stop that camera must be released. After restart and resume a
            // different camera must be open and previewing.
            screen.pause().stop();
            assertTrue(type.getSimpleName(), held.isReleased());
            screen.restart().resume();
            assertTrue(DeviceCamera.last != held && !DeviceCamera.last.isReleased() && DeviceCamera.last.isPreviewing());
        }
    }

    /**
     * A shot the phone can't store (a file stands where its pictures folder goes) is reported, the
     * preview and the shutter come back, and once the folder can be made the same side is taken.
     * The oldest check screen closes instead.
     */
    @Test
    public void aShotThatCannotBeStoredIsReportedAndTakenAgain() throws Exception {
        // The previewed screens plus two older ones, all of which must recover from a shot that
        // cannot be stored.
        List<Class<? extends Activity>> screens = new ArrayList<>(PREVIEWED);
        screens.addAll(List.of(CameraA4Activity.class, CameraFrontCheckMimunPlusActivity.class));
        for (Class<? extends Activity> type : screens) {
            // A file where each pictures folder goes makes storing the shot fail.
            pictureFolders(false);
            Activity camera = Phone.start(type, new Intent());
            take(camera, false);
            String alert = Phone.alertMessage();
            // The A4 screens name the failed file in their alert.
            if (type.getSimpleName().contains("A4")) assertTrue(alert, alert.contains("OriginalA4_"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
            assertTrue(type.getSimpleName(), camera.findViewById(R.id.buttonTakePic).isEnabled());
            if (PREVIEWED.contains(type)) assertTrue(DeviceCamera.last.isPreviewing());
            // Once the folders are free, the same shot moves on, either to the back-side prompt or
            // to a started screen.
            pictureFolders(true);
            take(camera, false);
            assertTrue(Phone.screen(camera).contains("צילום צד אחורי") || shadowOf(camera).peekNextStartedActivity() != null);
        }
        pictureFolders(false);
        // CameraFrontCheckActivity alerts and closes instead of offering the shot again.
        Activity closing = Phone.start(CameraFrontCheckActivity.class, new Intent());
        take(closing, false);
        assertEquals("מכשירך לא תומך בפעולה הזו", Phone.alertMessage());
        assertTrue(closing.isFinishing());
    }

    /** The screens that show the camera's preview themselves. */
    private static final List<Class<? extends Activity>> PREVIEWED =
            List.of(CameraV3Activity.class, CameraV2NarrowActivity.class, CameraV2Activity.class, CameraA4V2Activity.class);

    /** The app's two pictures folders: a file put where each goes, or nothing there. */
    private static void pictureFolders(boolean free) throws Exception {
        // The app's files directory and the public Pictures directory, each with its own
        // MyCameraApp folder.
        for (File folder : new File[] {new File(RuntimeEnvironment.getApplication().getFilesDir(), "MyCameraApp"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp")}) {
            File[] inside = folder.listFiles();
            // The files inside are removed first, since File.delete does not remove a directory
            // that still holds files.
            if (inside != null) for (File file : inside) file.delete();
            folder.delete();
            folder.getParentFile().mkdirs();
            // A plain file at the folder's path keeps the app from making the folder there.
            if (!free) assertTrue(folder.createNewFile());
        }
    }

    /** The home tile, then the chooser's button: the screen it opens. */
    private Activity chooser(int button) {
        home.findViewById(R.id.linerLayoutCheckReport).performClick();
        Activity chooser = Phone.next(home);
        chooser.findViewById(button).performClick();
        return Phone.next(chooser);
    }

    // Two taps on next pass the tutorial's two pictures; the screen it then starts is returned.
    private static Activity throughTutorial(Activity tutorial) {
        assertEquals(CaptureTutorialActivity.class, tutorial.getClass());
        tutorial.findViewById(R.id.buttonNext).performClick();
        tutorial.findViewById(R.id.buttonNext).performClick();
        return Phone.next(tutorial);
    }

    /** Front and back shots; the screen the upload's answer opens, or null when it keeps the camera (alert shown). */
    private static Activity report(Activity camera, boolean blank) {
        // The first shot is the front and the second the back.
        take(camera, blank);
        take(camera, blank);
        // Waits until either a screen starts or an alert shows, whichever the upload's answer
        // causes.
        Phone.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(camera).peekNextStartedActivity() == null ? null : Phone.next(camera);
    }

    /**
     * Presses the shutter and hands the callback the rear camera's JPEG at the size set: a check
     * where the frame shows it, its MICR line beside the small frame; blank: the table alone.
     */
    private static void take(Activity camera, boolean blank) {
        // The condition is already met, so only the work Phone.waitFor does before testing it
        // runs, letting earlier steps settle before the shutter.
        Phone.waitFor(() -> true);
        camera.findViewById(R.id.buttonTakePic).performClick();
        // takePicture set DeviceCamera.size during the click above.
        int width = DeviceCamera.size.width, height = DeviceCamera.size.height;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, TABLE);
        if (!blank) {
            RectF check = frameInPicture(camera, width, height);
            paint(pixels, width, check, PAPER);
            // The MICR band lies 8% in from each side, between 86% and 95% of the check's height
            // from its top. A check 1000 px tall with its top at 0, for example, gets ink rows 860
            // to 950.
            paint(pixels, width, new RectF(check.left + check.width() * .08f, check.top + check.height() * .86f,
                    check.right - check.width() * .08f, check.top + check.height() * .95f), INK);
        }
        Bitmap photo = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 keeps the three colours far enough apart after compression.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceCamera.jpeg.onPictureTaken(jpeg.toByteArray(), null);
    }

    private static void paint(int[] pixels, int width, RectF area, int colour) {
        // Rows and columns are clamped to the picture, so a frame reaching past an edge paints
        // only what lies inside.
        for (int y = Math.max(0, Math.round(area.top)); y < Math.min(pixels.length / width, Math.round(area.bottom)); y++) {
            Arrays.fill(pixels, y * width + Math.max(0, Math.round(area.left)), y * width + Math.min(width, Math.round(area.right)), colour);
        }
    }

    /**
     * Where the frame over the preview falls in the sensor's landscape picture: an upright screen's
     * top is the picture's left, its left the picture's bottom. The older screens' frame is the
     * largest picture they lay over their preview.
     */
    private static RectF frameInPicture(Activity camera, int width, int height) {
        View preview = camera.findViewById(R.id.cameraPreview), frame = camera.findViewById(R.id.yellowRect);
        // Screens without yellowRect frame the check with redRect.
        if (frame == null) frame = camera.findViewById(R.id.redRect);
        // The older screens have no cameraPreview. Their frame is the largest ImageView in
        // frameLayoutPreview, and that layout stands in place of the preview.
        if (preview == null) {
            ViewGroup layers = camera.findViewById(R.id.frameLayoutPreview);
            for (int i = 0; i < layers.getChildCount(); i++) {
                View child = layers.getChildAt(i);
                if (child instanceof ImageView && (frame == null || child.getWidth() * child.getHeight() > frame.getWidth() * frame.getHeight())) frame = child;
            }
            preview = layers;
        }
        int[] p = new int[2], f = new int[2];
        preview.getLocationInWindow(p);
        frame.getLocationInWindow(f);
        // The frame's edges are fractions of the preview; a frame starting 36 px into a 360 px
        // wide preview gives left 0.1.
        float left = (f[0] - p[0]) / (float) preview.getWidth(), right = (f[0] - p[0] + frame.getWidth()) / (float) preview.getWidth();
        float top = (f[1] - p[1]) / (float) preview.getHeight(), bottom = (f[1] - p[1] + frame.getHeight()) / (float) preview.getHeight();
        // A landscape preview maps straight across. On an upright preview, screen top and bottom
        // become the picture's x range, and the picture's y runs from 1 minus right to 1 minus
        // left. With left 0.1 and right 0.9, y therefore spans 0.1 to 0.9 of the height.
        return preview.getWidth() > preview.getHeight() ? new RectF(left * width, top * height, right * width, bottom * height)
                : new RectF(top * width, (1 - right) * height, bottom * width, (1 - left) * height);
    }

    /** The front crop last saved holds the check and no table; the MICR strip holds its MICR line. */
    private static void assertCropsHoldTheCheck() {
        float[] front = shares(newest("Front")), micr = shares(newest("Micr"));
        // The front crop must be under 2% table and over 80% paper. The MICR strip must be under
        // 2% table and over 30% ink.
        assertTrue("table " + front[0] + ", paper " + front[1], front[0] < .02f && front[1] > .8f);
        assertTrue("table " + micr[0] + ", ink " + micr[2], micr[0] < .02f && micr[2] > .3f);
    }

    private static Bitmap newest(String type) {
        File newest = null;
        for (File file : new File(RuntimeEnvironment.getApplication().getFilesDir(), "MyCameraApp").listFiles()) {
            // Files are matched by the kind and an underscore. With >=, a later-listed file with
            // the same modification time replaces an earlier one.
            if (file.getName().startsWith(type + "_") && (newest == null || file.lastModified() >= newest.lastModified())) newest = file;
        }
        return BitmapFactory.decodeFile(newest.getPath());
    }

    /** The shares of the bitmap's pixels that show the table, the paper and the ink, told apart by their green. */
    private static float[] shares(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float[] shares = new float[3];
        // Green under 45 counts as ink (index 2), under 162 as table (0), anything else as paper
        // (1). Each pixel adds 1/n, so the three shares sum to 1.
        for (int pixel : pixels) shares[Color.green(pixel) < 45 ? 2 : Color.green(pixel) < 162 ? 0 : 1] += 1f / pixels.length;
        return shares;
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static boolean flag(String key) {
        // Reads the flag from the app's shared preferences; a key never written reads as false.
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    private static int res(View view) {
        // The resource the background was created from identifies which tutorial picture or button
        // image is shown.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The zoom is judged by the image matrix's x scale alone.
        return values[Matrix.MSCALE_X];
    }

    /** Fingers at these dp along one line, as a hand spreads them on the screen. */
    private static MotionEvent touch(int action, long time, float... xs) {
        // dp are turned into pixels with the screen's density; every finger sits at y 200 dp.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i] * density;
            coords[i].y = 200 * density;
        }
        // Down time is 0, and the x and y precision are 1. Meta state, buttons, device, edge
        // flags, source and flags are all 0.
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
