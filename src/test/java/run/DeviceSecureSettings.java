package run;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.security.SecureRandom;

/**
 * The host's part: a device always has an ANDROID_ID, which Robolectric leaves unset. This shadow
 * (named in robolectric.properties) gives the host one, the same for the whole test JVM.
 */
@Implements(Settings.Secure.class)
public class DeviceSecureSettings extends ShadowSettings.ShadowSecure {

    private static final String KEY = "run.android_id";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        if (value != null || !Settings.Secure.ANDROID_ID.equals(name))
            return value;
        synchronized (System.getProperties()) {
            if (System.getProperty(KEY) == null)
                System.setProperty(KEY, Long.toHexString(new SecureRandom().nextLong() | 1L << 60));
            return System.getProperty(KEY);
        }
    }
}
