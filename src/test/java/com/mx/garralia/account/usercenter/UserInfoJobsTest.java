/*
 * Drives the profile screen and the sign-in screen under Robolectric, with each test starting from
 * a user signed in through SignedInUser.signIn. The profile tests cover the cloud space fetched
 * when none is known, a gallery picture passed through the crop screen and uploaded as the avatar,
 * a password change whose reply arrives after its page was popped, and log out. The last two tests
 * log the user out and use the sign-in screen's saved-account list: the account row logs back in
 * and opens the browser, and the footer row below it does nothing. Replies are awaited with
 * waitFor, and the main looper is idled so posted work runs.
 */
package com.mx.garralia.account.usercenter;

import static com.mx.garralia.note.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen's jobs from a signed-in user: cloud space, a new avatar, log out; then the saved account. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobsTest {

    @Test
    public void theProfileFetchesAndShowsTheCloudSpace() throws Exception {
        SignedInUser.signIn().spaceInfo = null;  // nothing known yet: the profile asks the server
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        TextView space = profile.get().findViewById(R.id.space_info);

        // The reply comes back later, so the label is polled until it ends with the used-of-total
        // text.
        waitFor("space", () -> String.valueOf(space.getText()).endsWith("of 1.00GB used"));
        profile.destroy();
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedAndUploadedAsTheAvatar() throws Exception {
        AccountInfo2 user = SignedInUser.signIn();
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        // Idling runs the screen's posted setup before the avatar row is touched.
        shadowOf(Looper.getMainLooper()).idle();
        RippleView avatarRow = (RippleView) profile.get().findViewById(R.id.account_avatar_iv).getParent();
        avatarRow.startRipple(0, 0);
        // Looper time is advanced 500 ms past the ripple's start before the chooser dialog is
        // read, which gives the row's click time to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_album_btn).performClick();
        // The album button starts a pick intent; Robolectric only records it, so the test supplies
        // the answer itself below.
        Intent pick = shadowOf(profile.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the gallery hands back a wide picture; the crop screen cuts the avatar's square from it
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 400 by 200 PNG, so the crop has to cut a square out of a source that is not
            // square.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(profile.get()).getNextStartedActivity();
        // Robolectric does not launch the crop screen on its own, so it is built directly from the
        // intent the profile started.
        ActivityController<CropImageActivity> cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        cropScreen.get().findViewById(R.id.crop_save).performClick();
        assertTrue(cropScreen.get().isFinishing());
        // The saved crop is decoded from the EXTRA_OUTPUT file, and its size must equal the
        // outputX and outputY the profile asked for.
        Bitmap cropped = BitmapFactory.decodeFile(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(crop.getIntExtra("outputX", 0), cropped.getWidth());
        assertEquals(crop.getIntExtra("outputY", 0), cropped.getHeight());

        String before = user.avatarUrl;
        // The crop screen's result code and intent are handed back to the profile, which then
        // uploads the file.
        shadowOf(profile.get()).receiveResult(crop, shadowOf(cropScreen.get()).getResultCode(), shadowOf(cropScreen.get()).getResultIntent());
        // The upload counts as done once avatarUrl differs from its earlier value, and the new URL
        // must carry the user's uid.
        waitFor("avatar upload", () -> user.avatarUrl != null && !user.avatarUrl.equals(before));
        assertTrue(user.avatarUrl, user.avatarUrl.contains("/avatar/" + user.uid + ".png"));
        profile.destroy();
    }

    @Test
    public void aPasswordChangeThatIsAnsweredAfterThePageWasLeftIsStillReported() throws Exception {
        SignedInUser.signIn();
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        profile.get().handleAction(5, null);
        // Idling lets the page opened by handleAction attach, so the three edit fields below can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) profile.get().findViewById(R.id.edit_et_top)).setText("secret-123");
        ((EditText) profile.get().findViewById(R.id.edit_et_middle)).setText("better-4567");
        ((EditText) profile.get().findViewById(R.id.edit_et_bottom)).setText("better-4567");

        // The toolbar's right text submits the form, and the page is popped straight after, so the
        // reply finds no page to report on.
        profile.get().findViewById(R.id.toolbar_right_text_id).performClick();
        profile.get().getSupportFragmentManager().popBackStackImmediate();  // back before the reply

        // The online user's password turning into the new one marks the reply as handled; the
        // toast must still appear even though its page is gone.
        waitFor("the reply", () -> "better-4567".equals(AccountManager.getInstance().getOnlineUser().password));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Password changed",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
        profile.destroy();
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToSignIn() throws Exception {
        SignedInUser.signIn();
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        profile.get().findViewById(R.id.log_out_btn).performClick();

        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(profile.get().isFinishing());
        assertEquals(AccountActivity.class.getName(), shadowOf(profile.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSignInScreenOffersTheSavedAccountWhichLogsInAgain() throws Exception {
        AccountInfo2 user = SignedInUser.signIn();
        // Logging out leaves the account in the saved list that the sign-in screen shows.
        AccountManager.getInstance().logout();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> signIn = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> list = signIn.get().findViewById(R.id.slide_list_view);
        assertEquals(user.accountName, ((AccountInfo2) list.getItemAtPosition(0)).accountName);

        list.performItemClick(list.getChildAt(0), 0, 0);

        waitFor("the browser", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the page enters the browser a moment after the login
            // peekNextStartedActivity leaves the intent in place, so the assertion below can still
            // take it.
            return shadowOf(signIn.get()).peekNextStartedActivity() != null;
        });
        assertEquals(MxBrowserActivity.class.getName(), shadowOf(signIn.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(user.uid, AccountManager.getInstance().getUserId());
    }

    @Test
    public void theGapBelowTheSavedAccountsIsNoAccount() throws Exception {
        SignedInUser.signIn();
        AccountManager.getInstance().logout();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> signIn = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> list = signIn.get().findViewById(R.id.slide_list_view);
        int gap = list.getCount() - 1;  // the footer row after the last account

        list.performItemClick(list.getChildAt(gap), gap, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen stays open and no session exists, which shows the footer click started no
        // login.
        assertFalse(signIn.get().isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }
}
