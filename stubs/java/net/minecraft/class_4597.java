// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597): one buffer per layer asked for.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4597 {
    public final List<class_4588> buffers = new ArrayList<>();

    public class_4588 method_73477(class_1921 layer) {
        class_4588 buffer = new class_4588(layer);
        buffers.add(buffer);
        return buffer;
    }
}
