// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): keeps its layer and the V and normal Z it got.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4588 {
    public final class_1921 layer;
    public final List<Double> v = new ArrayList<>();
    public final List<Float> normalZ = new ArrayList<>();

    public class_4588(class_1921 layer) {
        this.layer = layer;
    }
}
