// Stand-in for UniversalCraft's UVertexConsumer: passes V and normal Z on to Minecraft's vertex consumer.
package gg.essential.universal.vertex;

import gg.essential.universal.UMatrixStack;

import net.minecraft.class_4588;

public class UVertexConsumer {
    private final class_4588 target;

    public UVertexConsumer(class_4588 target) {
        this.target = target;
    }

    public UVertexConsumer norm(UMatrixStack stack, float x, float y, float z) {
        target.normalZ.add(z);
        return this;
    }

    public UVertexConsumer tex(double u, double v) {
        target.v.add(v);
        return this;
    }
}
