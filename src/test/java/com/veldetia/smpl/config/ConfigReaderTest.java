/*
 * Checks that server config saved through ConfigReader overrides resource values by name. It also
 * checks that disabled entries fall back to the resource, that a blank value makes an entry
 * unavailable, and that an older version is ignored while the saved config is read back by a new
 * reader. ConfigProvider's boolean switches are checked the same way against client properties.
 * Each test gets new instances of the database helper and both readers.
 */
package com.veldetia.smpl.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lk.digimore.fwd.smpl.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigReaderTest {

    private final Gson gson = new Gson();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(DatabaseHelper.class, ConfigReader.class, ConfigProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    private Object timeout() {
        // Returns the server value when an enabled entry of that name is saved and the resource
        // value otherwise, typed as Object, so assertEquals compares boxed Integers.
        return ConfigReader.getInstance(app).getValue(R.integer.timeout_registration_ms, ConfigReader.ResourceType.integer);
    }

    @Test
    public void serverConfigOverridesResources() throws Exception {
        assertEquals(60000, timeout());
        // Gson's lenient parsing accepts the unquoted names and single quotes. Each entry is
        // matched to a resource by its name and read as its type: timeout as an integer, mcc_mnc
        // as a string array, the two URLs as strings.
        ConfigReader.getInstance(app).saveConfig(gson.fromJson("{version:2,configs:["
                + "{name:'timeout_registration_ms',value:'5000',type:'integer',enabled:true},"
                + "{name:'mcc_mnc',value:'41301, 41302',type:'string_array',enabled:true},"
                + "{name:'self_care_url',value:'https://localhost/other',type:'string',enabled:false},"
                + "{name:'top_up_url',value:' ',type:'string',enabled:true}]}", ClientConfig.class));
        assertEquals(5000, timeout());
        // "41301, 41302" is split at the comma and each part trimmed, giving two entries without
        // the space.
        assertArrayEquals(new String[]{"41301", "41302"},
                (String[]) ConfigReader.getInstance(app).getValue(R.array.mcc_mnc, ConfigReader.ResourceType.string_array));
        // The entry has enabled:false, so the resource string is returned unchanged.
        assertEquals(app.getString(R.string.self_care_url),
                ConfigReader.getInstance(app).getValue(R.string.self_care_url, ConfigReader.ResourceType.string));
        assertTrue(ConfigReader.getInstance(app).isAvailable(R.string.self_care_url));
        // The resource URL counts as available, while a value of a single space makes top_up_url
        // unavailable.
        assertFalse(ConfigReader.getInstance(app).isAvailable(R.string.top_up_url));

        // an older version is ignored, and the stored config outlives the reader
        ConfigReader.getInstance(app).saveConfig(gson.fromJson(
                "{version:1,configs:[{name:'timeout_registration_ms',value:'7',type:'integer',enabled:true}]}", ClientConfig.class));
        // Version 1 is lower than the saved 2, so its value 7 is dropped; a new reader then loads
        // the saved config and still yields 5000.
        Singletons.reset(ConfigReader.class);
        assertEquals(5000, timeout());
    }

    @Test
    public void serverPropertiesOverrideSwitches() {
        ConfigProvider provider = ConfigProvider.getInstance(app);
        assertTrue(provider.getBoolean(R.bool.grey_out_packets));
        provider.saveClientProperties(gson.fromJson(
                "{hash:'h1',properties:[{name:'grey_out_packets',enabled:false}]}", ClientProperties.class));
        // The property with enabled:false turns off a switch whose resource default is true, while
        // a switch not named in the properties keeps its resource value.
        assertFalse(provider.getBoolean(R.bool.grey_out_packets));
        assertTrue(provider.getBoolean(R.bool.default_standalone_packet_drawer_setting));
    }
}
