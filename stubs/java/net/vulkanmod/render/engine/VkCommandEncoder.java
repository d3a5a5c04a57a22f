// Stand-in for VulkanMod's VkCommandEncoder: binds the graphics pipeline of each render pipeline it is given.
package net.vulkanmod.render.engine;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.vulkanmod.vulkan.shader.GraphicsPipeline;
import net.vulkanmod.vulkan.shader.PipelineState;

public class VkCommandEncoder {
    public final GraphicsPipeline graphicsPipeline = new GraphicsPipeline();
    /** The handles bound, in order. */
    public final List<Long> bound = new ArrayList<>();
    private RenderPipeline lastPipeline;

    public void applyPipelineState(RenderPipeline pipeline) {
        if (pipeline.equals(lastPipeline)) return;
        lastPipeline = pipeline;
        PipelineState state = new PipelineState(PipelineState.AssemblyRasterState.encode(pipeline.cull(), 0, 0));
        bound.add(graphicsPipeline.getHandle(state));
    }
}
