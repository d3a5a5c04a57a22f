// Stand-in for Essential's PixelBuffer: a screenshot thumbnail's pixels.
package gg.essential.gui.screenshot.downsampling;

public record PixelBuffer(int[] pixels) {
}
