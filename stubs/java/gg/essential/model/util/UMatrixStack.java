// Stand-in for Essential's model-side UMatrixStack, which the vertex adapter hands on as UniversalCraft's.
package gg.essential.model.util;

public class UMatrixStack extends gg.essential.universal.UMatrixStack {
}
