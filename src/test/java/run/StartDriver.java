package run;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * The start command: runs the program under Robolectric, its host here, and follows a steps file.
 * Not part of the test suite (its name does not end in Test); run it by name:
 * <pre>
 * mvn -B -o test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false \
 *     [-Dactivity=&lt;activity class&gt;] [-Durl=&lt;url for a VIEW intent&gt;] [-Dsteps=&lt;steps file&gt;] [-Darch=&lt;device CPU&gt;]
 * </pre>
 * Steps, one a line: {@code tap <id name or visible text>}, {@code type <id name> <text>}, {@code back},
 * {@code key <KEYCODE_NAME>}, {@code idle [ms]}, {@code texts}, {@code shot <file.png>}, {@code swipe <id|text> left|right},
 * {@code drag <id|text> <id|text> [left|right]}, {@code page started|finished|progress <percent>|js|image <url>|link <url>|request <url>|<js object>.<method> <text>},
 * {@code code <id> <phone|e-mail>}, {@code result <picture file>}, {@code picture <file>}, {@code link <anchor id>}, {@code open <url>}, {@code camera <url>},
 * {@code # comment}. The soft keyboard comes up and goes as the program asks the input method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.experimental.LazyApplication(org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)  // the app starts when the run first needs it: -Ddata is in place by then
public class StartDriver {

    /** Started when neither -Dactivity nor a -Durl that an activity handles names another. */
    static final String LAUNCHER = "com.mx.garralia.account.view.AccountActivity";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Activities started for a result, with the request: the system hands their result back when they finish. */
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();
    private Intent unhandled;
    private View finger;  // the window a pressed finger is on, where it went down, where it is
    private long fingerDown;
    private float[] fingerAt;
    private boolean away;  // the top activity stopped: the user is on the home screen
    private int toasts;
    private int broadcasts;
    private long toastAt;  // when the latest toast showed
    private int toastsTimed;  // the toasts whose time is known
    private boolean finished;
    private boolean keyboardUp;
    private android.view.Window keyboardOver;  // the window laid out above the soft keyboard

    @Test
    public void run() throws Exception {
        if (!System.getProperty("arch", "").isEmpty())  // -Darch=armv7l: the device's CPU as it reports it (a 32-bit ARM phone), not the host's
            System.setProperty("os.arch", System.getProperty("arch"));
        restoreData();
        Server.start();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");  // a device has one; AppEnvironment puts it in the update URL
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("3082")};  // an installed app is signed (AccountActivity reports the signature)
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();  // the app's task is in front (update dialogs check it)
        task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), LAUNCHER);
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        stubs.server.AccountServer.register();
        stubs.server.SettingsServer.register();
        stubs.server.BrowsingServer.register();
        stubs.server.NotesServer.register();
        stubs.server.PasswordServer.register();
        stubs.server.QuickDialServer.register();
        stubs.server.GameCentreServer.register();
        if (!System.getProperty("qualifiers", "").isEmpty()) {  // e.g. -Dqualifiers=zh-rCN for the China builds' screens
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
            // the app's start (MxBrowser) read the device type (phone, tablet) on the default device: again on this one
            com.mx.garralia.config.AppEnvironment.getInstance().init(RuntimeEnvironment.getApplication());
        }
        String name = System.getProperty("activity", "");
        String url = System.getProperty("url", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (name.isEmpty())
                name = String.valueOf(resolve(intent));
        }
        if (name.isEmpty() || name.equals("null"))
            name = LAUNCHER;
        System.out.println("> start " + name + (url.isEmpty() ? "" : " " + url));
        start(name, intent);
        follow();
        String steps = System.getProperty("steps", "");
        List<String> lines = steps.isEmpty() ? Collections.singletonList("texts") : Files.readAllLines(Paths.get(steps));
        int failed = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                step(line);
                follow();
            } catch (Throwable e) {
                failed++;
                System.out.println("  FAILED: " + e);
                e.printStackTrace(System.out);
            }
        }
        keepData();
        assertEquals("steps that failed", 0, failed);
    }

    /** -Ddata=&lt;folder&gt;: the data folder an earlier run left (target/app-data) is the app's before it starts: a second start of the same install. */
    private static void restoreData() throws IOException {
        if (System.getProperty("data", "").isEmpty())
            return;
        Path from = Paths.get(System.getProperty("data")).toAbsolutePath();
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.mx.garralia-dataDir");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator)
                if (!path.equals(from))
                    Files.copy(path, data.resolve(from.relativize(path).toString()));
        }
        System.out.println("> the app's data folder is " + from + " from an earlier run");
    }

    /** Robolectric deletes the app's data folder when it ends: a copy stays in the build folder. */
    private static void keepData() throws IOException {
        Path data = Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        Path copy = Paths.get(System.getProperty("server.dir", "target/server")).toAbsolutePath().resolveSibling("app-data");
        if (Files.exists(copy))
            try (Stream<Path> old = Files.walk(copy)) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        try (Stream<Path> files = Files.walk(data)) {
            for (Path path : (Iterable<Path>) files::iterator)
                Files.copy(path, copy.resolve(data.relativize(path).toString()));
        }
        System.out.println("> end: the app's data folder " + data + " is copied to " + copy);
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "tap":
                View view = find(rest);
                click(view);
                say("tapped " + describe(view));
                break;
            case "type":
                View target = find(words[1]);
                for (View each : views(target))  // a compound field: its first text field
                    if (each instanceof EditText || each == target && each instanceof TextView) {
                        target = each;
                        break;
                    }
                TextView field = (TextView) target;
                field.requestFocus();
                field.setText(words.length > 2 ? words[2] : "");
                if (field instanceof EditText)
                    ((EditText) field).setSelection(field.length());
                say("typed into " + describe(field));
                break;
            case "touch":  // a finger on the middle of the view, through its window (rows that act on touches)
                View touched = find(rest);
                touch(touched);
                say("touched " + describe(touched));
                break;
            case "back":
                key("KEYCODE_BACK");
                break;
            case "key":
                key(rest);
                break;
            case "idle":
                long ms = rest.isEmpty() ? 0 : Long.parseLong(rest);
                long frame = ShadowChoreographer.isPaused() ? endlessAnimations() : 50;  // a held finger: a frame each frame delay
                for (long done = 0; done < ms; done += frame) {
                    // real time for the program's own threads, the same on the main looper's clock
                    Thread.sleep(frame);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
                    if (ShadowToast.shownToastCount() > toastsTimed) {  // a toast shows from this frame on
                        toastsTimed = ShadowToast.shownToastCount();
                        toastAt = SystemClock.uptimeMillis();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                say("idled " + ms + " ms, clock at " + SystemClock.uptimeMillis());
                break;
            case "texts":
                for (View root : windows())
                    for (View each : views(root))
                        if (each instanceof TextView && each.isShown() && ((TextView) each).length() > 0)
                            say(describe(each));
                break;
            case "shot":
                shot(rest);
                break;
            case "code":  // code <id> <phone|e-mail>: types the code the sign-in server last sent there (the user reads the SMS or mail)
                String sent = stubs.server.AccountServer.lastCode(words[2]);  // else the game centre's sign-in sent it
                step("type " + words[1] + " " + (sent != null ? sent : stubs.server.GameCentreServer.lastCode(words[2])));
                break;
            case "result":  // result <picture file>: the app that nothing here handles (the photo library) answers the last request for a result with that picture, as its media store entry
                shadowOf(activity()).receiveResult(unhandled, Activity.RESULT_OK, new Intent().setData(PhotoLibrary.add(rest)));
                say("answered " + unhandled.getAction() + " with " + rest);
                break;
            case "picture":  // picture <file>: the device's photo library holds that picture (taken or saved earlier)
                say("photo library holds " + PhotoLibrary.add(rest));
                break;
            case "open":  // open <url>: the user opens that page on another device (the computer), its reply is printed (a picture: its type and size)
                java.net.URLConnection reply = new java.net.URL(rest).openConnection();
                byte[] body = reply.getInputStream().readAllBytes();
                say("opened " + rest + ": " + (String.valueOf(reply.getContentType()).startsWith("image/") ? reply.getContentType() + ", " + body.length + " bytes" : new String(body, java.nio.charset.StandardCharsets.UTF_8).trim()));
                break;
            case "camera":  // camera <url>: the camera looks at another device's screen that shows the page at url as a QR code
                camera(fetch(rest));
                break;
            case "link":  // link <anchor id>: the user taps that link of the shown page (the page engine's part: the page comes from its server)
                link(rest);
                break;
            case "drag":  // drag <id|text> <id|text> [left|right]: long-press the first view, move onto the second (shown by then; its middle or a side), release
                drag(find(words[1]), words[2].replaceAll(" (left|right)$", ""), words[2].endsWith(" left") ? -1 : words[2].endsWith(" right") ? 1 : 0);
                break;
            case "swipe":  // swipe <id|text> left|right: drags the view sideways by half its width
                View swiped = find(words[1]);
                swipe(swiped, words.length > 2 && words[2].equals("right") ? 1 : -1);
                say("swiped " + describe(swiped));
                break;
            case "page":  // page finished [off-screen] | page progress <percent> | page title <text> | page <js object>.<method> <text> | page js: the page engine's part (Robolectric's WebView runs no script)
                page(words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
                break;
            case "press":  // press <id|text>: a finger goes down on the view and stays there (held past a long press)
                View pressed = find(rest);
                finger = pressed.getRootView();
                ShadowChoreographer.setPaused(true);  // while held, frames come with the clock (game-like views animate without end)
                fingerDown = SystemClock.uptimeMillis();
                fingerAt = middle(pressed);
                finger(android.view.MotionEvent.ACTION_DOWN, fingerAt[0], fingerAt[1]);
                Thread.sleep(250);  // held in real time (views that time a long press on the wall clock)
                finger(android.view.MotionEvent.ACTION_MOVE, fingerAt[0], fingerAt[1] - 2);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                say("pressed " + describe(pressed));
                break;
            case "move":  // move <id|text>: the pressed finger moves onto the view in small steps and stays there
                View onto = find(rest);
                float[] from = fingerAt;
                fingerAt = middle(onto);
                for (int i = 1; i <= 10; i++) {
                    finger(android.view.MotionEvent.ACTION_MOVE, from[0] + (fingerAt[0] - from[0]) * i / 10, from[1] + (fingerAt[1] - from[1]) * i / 10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
                }
                say("finger on " + describe(onto));
                break;
            case "release":  // the pressed finger lifts
                finger(android.view.MotionEvent.ACTION_UP, fingerAt[0], fingerAt[1]);
                ShadowChoreographer.setPaused(false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                say("released");
                break;
            case "broadcast":  // broadcast <action> <extra>=<text>: the system hands the app a broadcast (a push channel's message)
                broadcast(words[1], words.length > 2 ? words[2] : "");
                break;
            case "home":  // the user goes to the home screen: another app's task is in front, the activity stops
                inFront("com.android.launcher");
                stack.peek().pause().stop();
                away = true;
                say("home screen in front");
                break;
            case "notification":  // the user taps the newest notification: its intent goes out, the app is in front again
                Notification newest = null;
                for (Notification each : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                    if (newest == null || each.when >= newest.when)
                        newest = each;
                say("tapped notification \"" + newest.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
                inFront(RuntimeEnvironment.getApplication().getPackageName());
                newest.contentIntent.send();
                break;
            case "send":  // send <activity> <mime> <text|file>: another app shares text or a file (as a stream) and the user picks that activity of this app in its share sheet
                String[] share = rest.split("\\s+", 3);
                Intent send = new Intent(Intent.ACTION_SEND).setType(share[1]);
                if (share[1].startsWith("text/")) send.putExtra(Intent.EXTRA_TEXT, share[2]);
                else send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share[2]).getAbsoluteFile()));
                if (RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).stream().noneMatch(each -> each.activityInfo.name.equals(share[0])))
                    throw new IllegalArgumentException(share[0] + " is not in the share sheet for " + share[1]);
                stack.peek().pause().stop();
                start(share[0], send.setClassName(RuntimeEnvironment.getApplication(), share[0]));
                break;
            case "network":  // network off|on: the device loses or regains its connection, and the system tells the apps
                com.mx.garralia.sync.SyncManagerTest.setNetwork(RuntimeEnvironment.getApplication(), words[1].equals("on"));
                say("network " + words[1]);
                break;
            case "copy":  // copy <text>: the user copies the text in another app; the app's own services it started run first, as the system runs them
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                    if (started.getComponent() != null && started.getComponent().getClassName().startsWith(RuntimeEnvironment.getApplication().getPackageName()))
                        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
                ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("", rest));
                say("copied " + rest);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    /** The device's media store (authority "media"): its pictures' entries answer their id (_id) and file path (_data) columns, a picture's its bytes. */
    public static class PhotoLibrary extends android.content.ContentProvider {
        static final List<File> pictures = new ArrayList<>();

        private static File picture(Uri uri) {
            return pictures.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        /** Puts the picture in the library (registered with this run's content resolver): its entry's URI. */
        public static Uri add(String file) {
            Robolectric.buildContentProvider(PhotoLibrary.class).create("media");
            pictures.add(new File(file).getAbsoluteFile());
            return Uri.parse("content://media/external/images/media/" + (pictures.size() - 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = projection != null ? projection : new String[] {android.provider.MediaStore.Images.ImageColumns._ID, android.provider.MediaStore.Images.ImageColumns.DATA};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            boolean one = uri.getLastPathSegment().matches("\\d+");  // a picture's entry, else the whole library
            int first = one ? Integer.parseInt(uri.getLastPathSegment()) : 0;
            for (int id = first; id < (one ? first + 1 : pictures.size()); id++) {
                android.database.MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : columns)
                    row.add(column.equals(android.provider.MediaStore.Images.ImageColumns._ID) ? (Object) (long) id : column.equals(android.provider.MediaStore.Images.ImageColumns.DATA) ? pictures.get(id).getPath() : null);
            }
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(picture(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return picture(uri).getName().endsWith(".png") ? "image/png" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Sends the broadcast to the app, then runs the app's services that its receivers started, as the system would. */
    private static void broadcast(String action, String extra) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;  // started earlier: not by this broadcast
        int eq = extra.indexOf('=');
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra.substring(0, Math.max(eq, 0)), extra.substring(eq + 1)));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
                say("started service " + started.getComponent().getShortClassName());
            }
    }

    /**
     * Robolectric runs an endless animation only twice (its idle would never end): while frames come with the
     * clock (a finger held) the running ones go on as on a device. Returns the frame delay in ms.
     */
    private static long endlessAnimations() throws ReflectiveOperationException {
        java.lang.reflect.Field callbacks = android.animation.AnimationHandler.class.getDeclaredField("mAnimationCallbacks");
        java.lang.reflect.Field repeat = android.animation.ValueAnimator.class.getDeclaredField("mRepeatCount");
        callbacks.setAccessible(true);
        repeat.setAccessible(true);
        for (Object each : (List<?>) callbacks.get(android.animation.AnimationHandler.getInstance()))
            if (each instanceof android.animation.ValueAnimator && ((org.robolectric.shadows.ShadowValueAnimator) org.robolectric.shadow.api.Shadow.extract(each)).getActualRepeatCount() == android.animation.ValueAnimator.INFINITE)
                repeat.setInt(each, android.animation.ValueAnimator.INFINITE);
        return ShadowChoreographer.getFrameDelay().toMillis();
    }

    private static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void finger(int action, float x, float y) {
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(fingerDown, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private boolean singleTaskInStack(String name) {
        try {
            if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new android.content.ComponentName(RuntimeEnvironment.getApplication(), name), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK)
                return false;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        for (ActivityController<? extends Activity> each : stack)
            if (each.get().getClass().getName().equals(name))
                return true;
        return false;
    }

    /** The task of that package is in front (the app's code asks which is). */
    private static void inFront(String packageName) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private Activity activity() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void start(String name, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        stack.push(Robolectric.buildActivity(type, intent).setup());
        say("now on " + name);
    }

    /** Moves to an activity the last step started, or back to the one before when the current one finished. */
    private void follow() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(activity()).getNextStartedActivity()) != null; ) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : resolve(next);
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
            if (name == null) {
                say("started " + next + ", which nothing here handles");
                unhandled = next;
                continue;
            }
            ActivityController<? extends Activity> current = stack.peek();
            if (singleTaskInStack(name) && (away || !current.get().getClass().getName().equals(name) || !current.get().isFinishing())) {  // a singleTask activity below or on top (or back from the home screen): it comes to front, those above it end, it gets the intent
                if (!away)
                    current.pause().stop();
                while (!stack.peek().get().getClass().getName().equals(name))
                    stack.pop().destroy();
                stack.peek().newIntent(next).restart().resume().visible();
                away = false;
                say("back on " + name + " with the new intent");
                continue;
            }
            if (!away)
                current.pause().stop();
            away = false;
            if (current.get().isFinishing())
                stack.pop().destroy();
            start(name, next);
            if (forResult != null && forResult.intent.filterEquals(next))
                requests.put(activity(), next);
        }
        while (stack.size() > 1 && activity().isFinishing()) {
            Activity done = activity();
            stack.pop().pause().stop().destroy();
            if (requests.containsKey(done))  // the result goes to the activity that asked, before it resumes
                shadowOf(activity()).receiveResult(requests.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            stack.peek().restart().resume().visible();
            say("back on " + activity().getClass().getName());
        }
        keyboard();
        if (activity().isFinishing() && !finished)
            say(activity().getClass().getName() + " finished");
        finished = activity().isFinishing();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            String text = ShadowToast.getTextOfLatestToast();
            View shown = ShadowToast.getLatestToast().getView();
            if (text == null && shown != null)  // a toast with a view of its own: its texts
                for (View each : views(shown))
                    if (each instanceof TextView)
                        text = (text == null ? "" : text + " ") + ((TextView) each).getText();
            say("toast: " + text);
            if (toastsTimed < toasts)
                toastAt = SystemClock.uptimeMillis();
            toastsTimed = toasts;
        }
        for (List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(); broadcasts < sent.size(); broadcasts++) {  // to the system or other apps (a launcher's shortcut)
            StringBuilder line = new StringBuilder("broadcast: " + sent.get(broadcasts).getAction());
            android.os.Bundle extras = sent.get(broadcasts).getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet())
                line.append(' ').append(key).append('=').append(extras.get(key) instanceof Intent ? ((Intent) extras.get(key)).toUri(0)
                        : extras.get(key) instanceof Bitmap ? ((Bitmap) extras.get(key)).getWidth() + "x" + ((Bitmap) extras.get(key)).getHeight() + " picture" : extras.get(key));
            say(line.toString());
        }
    }

    /**
     * The soft keyboard comes up when the program asks the input method for it and goes when asked away. It covers the lower
     * 260dp of the screen: the activity's window, when it has the input (no dialog over it) and resizes for the keyboard
     * (adjustResize), is laid out in the rest, as the system does.
     */
    private void keyboard() {
        boolean up = shadowOf((android.view.inputmethod.InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
        if (up == keyboardUp)
            return;
        keyboardUp = up;
        android.view.Window window = up ? activity().getWindow() : keyboardOver;
        if (up && (windows().size() > 1 || (window.getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE))
            window = null;
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, up ? activity().getResources().getDisplayMetrics().heightPixels - keyboardHeight() : ViewGroup.LayoutParams.MATCH_PARENT);
        keyboardOver = up ? window : null;
        shadowOf(Looper.getMainLooper()).idle();
        say("soft keyboard " + (up ? "up" : "down"));
    }

    private static int keyboardHeight() {
        return (int) (260 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    private static String fetch(String url) throws IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
        }
    }

    /** The shown preview surfaces are created (the system's part), then the camera's next preview frame shows a QR code of the text. */
    private void camera(String text) throws Exception {
        for (View root : windows())
            for (View each : views(root))
                if (each instanceof android.view.SurfaceView && each.isShown())
                    for (android.view.SurfaceHolder.Callback callback : shadowOf((android.view.SurfaceView) each).getFakeSurfaceHolder().getCallbacks())
                        callback.surfaceCreated(((android.view.SurfaceView) each).getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Field field = com.mining.app.zxing.camera.CameraManager.class.getDeclaredField("camera");  // the capture stand-in's open camera
        field.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) field.get(com.mining.app.zxing.camera.CameraManager.get());
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];  // NV21: the luminance plane first
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        say("camera saw a QR code of " + text);
    }

    /** Reads the shown page's HTML from its server and hands the link with that id to the program's WebViewClient, as a tap on it would. */
    private void link(String anchor) throws Exception {
        android.webkit.WebView web = null;
        for (View root : windows())
            for (View each : views(root))
                if (each instanceof android.webkit.WebView && each.isShown())
                    web = (android.webkit.WebView) each;
        String html;
        try (java.io.InputStream in = new java.net.URL(web.getUrl()).openStream()) {
            html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("id=\"" + anchor + "\"[^>]*href=\"([^\"]*)\"").matcher(html);
        if (!link.find())
            throw new IllegalArgumentException("no link " + anchor + " on " + web.getUrl());
        String url = link.group(1).replace("&amp;", "&");
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
            web.loadUrl(url);
        say("followed link " + anchor + ": " + url);
    }

    private static String resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null || info.activityInfo == null ? null : info.activityInfo.name;
    }

    /** The shown windows of the current activity (its own, then dialogs and pop-ups), bottom first. */
    private List<View> windows() {
        View decor = activity().getWindow().getDecorView();
        List<View> result = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.isShown() && (root == decor || owner(root.getContext()) == activity()))
                result.add(root);
        result.remove(decor);  // the activity's own window is below its dialogs, even one shown before it was added
        result.add(0, decor);
        return result;
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view and all below it, in drawing order. */
    private static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        result.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                result.addAll(views(((ViewGroup) root).getChildAt(i)));
        return result;
    }

    /** A shown view with that id name (the app's or android's), or showing that text; topmost window first. */
    private View find(String target) {
        int id = activity().getResources().getIdentifier(target, "id", activity().getPackageName());
        int androidId = activity().getResources().getIdentifier(target, "id", "android");
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View root : windows)
            for (View view : views(root))
                if (view.isShown() && (id != 0 && view.getId() == id || androidId != 0 && view.getId() == androidId
                        || view instanceof TextView && target.equals(String.valueOf(((TextView) view).getText()))
                        || target.equals(String.valueOf(view.getContentDescription()))))
                    return view;
        throw new IllegalArgumentException("no shown view with id or text \"" + target + "\"");
    }

    /** Clicks the view, or the nearest ancestor that takes clicks; a list row clicks as a list item. */
    private static void click(View view) {
        for (View current = view; current != null; ) {
            ViewParent parent = current.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(current);
                list.performItemClick(current, position, list.getItemIdAtPosition(position));
                return;
            }
            if (current.isClickable() && (current.performClick() || current instanceof android.widget.CompoundButton))  // a switch acts on the click itself
                return;
            current = parent instanceof View ? (View) parent : null;
        }
        if (!view.isEnabled())
            throw new IllegalStateException(describe(view) + " takes no click");
        // views that act on touches only (ripple rows): a touch in the middle
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private void key(String name) throws Exception {
        int code = KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        say("pressed " + name + " on window " + windows.size());
    }

    /** The shown page (else one attached but kept hidden while it loads) starts or finishes loading, its script calls a bridge object with a text, or the scripts the program ran in it are printed. */
    private void page(String what, String text) throws Exception {
        android.webkit.WebView web = null, hidden = null;
        for (View root : windows())
            for (View each : views(root))
                if (each instanceof android.webkit.WebView && each.isShown())
                    web = (android.webkit.WebView) each;
                else if (each instanceof android.webkit.WebView && each.isAttachedToWindow())  // loading, kept hidden until its page finishes
                    hidden = (android.webkit.WebView) each;
        if (web == null)
            web = hidden;
        if (text.equals("off-screen"))  // page finished off-screen: the page the program loads in a view no window holds (a page's icon)
            web = DeviceWebView.offScreen != null && !DeviceWebView.offScreen.isAttachedToWindow() ? DeviceWebView.offScreen : null;
        if (web == null)
            throw new IllegalStateException("no page");
        if (what.equals("started")) {  // page started: the engine begins loading the page (the WebViewClient's onPageStarted)
            shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
            say("page started: " + web.getUrl());
        } else if (what.equals("finished")) {
            if (web == DeviceWebView.offScreen && shadowOf(web).getWebChromeClient() != null)  // the load complete, told to its WebChromeClient too
                shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            say("page finished: " + web.getUrl());
        } else if (what.equals("progress")) {  // page progress <percent>: the engine tells how much of the page has loaded
            shadowOf(web).getWebChromeClient().onProgressChanged(web, Integer.parseInt(text));
            say("page progress: " + text);
        } else if (what.equals("title")) {  // page title <text>: the page's title arrives (the browser records the visit)
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, text);
            say("page title: " + text);
        } else if (what.equals("js")) {
            for (String script : ((DeviceWebView) org.robolectric.shadow.api.Shadow.extract(web)).getScripts())
                say("page ran: " + (script.contains("\n") || script.length() > 160 ? script.split("\n")[0].substring(0, Math.min(120, script.split("\n")[0].length())) + "..." : script));
        } else if (what.equals("image") || what.equals("link")) {  // page image|link <url>: a finger held on an image or a link of the page (the engine's hit test answers it)
            shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(what.equals("image") ? android.webkit.WebView.HitTestResult.IMAGE_TYPE : android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, text));
            Object listeners = org.robolectric.util.ReflectionHelpers.getField(web, "mListenerInfo");  // the engine hands its long press to the view's listener
            ((View.OnLongClickListener) org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnLongClickListener")).onLongClick(web);
            say("held on " + what + " " + text);
        } else if (what.equals("request")) {  // page request <url>: the loading page asks for a sub-resource (a script, a picture); the engine first offers it to the WebViewClient
            android.webkit.WebResourceRequest request = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class},
                    (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(text) : method.getName().equals("getMethod") ? "GET" : method.getReturnType() == boolean.class ? false : Collections.emptyMap());
            android.webkit.WebResourceResponse answer = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
            say("page requested " + text + ": " + (answer == null ? "passed (loaded from its server)" : answer.getData().available() == 0 ? "answered empty (blocked)" : "answered by the program"));
        } else {  // page <object>.<method> <text>: a method of several texts takes them split at " | "; {data} stands for the app's data folder (new each run)
            String[] call = what.split("\\.", 2);
            Object bridge = shadowOf(web).getJavascriptInterface(call[0]);
            java.lang.reflect.Method method = java.util.Arrays.stream(bridge.getClass().getMethods()).filter(m -> m.getName().equals(call[1])).findFirst().get();
            String given = text.replace("{data}", RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
            Object[] args = method.getParameterCount() == 1 ? new Object[] {given} : java.util.Arrays.copyOf(given.split(" \\| ", method.getParameterCount()), method.getParameterCount(), Object[].class);
            for (int i = 0; i < args.length; i++)  // a boolean given as true or false
                if (method.getParameterTypes()[i] == boolean.class)
                    args[i] = Boolean.valueOf((String) args[i]);
            Object result = method.invoke(bridge, args);
            say("page called " + what + (result == null ? "" : ": " + result));
        }
    }

    /** A finger held on the view (a long press), then moved onto the target, which may show only after the press. */
    private void drag(View start, String target, int side) throws InterruptedException {
        View root = start.getRootView();
        int[] at = new int[2];
        start.getLocationInWindow(at);
        float x = at[0] + start.getWidth() / 2f, y = at[1] + start.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(250);  // held in real time (views that time a long press on the wall clock)
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y - 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 500));  // held until the view lifts
        View end = find(target);
        end.getLocationInWindow(at);
        float x1 = at[0] + end.getWidth() * (4 + 3 * side) / 8f, y1 = at[1] + end.getHeight() / 2f;
        String dragged = "dragged " + describe(start) + " onto " + describe(end);  // named before the drop refills the cells
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE,
                    x + (x1 - x) * i / 10, y - 2 + (y1 - y + 2) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        Thread.sleep(150);  // held over the target in real time (drop targets that time a hover on the wall clock)
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        say(dragged);
    }

    /** A finger drag across the middle of the view, then frames drawn while the view settles (drawing runs its scroller). */
    private void swipe(View view, int direction) {
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        settle(root, canvas);  // a pager's own scroll to the shown page runs as it draws
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f, from = at[0] + view.getWidth() / 2f - direction * view.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 40; i++)  // small steps, so the view passes its touch slop before a pager passes its own
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 5, android.view.MotionEvent.ACTION_MOVE,
                    from + direction * view.getWidth() / 2f * i / 40, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 205, android.view.MotionEvent.ACTION_UP,
                from + direction * view.getWidth() / 2f, y, 0));
        settle(root, canvas);
    }

    private static void settle(View root, Canvas canvas) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** Draws the activity's window and the windows over it (centred) into a PNG. */
    private void shot(String file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        boolean keys = keyboardOver == activity().getWindow();  // the window laid out above the keyboard
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), keys ? decor.getHeight() + keyboardHeight() : decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            canvas.save();
            if (root != decor && root.getWidth() == 0) {  // a window the looper has not laid out yet
                root.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            if (root != decor)
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        if (keys) {  // the soft keyboard, a plain block
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(0xFF37474F);
            canvas.drawRect(0, decor.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null && SystemClock.uptimeMillis() - toastAt < (toast.getDuration() == android.widget.Toast.LENGTH_LONG ? 3500 : 2000)) {  // a toast still showing, over the windows at its place
            View view = toast.getView();
            view.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            int vertical = toast.getGravity() & android.view.Gravity.VERTICAL_GRAVITY_MASK;
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, vertical == android.view.Gravity.TOP ? toast.getYOffset()
                    : vertical == android.view.Gravity.BOTTOM ? decor.getHeight() - view.getHeight() - toast.getYOffset() : (decor.getHeight() - view.getHeight()) / 2f + toast.getYOffset());
            view.draw(canvas);
        }
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        say("saved " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + out);
    }

    private static String describe(View view) {
        String id = "";
        if (view.getId() != View.NO_ID)
            try {
                id = "#" + view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (RuntimeException e) {
                id = "#" + view.getId() + " ";
            }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return id + view.getClass().getSimpleName() + text;
    }

    private static void say(String text) {
        System.out.println("  " + text);
    }
}
