/*
 * Checks that the app's Glide setup, found through the manifest the same way Glide finds it at
 * start-up, asks for ARGB_8888 decoding. A builder subclass records the format the module passes
 * to setDecodeFormat, and the single module parsed from the manifest is applied to that builder.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void theManifestsModuleSetsArgb8888Decoding() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array is used because the anonymous builder can only capture an
        // effectively final local. It stays null if the module never sets a format.
        final DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // Glide finds its modules the way it does when it starts: in the manifest's meta-data
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module must be declared in the manifest, so that get(0) below is the app's
        // own module.
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
