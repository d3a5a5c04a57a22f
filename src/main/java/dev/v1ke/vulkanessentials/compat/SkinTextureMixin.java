/*
 * Hooks the return of SkinTexture.getIdentifier. Only inside the fallback-player scope tracked by
 * VulkanEssentials does it hand the returned value to markNextEssentialFallbackSkinLayer, for
 * SkinRenderLayerMixin to consume later. Outside that scope the identifier passes through with no
 * mark.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the fallback player is rendered, marks the identifier returned by Essential's SkinTexture so the next
 * VertexConsumerProvider call can choose the skin layer for it.
 */
@Pseudo
@Mixin(targets = "gg/essential/model/backend/minecraft/MinecraftRenderBackend$SkinTexture", remap = false)
public abstract class SkinTextureMixin {
    /**
     * add returns true only for a string not seen before, which gives one log line per distinct
     * identifier for the life of the process.
     */
    @Unique
    private static final Set<String> vulkanessentials$loggedSkinIdentifiers =
        ConcurrentHashMap.newKeySet();

    @Inject(method = "getIdentifier", at = @At("RETURN"), require = 0, remap = false)
    private void vulkanessentials$markSkinLayer(CallbackInfoReturnable<?> cir) {
        if (!VulkanEssentials.isRenderingEssentialFallbackPlayer()) return;
        // Passed on as whatever object getIdentifier returned, with no type check. String.valueOf
        // below turns null into "null", so null is logged once as well.
        Object identifier = cir.getReturnValue();
        VulkanEssentials.markNextEssentialFallbackSkinLayer(identifier);
        if (vulkanessentials$loggedSkinIdentifiers.add(String.valueOf(identifier))) {
            VulkanEssentials.LOGGER.info("Essential fallback skin texture resolved to {}.", identifier);
        }
    }
}
