package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenFormatTest {

    @Test
    public void timesShowWholeMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("62:03", TimeFormatter.format(3723000));
    }

    @Test
    public void secondaryColorKeepsTheHueAndTakesTheThemesSecondaryAlpha() {
        Context context = ThemeUtils.createThemedContext(RuntimeEnvironment.getApplication(),
                android.R.style.ThemeOverlay_Material_Dark);
        // The dark overlay's secondary text is white at 60%: 0x99 of 0xff
        assertEquals(0x99102030, ThemeUtils.getSecondaryColor(context, 0xff102030));
        assertEquals(0x4c102030, ThemeUtils.getSecondaryColor(context, 0x80102030));
    }
}
