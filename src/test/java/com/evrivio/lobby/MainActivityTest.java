package com.evrivio.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start of the app: MainActivity with every plugin of config.xml loaded. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithEveryConfiguredPluginInitialised() {
        LobbyHarness app = new LobbyHarness();
        assertEquals("file:///android_asset/www/index.html", app.webView().getUrl());

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(app.activity);
        assertTrue(config.getPluginEntries().size() >= 3);
        for (PluginEntry entry : config.getPluginEntries()) {
            CordovaPlugin plugin = app.plugin(entry.service);
            assertEquals(entry.pluginClass, plugin.getClass().getName());
            assertSame(entry.service, app.webView(), plugin.webView);
        }
    }
}
