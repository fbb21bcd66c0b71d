/*
 * Runs social login from the sign-in screen. With the app started and the account stub server
 * registered, tapping the social button opens a dialog holding a WebView. The test plays the
 * page's callback by handing a callback URL to the WebView client's shouldOverrideUrlLoading. The
 * app must then sign in the identity from the query and start the browser activity.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.note.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AccountServer;
import stubs.server.Server;

/** Social login from the sign-in screen: the OAuth page's callback signs the identity in and opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    @Test
    public void theOauthCallbackSignsInAndOpensTheBrowser() throws Exception {
        // The app, the stub server and its account handlers are all set up before the sign-in
        // screen is built, so the screen's requests have something to answer them.
        SignedInUser.startApp();
        Server.start();
        AccountServer.register();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> signIn = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        signIn.get().findViewById(R.id.sns_qq_or_twitter).performClick();
        // Idling lets the dialog show, so getLatestDialog finds the page.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);

        // the page's "authorize" link: the service calls back with the identity, its values URL-encoded
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "mx://account/oauth.php?sns_id=5e1f&sns_type=twitter&sns_key=k5e1f&account=twitter_user_5e1f&nickname=Tw%20User");

        waitFor("the browser", () -> shadowOf(signIn.get()).peekNextStartedActivity() != null);
        assertEquals(MxBrowserActivity.class.getName(), shadowOf(signIn.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("twitter_user_5e1f", AccountManager.getInstance().getOnlineUser().accountName);
        // The nickname came URL-encoded as Tw%20User, so this checks it was decoded to a space.
        assertEquals("Tw User", AccountManager.getInstance().getNickname());
    }
}
