// Stand-in for VulkanMod's GraphicsPipeline: one Vulkan pipeline per packed state, built once and kept.
package net.vulkanmod.vulkan.shader;

import static org.lwjgl.vulkan.VK10.VK_FRONT_FACE_COUNTER_CLOCKWISE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;

public class GraphicsPipeline {
    private final Map<Integer, Long> handles = new HashMap<>();
    /** Cull mode and front face of each pipeline built, in order; the handle is the position plus one. */
    public final List<int[]> built = new ArrayList<>();

    public long getHandle(PipelineState state) {
        return handles.computeIfAbsent(state.assemblyRasterState, key -> createGraphicsPipeline(state));
    }

    private long createGraphicsPipeline(PipelineState state) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPipelineRasterizationStateCreateInfo rasterizer = VkPipelineRasterizationStateCreateInfo.calloc(stack)
                .sType$Default()
                .cullMode(PipelineState.AssemblyRasterState.decodeCullMode(state.assemblyRasterState))
                .frontFace(VK_FRONT_FACE_COUNTER_CLOCKWISE);
            built.add(new int[] {rasterizer.cullMode(), rasterizer.frontFace()});
            // No Vulkan pipeline is created in this stub; the handle is only a count, unlike
            // VulkanMod.
            return built.size();
        }
    }
}
