/*
 * Checks that setting a base color keeps its RGB and sets the alpha per layer: 0x44 for the main
 * color and the shadow paint, 0x14 for the glow, 0 for the blur edge.
 */
package app.shadow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShadowRendererTest {

    @Test
    public void paintsFollowBaseColor() {
        ShadowRenderer renderer = new ShadowRenderer();
        renderer.setBaseColor(0xFF112233);

        assertEquals(0x44112233, renderer.color);
        assertEquals(0x14112233, renderer.glowColor);
        assertEquals(0x00112233, renderer.blurColor);
        assertEquals(0x44112233, renderer.shadowPaint.getColor());
    }
}
