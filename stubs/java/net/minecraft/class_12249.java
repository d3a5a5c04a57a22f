// Stand-in for Minecraft's render layer factory (intermediary class_12249).
package net.minecraft;

public class class_12249 {
    /** The entity cutout layer for a texture. */
    public static class_1921 method_75990(class_2960 texture) {
        return new class_1921("entity_cutout[" + texture + "]");
    }
}
