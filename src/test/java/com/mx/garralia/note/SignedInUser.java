package com.mx.garralia.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountManagerTest;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.sync.SyncManager;
import com.mx.brisarex.startup.AppBootstrap;
import com.mx.melvirex.PushManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.server.AccountServer;
import stubs.server.NotesServer;
import stubs.server.PasswordServer;
import stubs.server.Server;
import stubs.server.SettingsServer;

/**
 * Test support for the notes and password-manager tests: the browser's start-up steps, and a new
 * account signed in through the local servers.
 */
public final class SignedInUser {

    private SignedInUser() {
    }

    /** The start-up steps of the browser's Application (MxBrowser) that accounts, databases and syncs need. */
    public static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        BrowserSettings.getInstance().init(app);
        BrowserDatabase.getInstance().initialize(app);
        SkinLoader.getInstance().init(app);
        PushManager.getInstance().init(app, AppEnvironment.getCloudDeviceId(), null);
        SyncManager.getInstance().registerDefaultSyncers();
    }

    public static AccountInfo2 signIn() throws Exception {
        run.ProcessStart.freshAsyncTaskQueue();
        startApp();
        Server.start();
        AccountServer.register();
        NotesServer.register();
        PasswordServer.register();
        SettingsServer.register();  // sync-stat: the bookmark import asks it during the notes sync
        String email = "notes" + System.nanoTime() + "@mail.example";
        // RegisterManager keeps its listener weakly: the wait's condition holds this one.
        AccountManagerTest.RegisterRecorder recorder = new AccountManagerTest.RegisterRecorder();
        RegisterManager.getInstance().setRegisterListener(recorder);
        RegisterManager.getInstance().registerAccount(email, "secret-123", "email");
        try {
            waitFor("registration", () -> recorder.calls.contains("pair:" + email));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", heard " + recorder.calls);
        }
        AccountManagerTest.LoginRecorder login = new AccountManagerTest.LoginRecorder();
        AccountManager.getInstance().setAccountListener(login);
        AccountManager.getInstance().loginByAccount(email, "secret-123");
        waitFor("login", () -> login.calls.contains("success:0"));
        return AccountManager.getInstance().getOnlineUser();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
