package com.mx.garralia.plugin;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.plugin.db.DefaultPluginImporter;
import com.mx.garralia.plugin.db.PluginDao;
import com.mx.garralia.plugin.ui.PluginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The plugin manager: installing a plugin says where it shows (its show_location), and it moves to the installed list. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void installingAPluginShownInSettingsSaysSo() throws Exception {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCommonDatabase().delete("plugin", null, null);
        // the bundled ad-block entry (imported on ARM devices and debug builds)
        PluginDao.insert(null, DefaultPluginImporter.parsePluginInfo(new JSONObject(
                "{\"name\":\"mx://plugin_ad\",\"title\":\"Ad block\",\"url\":\"mx://plugin_ad\",\"enable\":1,\"show\":0,\"show_location\":1,\"new\":1}")));
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        final Button[] install = new Button[1];
        SignedInUser.waitFor("the plugin list", () -> {
            install[0] = (Button) controller.get().findViewById(R.id.plugin_enable_btn);
            return install[0] != null && install[0].isShown();
        });

        install[0].performClick();

        SignedInUser.waitFor("the hint", () -> ShadowToast.getLatestToast() != null);
        TextView hint = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(controller.get().getString(R.string.plugin_install_setting), String.valueOf(hint.getText()));
        assertEquals(PluginConstants.AD_URL, PluginDao.listActive(null).get(0).url);
        controller.destroy();
        com.mx.garralia.adblock.AdBlockManager.getInstance().setEnabled(false);  // installing ad block switched it on; later tests start without
    }
}
