/*
 * Exercises the two routes a game takes to MgePaymentActivity and what each caller gets back from
 * the stub server's billing reply. A web game calls WgePlay.pay_with_result, which starts the
 * payment screen for a result. A CocosPlay game calls CocosPlayPluginProxy.pay, which starts the
 * screen and registers a receiver that passes the result to the callback. The CocosPlay tests
 * build the started payment screen themselves, wait for the callback, and unregister the proxy's
 * receiver from the game activity at the end.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.calsano.mge.game.cocosplay.CocosPlayPluginProxy;
import com.calsano.mge.ui.MgePaymentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import stubs.server.GameCentreServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class PaymentTest {

    @Before
    public void setUp() throws Exception {
        MgeTestSupport.startServer();
    }

    @Test
    public void webGamePaymentAnswersUnpaid() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for a paid item for order-42, and the recorded request then carries request code 1.
        WgePlay.pay_with_result(game, "cp7", "order-42", "Gems", "100 gems", "6.00", "", "http://notify.example/", true, "cb");
        // Robolectric only records the start on the game activity, so the test builds the payment
        // screen from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        final MgePaymentActivity payment = Robolectric.buildActivity(MgePaymentActivity.class, request.intent).setup().get();
        // The payment screen finishes itself once the billing reply arrives from another thread.
        waitFor("the billing answer", payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The result code is RESULT_OK, but the extra carries PAYMENT_FAILURE, so the caller must
        // read the extra to learn the outcome.
        assertEquals(MgePaymentActivity.PAYMENT_FAILURE,
                shadowOf(payment).getResultIntent().getIntExtra("com.calsano.mge.MgePaymentResult", 0));
        // The order id in the server's orders.log shows that the order reached the server.
        assertTrue(new String(Files.readAllBytes(new File(GameCentreServer.storeDir(), "orders.log").toPath())).contains("order-42"));
    }

    @Test
    public void cocosPlayPaymentWaitsForTheResultBroadcast() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CocosPlayPluginProxy proxy = new CocosPlayPluginProxy(game, "Hero Legend", "100001");
        // The callback stores the JSON it receives here, and the test polls it from waitFor.
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        JSONObject order = new JSONObject().put("pay_fee", "6").put("goods_id", "g1").put("service_id", "cocos9")
                .put("item_name", "Sword").put("lock", false).put("params", "");
        proxy.pay(order, result::set);
        final Intent[] started = new Intent[1];
        // A lambda cannot assign a local variable, so the started intent is kept in a one-slot
        // array.
        waitFor("the payment screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(MgePaymentActivity.class, started[0]).setup();
        waitFor("the game's callback", () -> result.get() != null);
        // The callback gets result -2 here, the same value the missing-params test expects.
        assertEquals(-2, result.get().getInt("result"));
        game.unregisterReceiver(proxy.getReceiver());
    }

    @Test
    public void cocosPlayPaymentTakesItsResultOnlyFromSendersHoldingTheAppsPermission() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CocosPlayPluginProxy proxy = new CocosPlayPluginProxy(game, "Hero Legend", "100001");
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        JSONObject order = new JSONObject().put("pay_fee", "6").put("goods_id", "g1").put("service_id", "cocos9")
                .put("item_name", "Sword").put("lock", false).put("params", "");
        proxy.pay(order, result::set);
        String permission = null;
        // The test scans the receivers registered on the application to find the proxy's receiver
        // and read the permission it was registered with.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver == proxy.getReceiver()) {
                permission = registered.broadcastPermission;
            }
        }
        // The result receiver is registered with PERMISSION_PAYMENT_RESULT, so it only takes
        // broadcasts from senders that hold it.
        assertEquals(MgePaymentActivity.PERMISSION_PAYMENT_RESULT, permission);
        final Intent[] started = new Intent[1];
        waitFor("the payment screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(MgePaymentActivity.class, started[0]).setup();
        waitFor("the game's callback", () -> result.get() != null);
        game.unregisterReceiver(proxy.getReceiver());
    }

    @Test
    public void cocosPlayPaymentWithoutItsParamsFails() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CocosPlayPluginProxy proxy = new CocosPlayPluginProxy(game, "Hero Legend", "100001");
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        // Without the "params" key, the callback gets -2 without the test building any payment
        // screen.
        JSONObject order = new JSONObject().put("pay_fee", "6").put("goods_id", "g1").put("service_id", "cocos9")
                .put("item_name", "Sword").put("lock", false);
        proxy.pay(order, result::set);
        waitFor("the game's callback", () -> result.get() != null);
        assertEquals(-2, result.get().getInt("result"));
        game.unregisterReceiver(proxy.getReceiver());
    }
}
