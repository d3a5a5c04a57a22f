// Stand-in for Essential's ScreenshotCanvas: the editor's drawn image, read back on export.
package gg.essential.gui.screenshot.editor;

import gg.essential.gui.screenshot.ScreenshotId;
import gg.essential.network.connectionmanager.media.IScreenshotManager;

import java.util.concurrent.CompletableFuture;

public class ScreenshotCanvas {
    private final int[] pixels;

    public ScreenshotCanvas(int[] pixels) {
        this.pixels = pixels;
    }

    public CompletableFuture<int[]> exportImage(ScreenshotId id, IScreenshotManager manager, boolean favorite,
                                                boolean copy) {
        return CompletableFuture.completedFuture(pixels.clone());
    }
}
