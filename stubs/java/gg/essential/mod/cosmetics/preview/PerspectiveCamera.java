// Stand-in for Essential's PerspectiveCamera: its vertical field of view.
package gg.essential.mod.cosmetics.preview;

public class PerspectiveCamera {
    public final float fovY = (float) Math.toRadians(70);
}
