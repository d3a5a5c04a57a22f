// Stand-in for Essential's ScreenshotId.
package gg.essential.gui.screenshot;

public class ScreenshotId {
}
