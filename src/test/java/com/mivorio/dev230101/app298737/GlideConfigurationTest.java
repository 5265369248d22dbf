/*
 * Checks that the Glide singleton built for the application under Robolectric decodes with
 * ARGB_8888, which only the app's own Glide module sets.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheModuleFromTheManifest() {
        // Glide.get builds the singleton on its first call, and that is when the module's options
        // are applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565, so only GlideConfiguration gives ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
