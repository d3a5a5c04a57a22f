/*
 * Hooks the value returned by VulkanMod's AssemblyRasterState.encode and ORs one extra bit into it
 * when VulkanEssentials reports a reflected fallback player. The bit is added after encode has
 * finished, so every other part of the encoded value is left exactly as encode produced it.
 * Outside the reflected case the method's result passes through unchanged.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sets bit seven of VulkanMod's encoded assembly/raster state while Essential's fallback player is reflected, so the
 * reflected player gets its own pipeline key. GraphicsPipelineMixin reads the marker back.
 */
@Pseudo
@Mixin(targets = "net/vulkanmod/vulkan/shader/PipelineState$AssemblyRasterState", remap = false)
public abstract class PipelineAssemblyRasterStateMixin {
    @Unique
    private static final int vulkanessentials$CULL_MODE_OFFSET = 7;
    /**
     * Equals 128. It must match the shift used by GraphicsPipelineMixin, which reads bit zero of
     * (state >>> 7) as this marker and bit one as the cull bit.
     */
    @Unique
    private static final int vulkanessentials$REFLECTED_MARKER = 1 << vulkanessentials$CULL_MODE_OFFSET;
    @Unique
    private static boolean vulkanessentials$markerLogged;

    /**
     * cancellable is needed because Mixin only lets setReturnValue be called on a cancellable
     * callback. require = 0 lets the mixin load even when encode is not found.
     */
    @Inject(
        method = "encode(ZII)I",
        at = @At("RETURN"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private static void vulkanessentials$markReflectedPipeline(
        boolean cull, int topology, int polygonMode, CallbackInfoReturnable<Integer> cir
    ) {
        if (!VulkanEssentials.isReflectingEssentialFallbackPlayer()) return;
        // Example: an encoded 256 becomes 384. Shifted right by seven that is 3, which
        // GraphicsPipelineMixin splits into marker 1 and cull bit 2.
        cir.setReturnValue(cir.getReturnValueI() | vulkanessentials$REFLECTED_MARKER);
        if (!vulkanessentials$markerLogged) {
            vulkanessentials$markerLogged = true;
            VulkanEssentials.LOGGER.info(
                "Selected a distinct Vulkan pipeline key for Essential's reflected fallback player (original cull enabled: {}).",
                cull
            );
        }
    }
}
