package com.zentavel.brikko;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.ags.AgsStandInServer;

/**
 * Starts the game in its host: the AGS stand-in server on this machine, MainActivity under
 * Robolectric, three seconds of frames, then the screen written to target/brikko-screen.png.
 * Run by the README's start command; not part of the test suite.
 */
public class PlayInHost extends GameTestBase {
    @BeforeClass
    public static void startServer() throws Exception {
        AgsStandInServer.start(8787);
    }

    @AfterClass
    public static void stopServer() {
        AgsStandInServer.stop();
    }

    @Test
    public void play() throws Exception {
        frames(180);
        File png = new File("target/brikko-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            surface().getFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
