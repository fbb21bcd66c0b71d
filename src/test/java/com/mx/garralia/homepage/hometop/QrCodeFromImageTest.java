/*
 * Exercises MxQRCodeScanActivity's pick-from-image path from start to end. qrImage encodes the
 * text with ZXing into a 300x300 PNG in the app cache. pick registers that file with the stubbed
 * media store, taps the function button and answers the chooser with the file's Uri, then idles
 * the main looper so the decode and its effects run. The tests then check one of three outcomes: a
 * browser start carrying the address with the scanner finishing, the text shown in the info panel,
 * or a failure toast.
 */
package com.mx.garralia.homepage.hometop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Scanning a QR code from a picked image: the image is decoded through ZXing; a URL opens in the browser, other text shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeFromImageTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the scanner starts the browser through ApplicationHolder
    }

    private static File qrImage(String text) throws Exception {
        // The BitMatrix has the requested 300x300 size, and a true cell is a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Each cell becomes one pixel: opaque black (0xff000000) for a set module, opaque white
        // (0xffffffff) otherwise.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        // nanoTime in the name keeps the files of separate picks in one run from overwriting each
        // other.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoder sees exactly the black and white pixels written
            // above. The quality value does not affect PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static ActivityController<MxQRCodeScanActivity> pick(String text) throws Exception {
        return pick(qrImage(text));
    }

    private static ActivityController<MxQRCodeScanActivity> pick(File image) throws Exception {
        Uri picture = run.StartDriver.PhotoLibrary.add(image.getPath());  // the device's media store, as the picker answers it
        ActivityController<MxQRCodeScanActivity> controller = Robolectric.buildActivity(MxQRCodeScanActivity.class).setup();
        MxQRCodeScanActivity activity = controller.get();
        // The function button asks for an image through a chooser, so the next intent started for
        // a result must be ACTION_CHOOSER.
        activity.findViewById(R.id.button_function).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The test answers the chooser as the picker would, with RESULT_OK and the picture's Uri
        // as the data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(picture));
        // Idling runs the work that handling the result put on the main looper, so the outcome is
        // in place before pick returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void aPickedImageWithAnAddressOpensItInTheBrowser() throws Exception {
        ActivityController<MxQRCodeScanActivity> controller = pick("http://www.acmebrowser-com.example/mx/page.html");

        // The browser is started through the Application, so the test reads started intents from
        // the Application's shadow, not the scanner's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (opened != null && opened.getComponent() == null)  // what the app's start asked for before
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), opened.getComponent().getClassName());
        // The decoded address reaches the browser unchanged in the url extra.
        assertEquals("http://www.acmebrowser-com.example/mx/page.html", opened.getStringExtra("url"));
        // After handing the address over, the scanner finishes itself.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPickedImageWithPlainTextShowsTheText() throws Exception {
        MxQRCodeScanActivity activity = pick("Meet at the north gate, 10:30").get();

        // Text that is not an address is not opened. Instead the qr_info panel is made visible
        // with the text in qr_info_text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_info).getVisibility());
        assertEquals("Meet at the north gate, 10:30", ((TextView) activity.findViewById(R.id.qr_info_text)).getText().toString());
    }

    @Test
    public void aPickedFileThatIsNoImageTellsTheScanFailedAndKeysStillWork() throws Exception {
        // A plain text file holds no image, so decoding it has to fail.
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes-" + System.nanoTime() + ".txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("shopping list".getBytes("UTF-8"));
        }
        pick(notes);
        // The expected text comes from the string resource, so the check holds in any locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qr_scan_fail), ShadowToast.getTextOfLatestToast());

        // A second pick in a new scanner still decodes and shows its text after the failed one.
        MxQRCodeScanActivity activity = pick("Meet at the north gate, 10:30").get();
        // onKeyDown returns false for volume up, so the scanner does not consume the key and the
        // shown result stays on screen.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_info).getVisibility());
    }
}
