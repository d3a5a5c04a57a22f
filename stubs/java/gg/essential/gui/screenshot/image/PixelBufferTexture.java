// Stand-in for Essential's PixelBufferTexture: the texture a thumbnail is uploaded into.
package gg.essential.gui.screenshot.image;

import gg.essential.gui.screenshot.downsampling.PixelBuffer;

public class PixelBufferTexture {
    /** Null until pixels are uploaded. */
    public int[] pixels;

    public void upload(PixelBuffer buffer) {
        pixels = buffer.pixels().clone();
    }
}
