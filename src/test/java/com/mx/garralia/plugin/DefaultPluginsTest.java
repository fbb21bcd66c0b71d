/*
 * Checks that the bundled plugins are imported for the online user and how their JSON fields map
 * to plugin state. The first test imports the bundled plugins and finds the mail plugin among the
 * inactive ones, marked new. It activates the plugin and then expects it to be the only active
 * plugin at ENABLE_OFF, no longer marked new, and expects a second import to answer false. The
 * second test parses JSON objects directly.
 */
package com.mx.garralia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.plugin.db.DefaultPluginImporter;
import com.mx.garralia.plugin.db.PluginDao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultPluginsTest {

    /**
     * A linear search by url that answers null when nothing matches; url.equals(...) also copes
     * with a plugin whose url is null.
     */
    private static PluginInfo find(List<PluginInfo> list, String url) {
        for (PluginInfo info : list) {
            if (url.equals(info.url)) {
                return info;
            }
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        // Runs the process start with this test's application before each test.
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void bundledPluginsAreOfferedAndAnInstalledOneShowsInTheUserCentre() {
        // The first import for the online user answers true.
        assertTrue(DefaultPluginImporter.startImport(AccountManager.getInstance().getOnlineUser()));
        PluginInfo mail = find(PluginDao.listInactive(null), PluginConstants.FAKE_MAIL_URL);
        assertNotNull(mail);
        assertTrue(mail.isNew());
        // Before activation no plugin is active at ENABLE_OFF.
        assertTrue(PluginDao.listActiveByLocation(null, PluginConstants.ENABLE_OFF).isEmpty());

        // Activating the plugin moves it from the inactive list into the active one.
        PluginDao.updateStatus(null, mail, PluginConstants.STATUS_ACTIVE);

        List<PluginInfo> centre = PluginDao.listActiveByLocation(null, PluginConstants.ENABLE_OFF);
        assertEquals(1, centre.size());
        assertEquals(PluginConstants.FAKE_MAIL_URL, centre.get(0).url);
        assertFalse(centre.get(0).isNew());
        // With the bundled plugins already imported, a second import answers false.
        assertFalse(DefaultPluginImporter.startImport(AccountManager.getInstance().getOnlineUser()));
    }

    @Test
    public void enableIsTheStartingStatusAndNewOneMarksNew() throws Exception {
        // "enable":1 gives STATUS_INACTIVE, "show_location":1 gives ENABLE_ON, and "new":1 gives
        // isNew() true.
        PluginInfo info = DefaultPluginImporter.parsePluginInfo(
                new JSONObject("{\"url\":\"mx://plugin_ad\",\"enable\":1,\"show_location\":1,\"new\":1}"));
        assertEquals(PluginConstants.STATUS_INACTIVE, info.status);
        assertEquals(PluginConstants.ENABLE_ON, info.showLocation);
        assertTrue(info.isNew());
        // "new":0 with no other keys parses to a plugin that is not new.
        assertFalse(DefaultPluginImporter.parsePluginInfo(new JSONObject("{\"new\":0}")).isNew());
    }
}
