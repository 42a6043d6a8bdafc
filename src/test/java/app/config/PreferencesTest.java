package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    @After
    public void clearSetting() {
        System.clearProperty(ChannelConfig.LOCAL_URL_SETTING);
    }

    @Test
    public void shippedServerListsPointTheLoopbackChannelAtTheSetting() {
        Preferences.init(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"server_list", "server_calidad_list", "server_debug_list"}) {
            List<ChannelConfig> channels = Preferences.getInstance().getList(key);
            assertFalse(key, channels.isEmpty());
            ChannelConfig channel = channels.get(0);
            assertEquals("http://127.0.0.1:8080/", channel.getString("url", ""));
            System.setProperty(ChannelConfig.LOCAL_URL_SETTING, "http://127.0.0.1:40123/");
            // The same ChannelConfig object returns the new URL, so the value is read when asked,
            // not when the list was loaded.
            assertEquals("http://127.0.0.1:40123/", channel.getString("url", ""));
            System.clearProperty(ChannelConfig.LOCAL_URL_SETTING);
        }
        ChannelConfig provider = Preferences.getInstance().getSection("providers").getSection("default");
        assertEquals("card_template", provider.getString("template", ""));
        assertNull(Preferences.getInstance().getSection("providers").getSection("none"));
    }
}
