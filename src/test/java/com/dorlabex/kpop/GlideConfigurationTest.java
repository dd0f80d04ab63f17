/*
 * Checks that Glide's manifest scan finds exactly one module, GlideConfiguration, and that
 * applying its options sets the builder to prefer ARGB_8888.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheConfigurationInTheManifestAndItPrefersArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(app).parse();
        // A second module registered in the manifest would make this count fail.
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // The decode format is read from a private field by reflection, so this depends on
        // GlideBuilder keeping a field with that name.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
