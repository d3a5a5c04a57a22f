// Stand-in for Minecraft's GpuBuffer: keeps its usage flags.
package com.mojang.blaze3d.buffers;

public record GpuBuffer(int usage) {
    public static final int USAGE_UNIFORM = 128;
}
