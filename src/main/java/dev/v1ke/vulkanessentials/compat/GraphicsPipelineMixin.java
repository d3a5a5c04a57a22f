package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reads the reflected-player marker from the packed assembly/raster state while VulkanMod builds a graphics pipeline,
 * and gives that pipeline a clockwise front face so culling and per-face lighting use the correct skin faces.
 */
// Pseudo and non-required, so an absent VulkanMod leaves Minecraft and Essential untouched.
@Pseudo
@Mixin(targets = "net/vulkanmod/vulkan/shader/GraphicsPipeline", remap = false)
public abstract class GraphicsPipelineMixin {
    /**
     * Must equal the offset in PipelineAssemblyRasterStateMixin, which writes the reflected marker
     * into bit 7 of the encoded state.
     */
    @Unique
    private static final int vulkanessentials$CULL_MODE_OFFSET = 7;
    @Unique
    private static final int vulkanessentials$REFLECTED_MARKER = 1;
    @Unique
    private static final int vulkanessentials$ORIGINAL_CULL_MASK = 2;
    /**
     * Vulkan's VK_FRONT_FACE_CLOCKWISE value.
     */
    @Unique
    private static final int vulkanessentials$CLOCKWISE_FRONT_FACE = 1;
    @Unique
    private static boolean vulkanessentials$frontFaceLogged;
    /**
     * Set in each createGraphicsPipeline call by the decodeCullMode redirect and read by the
     * frontFace argument change, so it relies on decodeCullMode being reached first.
     */
    @Unique
    private boolean vulkanessentials$buildingReflectedPipeline;

    @Redirect(
        method = "createGraphicsPipeline(Lnet/vulkanmod/vulkan/shader/PipelineState;)J",
        at = @At(
            value = "INVOKE",
            target = "Lnet/vulkanmod/vulkan/shader/PipelineState$AssemblyRasterState;decodeCullMode(I)I",
            remap = false
        ),
        require = 0,
        remap = false
    )
    private int vulkanessentials$consumeReflectedMarker(int assemblyRasterState) {
        // Takes bits 7 and 8: bit 7 is the reflected marker and bit 8 the original cull bit. For a
        // state of 0x180 this gives 3, so the pipeline is marked reflected and 2 is returned.
        int markedCullMode = (assemblyRasterState >>> vulkanessentials$CULL_MODE_OFFSET) & 3;
        this.vulkanessentials$buildingReflectedPipeline = (markedCullMode & vulkanessentials$REFLECTED_MARKER)
            != 0;
        // Strip the marker bit and hand back only the cull-mode bit.
        return markedCullMode & vulkanessentials$ORIGINAL_CULL_MASK;
    }

    @ModifyArg(
        method = "createGraphicsPipeline(Lnet/vulkanmod/vulkan/shader/PipelineState;)J",
        at = @At(
            value = "INVOKE",
            target =
                "Lorg/lwjgl/vulkan/VkPipelineRasterizationStateCreateInfo;frontFace(I)Lorg/lwjgl/vulkan/VkPipelineRasterizationStateCreateInfo;",
            remap = false
        ),
        index = 0,
        require = 0,
        remap = false
    )
    private int vulkanessentials$useReflectedFrontFace(int originalFrontFace) {
        // Only the marked reflected pipeline is changed; all other pipelines keep VulkanMod's front face.
        if (!this.vulkanessentials$buildingReflectedPipeline) return originalFrontFace;
        // Logged once per run, on the first reflected pipeline.
        if (!vulkanessentials$frontFaceLogged) {
            vulkanessentials$frontFaceLogged = true;
            VulkanEssentials.LOGGER.info(
                "Made Essential's reflected fallback exterior clockwise/front-facing in Vulkan; "
                    + "culling and per-face lighting now use the correct skin faces."
            );
        }
        return vulkanessentials$CLOCKWISE_FRONT_FACE;
    }
}
