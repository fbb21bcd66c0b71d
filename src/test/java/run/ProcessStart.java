package run;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.update.UpdateManager;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.robolectric.internal.ClassTracker;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new Application for every test, while the program's static objects and the
 * sandbox's main thread live on. Before each test's Application is made, this ends what a new
 * process would not have: the process-long AutoFillHelper that MxBrowser.onCreate puts on the
 * event bus, the bus events an earlier test left queued on the main thread (a handler that threw
 * leaves the rest queued), the screens (activities, fragments, dialogs, views) an earlier test
 * left on the bus, the signed-in user held by AccountManager, the open pages WebViewGroupManager records, the guest-data import state, the registered syncers, UeipAnalytics (a new process inits
 * the native component again), UpdateManager's "check running" mark, and the serial AsyncTask queue. Robolectric finds it through
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    private static final String UEIP = "com.mx.garralia.statistics.event.UeipAnalytics";

    @Override
    public void onSetupApplicationState() {
        // the device's shared storage holds the folder the autofill signature file is kept in (/sdcard/MxBrowser/.autofill/)
        new java.io.File(com.mx.garralia.config.AppEnvironment.autofillDir).mkdirs();
        AutoFillHelper.getInstance().unregister();
        com.mx.garralia.note.sync.NoteAutoSync.getInstance().cancelAutoSync();  // the notes' auto-sync timer an earlier test's MxBrowser started
        freshAsyncTaskQueue();
        try {
            // the activity an earlier test left, and its ActivityThread's records
            field(com.mx.brisarex.log.ActivityTracker.class, "activityRef").set(com.mx.brisarex.log.ActivityTracker.getInstance(), null);
            field(com.mx.brisarex.log.ActivityTracker.class, "activities").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            Bus bus = (Bus) field(BusProvider.class, "bus").get(null);
            ((Queue<?>) ((ThreadLocal<?>) field(Bus.class, "eventsToDispatch").get(bus)).get()).clear();
            for (Object target : targets(bus))
                if (target instanceof Activity || target instanceof View || target instanceof Dialog
                        || target instanceof android.app.Fragment || target instanceof android.support.v4.app.Fragment)
                    BusProvider.getInstance().unregister(target);

            // the signed-in user, the open pages (and the uid) and the guest-data import state (which holds
            // the quick dial's edits back) that these bus-registered singletons keep
            for (Class<?> type : new Class<?>[] {AccountManager.class, com.mx.garralia.website.WebViewGroupManager.class,
                    com.mx.garralia.sync.ImportAlertController2.class}) {
                Field instance = field(type, "instance");
                Object kept = instance.get(null);
                if (kept != null) {
                    BusProvider.getInstance().unregister(kept);
                    instance.set(null, null);
                }
            }
            // only once a test has used it: loading its class binds the native component, which
            // one sandbox (class loader) per JVM may do
            ClassLoader loader = ProcessStart.class.getClassLoader();
            if (loader instanceof ClassTracker && ((ClassTracker) loader).isClassLoaded(UEIP))
                field(Class.forName(UEIP, false, loader), "instance").set(null, null);
            UpdateManager update = (UpdateManager) field(UpdateManager.class, "instance").get(null);
            if (update != null)
                update.resetChecking();
            // the syncers an earlier test's sync still runs on (busy, they queue this test's syncs behind that
            // one's retries); MxBrowser.onCreate and SignedInUser.startApp register fresh ones
            com.mx.garralia.sync.SyncManager sync = (com.mx.garralia.sync.SyncManager) field(com.mx.garralia.sync.SyncManager.class, "instance").get(null);
            if (sync != null)
                sync.unregisterAllSyncers();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new process has its own serial AsyncTask queue: a task an earlier test left running must
     * not hold up this test's tasks.
     */
    public static void freshAsyncTaskQueue() {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * ApplicationHolder keeps the first Application it finds, while each test runs in a new one:
     * a test whose code reaches the Application through it calls this first (in its @Before).
     */
    public static void useThisTestsApplication() throws ReflectiveOperationException {
        field(com.mx.brisarex.log.ApplicationHolder.class, "application")
                .set(null, org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The databases an earlier test opened (files in that test's folder) are opened afresh, in this test's. */
    public static void freshDatabases() throws ReflectiveOperationException {
        for (Object info : ((Map<?, ?>) field(com.mx.brisarex.database.SQLiteDbManager.class, "dbInfos")
                .get(com.mx.brisarex.database.SQLiteDbManager.getInstance())).values())
            field(info.getClass(), "helper").set(info, null);
    }

    /** A static field of the program's (a singleton, a cache) set back to null, as a new process has it. */
    public static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Every object registered on the bus, once each. */
    private static List<Object> targets(Bus bus) throws ReflectiveOperationException {
        Map<Object, Boolean> targets = new IdentityHashMap<>();
        Field target = null;
        for (Set<?> handlers : ((Map<?, Set<?>>) field(Bus.class, "handlersByType").get(bus)).values())
            for (Object handler : handlers) {
                if (target == null)
                    target = field(handler.getClass(), "target");
                targets.put(target.get(handler), Boolean.TRUE);
            }
        return new ArrayList<>(targets.keySet());
    }
}
