/*
 * Exercises NoteBrowsingFragment, the note reading page, in three scenarios. savedNote writes a
 * note and body into the default folder through NoteCacheManager, and read opens NoteActivity on
 * type 176 with that note and the search keyword stove. menu taps toolbar item 1 and then reads
 * the fragment's private popupMenu field to reach the popup. The first test syncs the note up,
 * adds it to quick access and shares it. The second fakes the editor page finishing and waits for
 * the keyword script, and the third moves the note through the folder chooser to All notes.
 */
package com.mx.garralia.note.note;

import static com.mx.garralia.Fragments.withText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.ui.NoteWebViewEditor;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import run.DeviceWebView;

/** Reading a note (NoteActivity type 176): the searched keyword is marked in it; its popup menu adds it to quick access, shares a link from the server, moves it with the folder chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteBrowsingFragmentTest {

    /** Opens the reading page's popup menu (toolbar item 1) and taps the item with that text. */
    private static void menu(NoteBrowsingFragment page, String item) throws Exception {
        page.onToolbarItemClick(1, null);
        // popupMenu is private, so reflection reaches the window the toolbar tap just opened; it
        // is read only after that tap.
        Field field = NoteBrowsingFragment.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        PopupWindow popup = (PopupWindow) field.get(page);
        // The text match finds a label, which is often not clickable itself; click walks up to its
        // clickable ancestor.
        click(withText(popup.getContentView(), item, false));
        // Closing the popup after the click keeps the window from staying open when the next menu
        // call opens it again.
        popup.dismiss();
    }

    private static void click(View view) {
        // Climbs parents until one is clickable; the loop has no other exit, so it assumes such an
        // ancestor exists.
        for (; !view.isClickable(); view = (View) view.getParent()) ;
        view.performClick();
    }

    private static Note savedNote(SQLiteDatabase db, String title, String body) {
        String userId = AccountManager.getInstance().getUserId();
        // The note goes into the default folder; its body is saved to temp storage, and
        // syncTempFiles writes both into db, asserted true.
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, title, 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, body, note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));
        return note;
    }

    private static NoteBrowsingFragment read(SQLiteDatabase db, Note note) throws Exception {
        // The note is re-read from db so the parcel carries its stored state; the keyword stove
        // appears in the saved body.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 176)
                .putExtra("note", (Parcelable) NoteDatabaseUtils.queryNoteById(db, note.noteId)).putExtra("search_keyword", "stove");
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        SignedInUser.waitFor("the reading page", () -> activity.getStackTopFragment() instanceof NoteBrowsingFragment);
        return (NoteBrowsingFragment) activity.getStackTopFragment();
    }

    @Test
    public void aReadNoteGoesToQuickAccessAndIsSharedAsALink() throws Exception {
        SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note note = savedNote(db, "Packing list", "<p>tent, stove</p>");
        NoteSync.startSync(0L, true);
        // Polls until the note's status reaches 0 after the sync, before any step that needs the
        // uploaded copy.
        SignedInUser.waitFor("the note uploaded", () -> NoteDatabaseUtils.queryNoteById(db, note.noteId).status == 0);

        NoteBrowsingFragment page = read(db, note);
        Activity activity = page.getActivity();

        menu(page, "Add to quick access");
        // hasFileId on the re-read row is what the test takes as the note being in quick access.
        SignedInUser.waitFor("the note in quick access", () -> NoteUtils.hasFileId(NoteDatabaseUtils.queryNoteById(db, note.noteId)));

        menu(page, "Share");
        final Intent[] shared = new Intent[1];
        // The assignment inside the condition keeps the intent, since getNextStartedActivity
        // removes it from the queue of started activities.
        SignedInUser.waitFor("the share sheet", () -> (shared[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // A chooser wraps the send intent in EXTRA_INTENT; without one, the started intent is the
        // send intent itself.
        Intent send = shared[0].hasExtra(Intent.EXTRA_INTENT) ? (Intent) shared[0].getParcelableExtra(Intent.EXTRA_INTENT) : shared[0];
        // String.valueOf turns a missing text into "null", so the contains checks fail with a
        // message rather than a NullPointerException.
        String text = String.valueOf(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("Packing list") && text.contains("http"));
    }

    private static NoteWebViewEditor editor(View view) {
        // Depth-first search of the view tree for the first NoteWebViewEditor; null when none is
        // found.
        if (view instanceof NoteWebViewEditor)
            return (NoteWebViewEditor) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NoteWebViewEditor found = editor(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aNoteOpenedFromASearchHandsItsPageTheKeyword() throws Exception {
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note note = savedNote(db, "Packing list", "<p>tent, stove</p>");
        NoteBrowsingFragment page = read(db, note);

        // the editor page finishes loading (the page engine's part); the scripts waiting for it run
        WebView web = editor(page.getActivity().getWindow().getDecorView());
        // The shadow's registered client is called directly with the view's current URL, as no
        // real page load happens here.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // DeviceWebView is the shadow in use for this WebView, and its getScripts lists the
        // scripts the editor has run.
        DeviceWebView engine = Shadow.extract(web);
        SignedInUser.waitFor("the note's content in the page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the editor retries its scripts every 100 ms
            // Waiting for the content script first means the keyword check below does not race the
            // editor's retries.
            return engine.getScripts().toString().contains("RE.setData(");
        });
        // The exact string checks that the keyword reaches Note.setKeyWord as written, in single
        // quotes.
        assertTrue(engine.getScripts().toString(), engine.getScripts().contains("javascript:Note.setKeyWord('stove');"));
    }

    @Test
    @Config(application = MxBrowser.class)  // it watches the closed chooser for leaks
    public void aReadNoteMovesToTheFolderChosen() throws Exception {
        // Set up inside the test because this test alone runs with MxBrowser as its application;
        // the others here use a plain Application.
        run.ProcessStart.useThisTestsApplication();
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note note = savedNote(db, "Packing list", "<p>tent, stove</p>");
        NoteBrowsingFragment page = read(db, note);

        menu(page, "Move");
        View decor = page.getActivity().getWindow().getDecorView();
        // The chooser appears only after the menu tap is handled, so its All notes entry is polled
        // for before clicking.
        SignedInUser.waitFor("the folder chooser", () -> withText(decor, "All notes", false) != null);
        click(withText(decor, "All notes", false));
        // Success is the stored parentId becoming that fixed id; nothing else about the moved note
        // is checked.
        SignedInUser.waitFor("the note in All notes", () -> "00000001-0000-0000-0000-000000000000"
                .equals(NoteDatabaseUtils.queryNoteById(db, note.noteId).parentId));
    }
}
