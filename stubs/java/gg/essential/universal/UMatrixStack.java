// Stand-in for UniversalCraft's UMatrixStack: one model matrix.
package gg.essential.universal;

import org.joml.Matrix4f;

public class UMatrixStack {
    public final Matrix4f model = new Matrix4f();

    public void scale(float x, float y, float z) {
        model.scale(x, y, z);
    }
}
