/*
 * Runs the app from a cold start with Wi-Fi off and waits a second after home appears. It then
 * writes a PNG of the window and prints the simple class name of the top section, or "nothing".
 * Native graphics mode makes the screenshot draw real pixels.
 */
package org.fendarel.iroadx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs Main under Robolectric (the host) through the intro to the home
 * screen, saves target/start.png and prints the section on top. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        App.wifi(null);
        Main main = App.start();
        App.idle(1000);
        App.screenshot(main, "target/start.png");
        Section top = Section.getCurrentSection();
        System.out.println("On top: " + (top == null ? "nothing" : top.getClass().getSimpleName()));
    }
}
