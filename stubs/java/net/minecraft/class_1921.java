// Stand-in for Minecraft's RenderLayer (intermediary class_1921), known by its name.
package net.minecraft;

public record class_1921(String name) {
    @Override
    public String toString() {
        return name;
    }
}
