// Stand-in for Minecraft's client (MinecraftClient, intermediary class_310): the instance and its active screen.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_437 field_1755;

    public static class_310 method_1551() {
        return INSTANCE;
    }
}
