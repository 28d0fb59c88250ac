package il.co.altenia.ernmobileapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraReportsTest.DeviceCamera.class, CameraReportsTest.TurningBitmap.class})
public class CameraReportsTest {
    private static final String CHECK = "דיווח הצ'ק החוזר התקבל", FUNDING = "הדיווח למימון פלוס התקבל",
            RETRY = "סריקה לא תקינה, נסה שנית";

    /** The device's camera: the shutter keeps the JPEG callback, and the run hands it a photo (take). */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static Camera.PictureCallback jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            DeviceCamera.jpeg = jpeg;
        }
    }

    /** Robolectric's legacy bitmaps leave a bitmap made through a turning matrix without pixels: turn them. */
    @Implements(Bitmap.class)
    public static class TurningBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            if (matrix == null || matrix.isIdentity()) return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            Matrix back = new Matrix();
            matrix.invert(back);
            float[] m = new float[9];
            back.getValues(m);
            Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), source.getConfig());
            int w = out.getWidth(), h = out.getHeight();
            int[] from = new int[width * height], to = new int[w * h];
            source.getPixels(from, 0, width, x, y, width, height);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    float px = i + .5f + bounds.left, py = j + .5f + bounds.top;
                    int sx = (int) Math.floor(m[0] * px + m[1] * py + m[2]), sy = (int) Math.floor(m[3] * px + m[4] * py + m[5]);
                    if (sx >= 0 && sy >= 0 && sx < width && sy < height) to[j * w + i] = from[sy * width + sx];
                }
            }
            out.setPixels(to, 0, w, 0, 0, w, h);
            out.setDensity(source.getDensity());
            return out;
        }
    }

    private Activity home;

    @Before
    public void login() throws Exception {
        Phone.setUp();
        home = ((ActivityGroup) Phone.login("dana", "Dana1234")).getCurrentActivity();
    }

    @Test
    public void checkReportOnAWideScreenUploadsCropsAndStripAndAddReportReopensTheCamera() {
        Activity camera = throughTutorial(chooser(R.id.btnFrontCheckCamera));
        assertEquals(CameraV3Activity.class, camera.getClass());
        Activity confirmation = report(camera, false);
        assertEquals(ConfirmationFromCameraFrontCheckActivity.class, confirmation.getClass());
        assertTrue(Phone.screen(confirmation).contains("הצ'ק נסרק בהצלחה"));
        assertTrue(BackendStub.lastReport().startsWith(CHECK));
        assertEquals("Front 800x362 Micr 1056x120 Back 800x362", saved("Front", "Micr", "Back"));
        confirmation.findViewById(R.id.buttonAddReport).performClick();
        camera = Phone.next(confirmation);
        assertEquals(CameraV3Activity.class, camera.getClass());
        report(camera, false);
        assertTrue(BackendStub.lastReport(), BackendStub.lastReport().startsWith(CHECK));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void narrowScreenThirdRefusedScanLeadsToManualEntryWhoseChecksPrecedeSending() {
        Activity camera = throughTutorial(chooser(R.id.btnFrontCheckCamera));
        assertEquals(CameraV2NarrowActivity.class, camera.getClass());
        for (int i = 0; i < 2; i++) {
            assertNull(report(camera, true));
            assertEquals(RETRY, Phone.alertMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        Activity manual = report(camera, true);
        assertEquals(InsertCheckManuallyActivity.class, manual.getClass());
        List<Bitmap> pics = CheckPic.getInstance().getPics();
        assertEquals("800x362 1056x120 800x362", size(pics.get(0)) + " " + size(pics.get(1)) + " " + size(pics.get(2)));
        int[] ids = {R.id.editTextBankNumber, R.id.editTextBranchNumber, R.id.editTextAccountNumber, R.id.editTextCheckNumber};
        String[][] refusals = {
                {"", "", "", "", "0", "מספר בנק לא הוזן"},
                {"12", "", "", "", "1", "מספר סניף לא הוזן"},
                {"12", "123", "", "", "2", "מספר חשבון לא הוזן"},
                {"12", "123", "12345", "", "3", "מספר שיק לא הוזן"},
                {"123", "1234", "1234", "12345678901", "0", "אנא הזן מספר בנק תקין"},
                {"12", "1234", "1234", "12345678901", "1", "אנא הזן מספר סניף תקין"},
                {"12", "123", "1234", "12345678901", "2", "אנא הזן מספר חשבון תקין"},
                {"12", "123", "12345678901", "12345678901", "2", "אנא הזן מספר חשבון תקין"},
                {"12", "123", "12345", "12345678901", "3", "אנא מלא מספר צ'ק תקין"},
                {"12", "123", "12345", "1234567", null, null}};
        for (String[] refusal : refusals) {
            for (int i = 0; i < 4; i++) ((EditText) manual.findViewById(ids[i])).setText(refusal[i]);
            manual.findViewById(R.id.buttonSend).performClick();
            if (refusal[4] == null) break;
            EditText field = manual.findViewById(ids[Integer.parseInt(refusal[4])]);
            assertEquals(refusal[5], String.valueOf(field.getError()));
            assertTrue(refusal[5], field.isFocused());
        }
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
        assertEquals("840x1188", size(((BitmapDrawable) shown.getDrawable()).getBitmap()));
        shown.performClick();
        Activity zoom = Phone.next(preview);
        assertEquals(ZoomActivity.class, zoom.getClass());
        ImageView zoomed = zoom.findViewById(R.id.imgToZoom);
        float before = scale(zoomed);
        float[][] fingers = {{70}, {70, 250}, {50, 270}, {20, 300}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < actions.length; i++) zoomed.dispatchTouchEvent(touch(actions[i], 10L * i, fingers[i]));
        assertTrue(scale(zoomed) > before * 1.2f);
        zoom.onBackPressed();

        preview.findViewById(R.id.btnRetake).performClick();
        camera = Phone.next(preview);
        assertEquals(CameraA4V2Activity.class, camera.getClass());
        take(camera, true);
        preview = Phone.next(camera);
        preview.findViewById(R.id.btnSend).performClick();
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
        home.findViewById(R.id.linerLayoutFundingPlus).performClick();
        Activity camera = throughTutorial(Phone.next(home));
        assertTrue(camera.getIntent().getBooleanExtra("IsMimunPlus", false));
        Activity confirmation = report(camera, false);
        assertTrue(BackendStub.lastReport().startsWith(FUNDING));
        assertTrue(confirmation.getIntent().getBooleanExtra("IsMimunPlus", false));
        home.findViewById(R.id.linerLayoutFundingPlus).performClick();
        assertEquals(CameraV3Activity.class, Phone.next(home).getClass());
    }

    /** The older check and A4 screens frame their overlays for a phone held sideways. */
    @Test
    @Config(qualifiers = "land")
    public void screensNoCodeStartsOpenCaptureAndUploadLikeTheirTwins() {
        Object[][] cameras = {{CameraV2Activity.class, CHECK}, {CameraFrontCheckActivity.class, CHECK},
                {CameraFrontCheckMimunPlusActivity.class, FUNDING}};
        for (Object[] camera : cameras) {
            Activity started = Robolectric.buildActivity((Class<? extends Activity>) camera[0],
                    new Intent().putExtra("IsMimunPlus", false)).setup().get();
            Activity confirmation = report(started, false);
            assertEquals(ConfirmationFromCameraFrontCheckActivity.class, confirmation.getClass());
            assertTrue(camera[0] + ": " + BackendStub.lastReport(), BackendStub.lastReport().startsWith((String) camera[1]));
        }
        Activity a4 = Robolectric.buildActivity(CameraA4Activity.class).setup().get();
        take(a4, false);
        Activity preview = Phone.next(a4);
        assertEquals(SendOrCaptureAgainActivity.class, preview.getClass());
        preview.findViewById(R.id.btnSend).performClick();
        assertEquals(CheckA4ConfirmationSentActivity.class, Phone.waitForNext(preview).getClass());
        Object[][] plain = {{shidoriska.class, "שידור עסקה"}, {shidoriska2.class, "שידור עסקה"}, {mimonplus.class, "מימון פלוס"}};
        for (Object[] screen : plain) {
            assertTrue(Phone.screen(Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get()).contains((String) screen[1]));
        }
    }

    @Test
    public void tutorialPicturesPassFlagsAndScreenWidthPickTheRoute() {
        Activity tutorial = chooser(R.id.btnFrontCheckCamera);
        View background = tutorial.findViewById(R.id.captureTutorialBackground), next = tutorial.findViewById(R.id.buttonNext);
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

        assertEquals(CameraV3Activity.class, throughTutorial(chooser(R.id.btnFrontCheckCamera)).getClass());
        assertTrue(flag("isPassTutorialReportCheck"));
        assertFalse(flag("isPassTutorialReportPelet") || flag("isPassTutorialMimunPlus"));
        assertEquals(CameraV3Activity.class, chooser(R.id.btnFrontCheckCamera).getClass());
        RuntimeEnvironment.setQualifiers("w360dp-h780dp");
        assertEquals(CameraV2NarrowActivity.class, chooser(R.id.btnFrontCheckCamera).getClass());

        tutorial = chooser(R.id.btnA4Camera);
        background = tutorial.findViewById(R.id.captureTutorialBackground);
        assertEquals(R.drawable.pelet_tut_stage_1_new, res(background));
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertEquals(R.drawable.pelet_tut_stage_2_new, res(background));
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertEquals(CameraA4V2Activity.class, Phone.next(tutorial).getClass());
        assertTrue(flag("isPassTutorialReportPelet"));
        assertEquals(CameraA4V2Activity.class, chooser(R.id.btnA4Camera).getClass());
    }

    /** The home tile, then the chooser's button: the screen it opens. */
    private Activity chooser(int button) {
        home.findViewById(R.id.linerLayoutCheckReport).performClick();
        Activity chooser = Phone.next(home);
        chooser.findViewById(button).performClick();
        return Phone.next(chooser);
    }

    private static Activity throughTutorial(Activity tutorial) {
        assertEquals(CaptureTutorialActivity.class, tutorial.getClass());
        tutorial.findViewById(R.id.buttonNext).performClick();
        tutorial.findViewById(R.id.buttonNext).performClick();
        return Phone.next(tutorial);
    }

    /** Front and back shots; the screen the upload's answer opens, or null when it keeps the camera (alert shown). */
    private static Activity report(Activity camera, boolean blank) {
        take(camera, blank);
        take(camera, blank);
        Phone.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(camera).peekNextStartedActivity() == null ? null : Phone.next(camera);
    }

    /** Presses the shutter and hands the camera's callback a 1280x720 JPEG: striped, or one colour when blank. */
    private static void take(Activity camera, boolean blank) {
        Phone.waitFor(() -> true);
        camera.findViewById(R.id.buttonTakePic).performClick();
        Bitmap photo = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(230, 230, 200));
        Paint ink = new Paint();
        for (int x = 0; !blank && x < 1280; x += 32) {
            ink.setColor(x % 64 == 0 ? Color.BLACK : Color.BLUE);
            canvas.drawRect(x, x * 53 % 700, x + 16, 720, ink);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceCamera.jpeg.onPictureTaken(jpeg.toByteArray(), null);
    }

    private static String saved(String... types) {
        StringBuilder out = new StringBuilder();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MyCameraApp");
        for (String type : types) {
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith(type + "_")) out.append(' ').append(type).append(' ').append(size(BitmapFactory.decodeFile(file.getPath())));
            }
        }
        return out.toString().trim();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static boolean flag(String key) {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    private static int res(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static MotionEvent touch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
