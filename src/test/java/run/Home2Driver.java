package run;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * The start command: runs the program under Robolectric, its host here, and follows a steps file.
 * Not part of the test suite (its name does not end in Test); run it by name:
 * <pre>
 * mvn -B -o test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false \
 *     [-Dactivity=&lt;activity class&gt;] [-Durl=&lt;url for a VIEW intent&gt;] [-Dsteps=&lt;steps file&gt;]
 * </pre>
 * Steps, one a line: {@code tap <id name or visible text>}, {@code type <id name> <text>}, {@code back},
 * {@code key <KEYCODE_NAME>}, {@code idle [ms]}, {@code texts}, {@code shot <file.png>}, {@code swipe <id|text> left|right},
 * {@code # comment}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Home2Driver {

    /** Started when neither -Dactivity nor a -Durl that an activity handles names another. */
    static final String LAUNCHER = "com.mx.garralia.account.view.AccountActivity";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts;
    private boolean finished;

    @Test
    public void run() throws Exception {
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
        if (!System.getProperty("qualifiers", "").isEmpty())  // e.g. -Dqualifiers=zh-rCN for the China builds' screens
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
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
                for (long done = 0; done < ms; done += 50) {
                    // real time for the program's own threads, the same on the main looper's clock
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
            case "drag":  // drag <from id|text> <to id|text>: press on the first view, lift a little, move onto the second, release
                View start = find(words[1]);
                View top = start.getRootView();
                int[] p0 = new int[2];
                start.getLocationInWindow(p0);
                float x0 = p0[0] + start.getWidth() / 2f, y0 = p0[1] + start.getHeight() / 2f;
                long t0 = SystemClock.uptimeMillis();
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, 0, x0, y0, 0));
                float x = x0, y = y0;
                Thread.sleep(250);  // held: a long press
                y = y0 - 2;
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, SystemClock.uptimeMillis(), 2, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                View end = find(words[2]);
                int[] p1 = new int[2];
                end.getLocationInWindow(p1);
                float x1 = p1[0] + end.getWidth() / 2f, y1 = p1[1] + end.getHeight() / 2f, xs = x, ys = y;
                for (int i = 1; i <= 10; i++) {
                    x = xs + (x1 - xs) * i / 10; y = ys + (y1 - ys) * i / 10;
                    top.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, SystemClock.uptimeMillis(), 2, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
                }
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, SystemClock.uptimeMillis(), 1, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                say("dragged " + describe(start) + " onto " + describe(end));
                break;
            case "tree": for (View root : windows()) tree(root, ""); break;
            case "shot":
                shot(rest);
                break;
            case "swipe":  // swipe <id|text> left|right: drags the view sideways by half its width
                View swiped = find(words[1]);
                swipe(swiped, words.length > 2 && words[2].equals("right") ? 1 : -1);
                say("swiped " + describe(swiped));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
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
            if (name == null) {
                say("started " + next + ", which nothing here handles");
                continue;
            }
            ActivityController<? extends Activity> current = stack.peek();
            current.pause().stop();
            if (current.get().isFinishing())
                stack.pop().destroy();
            start(name, next);
        }
        while (stack.size() > 1 && activity().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume().visible();
            say("back on " + activity().getClass().getName());
        }
        if (activity().isFinishing() && !finished)
            say(activity().getClass().getName() + " finished");
        finished = activity().isFinishing();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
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
        if (!result.contains(decor))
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
            if (current.isClickable() && current.performClick())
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

    /** scratch copy of StartDriver for home2 (to be deleted) */
    /** Draws the activity's window and the windows over it (centred) into a PNG. */
    private void shot(String file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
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
    private static void tree(View v, String indent) {
        int[] at = new int[2]; v.getLocationOnScreen(at);
        System.out.println("  " + indent + describe(v) + " " + (v.getVisibility()==View.VISIBLE?"":v.getVisibility()==View.GONE?"GONE ":"INVIS ") + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                tree(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
