// Stand-in for Minecraft's GpuDevice: keeps the buffers it created.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
    public final List<GpuBuffer> buffers = new ArrayList<>();

    /**
     * Drops label and data; Minecraft's device uploads the data.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(usage);
        buffers.add(buffer);
        return buffer;
    }
}
