package il.co.altenia.ernmobileapp.phone;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's part: empty shadows that give the real TabActivity, ActivityGroup and TabHost back,
 * so Tabhostactivity's tabs start their activities as on a device.
 */
public final class RealTabShadows {
    private RealTabShadows() { }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity { }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity { }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    /** Android 15's performLaunchActivity asks this flag; the sandbox SDK context is off here. */
    @Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
    public static class SandboxFlags {
        @Implementation
        public static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }
}
