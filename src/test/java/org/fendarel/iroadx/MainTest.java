/*
 * Starts Main with no Wi-Fi and checks that the intro and permission steps end on Sec1Home, whose
 * three tiles carry the tags TAG_BTN_MENU plus 10, 20 and 30.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /** Main starts through the intro and the permission request to the home screen with its three tiles, each label whole inside its tile. */
    @Test
    public void startsToHomeWithItsTiles() {
        App.wifi(null);
        App.start();
        Section home = Section.getCurrentSection();
        assertTrue(home instanceof Sec1Home);
        for (int tag = Sec1Home.TAG_BTN_MENU + 10; tag <= Sec1Home.TAG_BTN_MENU + 30; tag += 10) {
            View tile = home._v.findViewWithTag(tag);
            assertNotNull("tile " + tag, tile);
            assertTrue(tile.isShown());
            // The label is the tile's last child, and its bottom edge (y plus height) must not
            // pass the tile's height.
            TextView label = (TextView) ((ViewGroup) tile).getChildAt(((ViewGroup) tile).getChildCount() - 1);
            assertTrue(label.getText() + " whole inside its tile", label.getY() + label.getHeight() <= tile.getHeight());
        }
    }
}
