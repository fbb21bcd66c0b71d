/*
 * Drives NoteEditFragment, the note editor inside NoteActivity, without a real page engine. The
 * image and edit tests find the NoteWebViewEditor by walking the view tree and fake the page load
 * by calling the client's onPageFinished. They play the page's side by invoking getNoteInfo on the
 * NoteJs bridge with a JSON note. The local waitFor advances the main looper's clock on each poll,
 * which the editor's timed retries need, while SignedInUser.waitFor is used where that clock must
 * stay still. The keyboard test posts a SoftInputModeEvent and looks for the editor bar in another
 * window.
 */
package com.mx.garralia.note.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.ui.NoteWebViewEditor;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The note editor (NoteActivity type 16, as NoteLauncher.openNotes and openNoteDetail start it): the page's JS side is played
 * through the "NoteJs" bridge the editor registers; a picked image goes into the editor and the note is kept; an edit is kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)  // native BitmapFactory.decodeFile needs --add-opens java.base/java.io
public class NoteEditFragmentTest {

    /**
     * Depth-first search returning the first NoteWebViewEditor, as a WebView, or null.
     */
    private static WebView editor(View view) {
        if (view instanceof NoteWebViewEditor)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = editor(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Like SignedInUser.waitFor, with the main looper's clock moving (the editor retries its JS every 100 ms). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 60 s of wall time; each pass moves the main looper's clock 20 ms and
        // sleeps 20 ms, so both background work and timed main-thread tasks advance.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
        }
        // Reached only when the condition never held before the deadline.
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void aNewNoteWithAPickedImageIsKept() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 16);
        Activity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        final WebView web = editor(activity.getWindow().getDecorView());
        assertNotNull(web);
        // The editor's asset page URL is passed to the shadow's client directly, as the page is
        // never really loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/note_editor/editor_note.html");
        NoteEditFragment fragment = (NoteEditFragment) ((NoteActivity) activity).getStackTopFragment();

        // ImagePickerActivity's answer: one picked picture
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 40 by 30 PNG filled with one colour is written to the cache dir, and its file URI is
        // passed as the picker's result.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(Uri.fromFile(picture).toString());
        // Request code 1 with a picker_result list of URI strings is how the fragment receives the
        // picked images here.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
        // the main looper's clock stands still here, so the editor's timed temp saves do not replace the last JS
        SignedInUser.waitFor("the image in the editor", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("MXRES_"));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Cuts the first img tag out of the last script, from <img to its closing >, so the page's
        // answer below can carry it back.
        String img = js.substring(js.indexOf("<img"), js.indexOf('>', js.indexOf("<img")) + 1);

        // the Done button asks the page for the note, the page answers through the bridge
        fragment.onToolbarItemClick(1, null);
        // Uses the clock-advancing waitFor, because the editor's request to the page goes out on a
        // timed retry.
        waitFor("the page asked for the note", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Note.getNoteInfo(false)"));
        // The answer's content ends with the img tag cut out above, so the kept body must include
        // the image.
        JSONObject info = new JSONObject().put("title", "Trip plan").put("url", "https://trip.example/")
                .put("temp", false).put("content", "<p>pack the tent</p>" + img).put("content_bak", "");
        Object bridge = shadowOf(web).getJavascriptInterface("NoteJs");
        // The bridge is typed as Object here, so getNoteInfo is found and invoked reflectively
        // with the JSON as a string.
        bridge.getClass().getMethod("getNoteInfo", String.class).invoke(bridge, info.toString());

        final String userId = AccountManager.getInstance().getUserId();
        final List<Note> found = new ArrayList<>();
        // A matching row counts only once its body file exists, so the wait ends after the body is
        // written.
        waitFor("the kept note", () -> {
            for (Note note : NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 10))
                if ("Trip plan".equals(note.title) && NoteCacheManager.getInstance().noteFileExists(userId, note.noteId))
                    found.add(note);
            return !found.isEmpty();
        });
        // Re-read by id so the checks see the stored row rather than the copy from the list.
        Note note = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), found.get(0).noteId);
        assertEquals(1, note.filterType);
        // The new note is expected in the folder getNoteOrDefaultFolder returns when passed false.
        assertEquals(NoteUtils.getNoteOrDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase(), null, false).noteId, note.parentId);
        String body = NoteCacheManager.getInstance().getContentText(userId, note.noteId);
        // The body passes through the save with the text and the MXRES_ image reference intact.
        assertTrue(body, body.contains("pack the tent") && body.contains("MXRES_"));
    }

    @Test
    public void withTheKeyboardUpTheEditorBarsPictureButtonOpensThePicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 16);
        Activity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        // the keyboard is up: the fragment's frame, laid out smaller, tells so
        com.mx.brisarex.bus.BusProvider.getInstance().post(new com.mx.garralia.event.SoftInputModeEvent(com.mx.garralia.event.SoftInputModeEvent.ACTION_SHOW, 600, decor));
        View picture = null;
        // Searches every window root except the activity's own; when several match, the last one
        // wins.
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews())
            if (root != decor && root.findViewById(com.mx.garralia.R.id.editor_image_id) != null)
                picture = root.findViewById(com.mx.garralia.R.id.editor_image_id);
        assertNotNull("the editor bar above the keyboard", picture);
        picture.performClick();
        // The picture button starts ImagePickerActivity, so the next started intent names that
        // class.
        assertEquals(com.mx.garralia.note.image.ImagePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEditedNoteKeepsItsNewBody() throws Exception {
        // This test alone here also sets up the process application.
        run.ProcessStart.useThisTestsApplication();
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String userId = AccountManager.getInstance().getUserId();
        // The note and body are saved through temp files and synced into db before the editor
        // opens on that note.
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Shopping", 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, "<p>milk</p>", note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));

        // the reading page's edit button: NoteLauncher.openNoteDetail
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 16)
                .putExtra("note", (android.os.Parcelable) NoteDatabaseUtils.queryNoteById(db, note.noteId));
        Activity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        final WebView web = editor(activity.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/note_editor/editor_note.html");
        // The editor sends the stored body to the page URL-encoded inside RE.setData; waiting for
        // that exact script shows the note loaded before Done is tapped.
        waitFor("the body in the editor", () -> ((run.DeviceWebView) org.robolectric.shadow.api.Shadow.extract(web)).getScripts().contains("javascript:RE.setData('%3Cp%3Emilk%3C%2Fp%3E');"));
        ((NoteEditFragment) ((NoteActivity) activity).getStackTopFragment()).onToolbarItemClick(1, null);
        waitFor("the page asked for the note", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Note.getNoteInfo(false)"));
        Object bridge = shadowOf(web).getJavascriptInterface("NoteJs");
        // The answer sends the new body as content and the previous body as content_bak, with the
        // title unchanged.
        bridge.getClass().getMethod("getNoteInfo", String.class).invoke(bridge, new JSONObject().put("title", "Shopping").put("url", "")
                .put("temp", false).put("content", "<p>milk, bread</p>").put("content_bak", "<p>milk</p>").toString());

        // The stored body is compared exactly, so any rewrite of the HTML on save would keep this
        // polling until the timeout.
        waitFor("the new body kept", () -> "<p>milk, bread</p>".equals(NoteCacheManager.getInstance().getContentText(userId, note.noteId)));
        // The title sent back matches the stored one, so the row keeps Shopping after the save.
        assertEquals("Shopping", NoteDatabaseUtils.queryNoteById(db, note.noteId).title);
    }
}
