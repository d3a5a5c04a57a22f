// Stand-in for Essential's IScreenshotManager.
package gg.essential.network.connectionmanager.media;

public interface IScreenshotManager {
}
