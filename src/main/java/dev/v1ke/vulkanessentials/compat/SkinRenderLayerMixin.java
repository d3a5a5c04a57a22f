/*
 * Intercepts the layer argument that Essential's VertexConsumerProvider.provide passes to
 * method_73477, and may swap it for the layer built by class_12249.method_75990 from a marked
 * texture identifier. The identifier comes from
 * VulkanEssentials.consumeNextEssentialFallbackSkinLayer, which SkinTextureMixin fills when
 * getIdentifier returns inside the fallback-player scope. For one draw, the mark must therefore
 * come before this call.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Replaces the render layer chosen by Essential's VertexConsumerProvider with Minecraft's native cutout layer when the
 * fallback skin texture was marked just before; otherwise the original layer is kept. The marker is consumed once.
 */
@Pseudo
@Mixin(targets = "gg/essential/model/backend/minecraft/MinecraftRenderBackend$VertexConsumerProvider", remap = false)
public abstract class SkinRenderLayerMixin {
    @Unique
    private static boolean vulkanessentials$skinCutoutLogged;

    @ModifyArg(
        method = "provide(Lgg/essential/model/backend/RenderBackend$Texture;ZLkotlin/jvm/functions/Function1;)V",
        at = @At(
            value = "INVOKE",
            target =
                "Lnet/minecraft/class_4597;method_73477(Lnet/minecraft/class_1921;)Lnet/minecraft/class_4588;",
            remap = false
        ),
        index = 0,
        require = 0,
        remap = false
    )
    private class_1921 vulkanessentials$useNativeSkinCutout(
        class_1921 originalLayer
    ) {
        // Read on every intercepted call, so a mark meant for this draw is used up here even when
        // it turns out not to be an identifier.
        Object markedTexture = VulkanEssentials.consumeNextEssentialFallbackSkinLayer();
        // The pattern check also rejects null and any other object type, and in those cases the
        // original layer is returned below.
        if (markedTexture instanceof class_2960 texture) {
            if (!vulkanessentials$skinCutoutLogged) {
                vulkanessentials$skinCutoutLogged = true;
                VulkanEssentials.LOGGER.info(
                    "Using Minecraft's native cutout layer for Essential's fallback skin; transparent outer-skin texels "
                        + "will be discarded in Vulkan."
                );
            }
            return class_12249.method_75990(texture);
        }
        return originalLayer;
    }
}
