// Stand-in for VulkanMod's PipelineState: the packed assembly/raster state that keys a graphics pipeline.
package net.vulkanmod.vulkan.shader;

public class PipelineState {
    public final int assemblyRasterState;

    public PipelineState(int assemblyRasterState) {
        this.assemblyRasterState = assemblyRasterState;
    }

    public static class AssemblyRasterState {
        private static final int CULL_MODE_OFFSET = 7;

        /** Topology in bits 0-3, polygon mode in bits 4-6 and the Vulkan cull mode in the 2-bit field at bit 7. */
        public static int encode(boolean cull, int topology, int polygonMode) {
            int cullMode = cull ? 2 : 0; // VK_CULL_MODE_BACK_BIT or VK_CULL_MODE_NONE
            return topology & 0xF | (polygonMode & 7) << 4 | cullMode << CULL_MODE_OFFSET;
        }

        public static int decodeCullMode(int state) {
            return (state >>> CULL_MODE_OFFSET) & 3;
        }
    }
}
