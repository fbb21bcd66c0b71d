package run;

import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new Application for every test, while the program's static objects live on
 * in its sandbox. The browser's Application (MxBrowser.onCreate) puts the process-long
 * AutoFillHelper on the event bus once per process; before each test's Application is made, this
 * takes it off again, as the end of the process would. Robolectric finds it through
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AutoFillHelper.getInstance().unregister();
    }
}
