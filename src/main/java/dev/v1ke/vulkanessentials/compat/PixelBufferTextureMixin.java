/*
 * Cancels PixelBufferTexture.upload at its head on every call, so none of its body runs, and
 * writes one info line the first time this happens. No condition is checked, so the skip does not
 * depend on what is being uploaded.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips Essential's OpenGL screenshot-thumbnail upload under VulkanMod. */
@Pseudo
@Mixin(targets = "gg/essential/gui/screenshot/image/PixelBufferTexture", remap = false)
public abstract class PixelBufferTextureMixin {
    @Unique
    private static boolean vulkanessentials$logged = false;

    @Inject(
        method = "upload(Lgg/essential/gui/screenshot/downsampling/PixelBuffer;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void vulkanessentials$skipOpenGlThumbnailUpload(CallbackInfo ci) {
        // Cancelling at HEAD of a void method returns before the original code, so nothing from
        // the passed PixelBuffer is uploaded.
        ci.cancel();
        if (!vulkanessentials$logged) {
            vulkanessentials$logged = true;
            VulkanEssentials.LOGGER.info(
                "Blocked Essential's OpenGL screenshot-thumbnail upload under VulkanMod; the screenshot browser remains "
                    + "crash-safe but legacy thumbnails may be blank."
            );
        }
    }
}
