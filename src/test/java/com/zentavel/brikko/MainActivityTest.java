/*
 * Checks the first launch: the guide shows and the surface holds a drawn, non-uniform frame; after
 * it is skipped, a restarted activity opens on home.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import org.junit.Test;

public class MainActivityTest extends GameTestBase {

    @Test
    public void firstLaunchOpensTheGuideThenHomeAndDrawsFrames() {
        assertEquals(BrikkoGameView.SCR_ONBOARDING, screen());
        Bitmap frame = surface().getFrame();
        int first = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        boolean varied = false;
        // Every seventh pixel in each direction is compared with the centre; a one-colour frame
        // would leave varied false.
        for (int y = 0; y < frame.getHeight() && !varied; y += 7) {
            for (int x = 0; x < frame.getWidth() && !varied; x += 7) {
                varied = frame.getPixel(x, y) != first;
            }
        }
        assertNotEquals(0, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) >>> 24);
        assertEquals(true, varied);

        tap("btnOnboardSkip");
        restart();
        assertEquals(BrikkoGameView.SCR_HOME, screen());
    }
}
