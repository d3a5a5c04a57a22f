/*
 * Adjusts two arguments inside Essential's per-draw vertex adapter before they reach
 * UVertexConsumer: the z of each normal and the v of each texture coordinate. The normal hook
 * depends only on the global reflection state, so it affects every adapter drawn while that state
 * holds. The UV hook depends on a per-instance decision taken from VulkanEssentials' adapter
 * marker on the first tex call. Both per-instance flags are fields, so each adapter decides once
 * and keeps that decision.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Mirrors the fallback player's normal Z while it is reflected, and inverts V only on the adapter that was marked
 * as drawing the fallback skin; other adapters keep their UVs.
 */
@Pseudo
@Mixin(
    targets =
        "gg/essential/model/backend/minecraft/MinecraftRenderBackend$VertexConsumerProvider$provide$VertexConsumerAdapter",
    remap = false
)
public abstract class SkinVertexConsumerAdapterMixin {
    /**
     * Set on the first tex call, so the adapter marker is consumed at most once per adapter
     * instance; an adapter that never calls tex never consumes it.
     */
    @Unique private boolean vulkanessentials$skinAdapterChecked;
    @Unique private boolean vulkanessentials$flipSkinV;
    @Unique private static boolean vulkanessentials$skinVFlipLogged;
    @Unique private static boolean vulkanessentials$normalFlipLogged;

    /**
     * index 3 selects z in norm(stack, x, y, z); the stack is index 0.
     */
    @ModifyArg(
        method =
            "norm(Lgg/essential/model/util/UMatrixStack;FFF)Lgg/essential/model/backend/minecraft/MinecraftRenderBackend$VertexConsumerProvider$provide$VertexConsumerAdapter;",
        at =
            @At(
                value = "INVOKE",
                target =
                    "Lgg/essential/universal/vertex/UVertexConsumer;norm(Lgg/essential/universal/UMatrixStack;FFF)Lgg/essential/universal/vertex/UVertexConsumer;",
                remap = false
            ),
        index = 3,
        require = 0,
        remap = false
    )
    private float vulkanessentials$matchFallbackNormalZ(float z) {
        if (!VulkanEssentials.isReflectingEssentialFallbackPlayer()) return z;
        if (!vulkanessentials$normalFlipLogged) {
            vulkanessentials$normalFlipLogged = true;
            VulkanEssentials.LOGGER.info(
                "Mirrored Essential fallback-player normals across Z to match Vulkan's reversed-depth geometry transform."
            );
        }
        // Example: a normal (0, 0, 1) reaches the wrapped consumer as (0, 0, -1), with x and y
        // unchanged.
        return -z;
    }

    /**
     * index 1 selects v in tex(u, v); u is never changed.
     */
    @ModifyArg(
        method =
            "tex(DD)Lgg/essential/model/backend/minecraft/MinecraftRenderBackend$VertexConsumerProvider$provide$VertexConsumerAdapter;",
        at =
            @At(
                value = "INVOKE",
                target =
                    "Lgg/essential/universal/vertex/UVertexConsumer;tex(DD)Lgg/essential/universal/vertex/UVertexConsumer;",
                remap = false
            ),
        index = 1,
        require = 0,
        remap = false
    )
    private double vulkanessentials$useVulkanSkinV(double v) {
        if (!this.vulkanessentials$skinAdapterChecked) {
            this.vulkanessentials$skinAdapterChecked = true;
            this.vulkanessentials$flipSkinV = VulkanEssentials.consumeNextEssentialFallbackSkinAdapter();
        }
        if (!this.vulkanessentials$flipSkinV) return v;
        // Mirrors v about 0.5, so 0.25 becomes 0.75 and 1.0 becomes 0.0.
        double corrected = 1.0 - v;
        if (!vulkanessentials$skinVFlipLogged) {
            vulkanessentials$skinVFlipLogged = true;
            VulkanEssentials.LOGGER.info(
                "Converted Essential fallback skin V coordinates for Vulkan ({} -> {}); cosmetics retain their original UVs.",
                v, corrected
            );
        }
        return corrected;
    }
}
