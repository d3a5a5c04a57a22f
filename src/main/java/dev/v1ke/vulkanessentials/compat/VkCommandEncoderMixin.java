/*
 * Runs at the start of every applyPipelineState call and compares VulkanEssentials'
 * fallback-player state with the value this encoder saw on its previous call. Only when that state
 * has changed does it null lastPipeline, so repeated calls in the same mode leave VulkanMod's
 * cached value alone.
 */
package dev.v1ke.vulkanessentials.compat;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears VulkanMod's cached last pipeline whenever rendering enters or leaves Essential's fallback player, so the
 * pipeline state is applied again for the new mode.
 */
@Pseudo
@Mixin(targets = "net/vulkanmod/render/engine/VkCommandEncoder", remap = false)
public abstract class VkCommandEncoderMixin {
    @Shadow
    private RenderPipeline lastPipeline;
    /**
     * Starts false, so nothing is cleared until the first call made while the fallback player is
     * being rendered.
     */
    @Unique
    private boolean vulkanessentials$reflectedPlayerWasActive;

    @Inject(
        method = "applyPipelineState(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private void vulkanessentials$refreshReflectedPlayerState(
        RenderPipeline pipeline, CallbackInfo ci
    ) {
        boolean active = VulkanEssentials.isRenderingEssentialFallbackPlayer();
        if (active != this.vulkanessentials$reflectedPlayerWasActive) {
            // Example: calls made inactive, active, active, then inactive clear the cached
            // pipeline on the second and fourth calls only.
            this.lastPipeline = null;
            this.vulkanessentials$reflectedPlayerWasActive = active;
        }
    }
}
