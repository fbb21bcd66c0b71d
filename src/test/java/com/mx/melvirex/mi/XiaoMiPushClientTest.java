/*
 * Sets up a XiaoMiPushClient and reads the command broadcasts sent through the app, keeping those
 * that carry a MiPushCommandMessage under "key_command". Enabling must send exactly three commands
 * in this order: register, set-account with the stored account, then set-alias with the alias.
 */
package com.mx.melvirex.mi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XiaoMiPushClientTest {

    @Test
    public void enablingBindsTheStoredUserAccount() {
        Application app = RuntimeEnvironment.getApplication();
        XiaoMiPushClient client = new XiaoMiPushClient();
        client.isSupported(app);
        client.setUserAccount("alice");
        client.setAlias("chan-7");
        client.setEnabled(true);

        List<String> commands = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            MiPushCommandMessage cmd = (MiPushCommandMessage) i.getSerializableExtra("key_command");
            if (cmd != null) {
                // Each command is kept as its name plus its first argument, so "set-account alice"
                // pins both the command and the account.
                commands.add(cmd.getCommand() + " " + cmd.getCommandArguments().get(0));
            }
        }
        assertEquals(3, commands.size());
        // For register only the command name is compared; its argument is not.
        assertEquals("register", commands.get(0).split(" ")[0]);
        assertEquals("set-account alice", commands.get(1));
        assertEquals("set-alias chan-7", commands.get(2));
    }
}
