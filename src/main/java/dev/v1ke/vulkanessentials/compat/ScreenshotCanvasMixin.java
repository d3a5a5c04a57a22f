/*
 * Replaces every call to ScreenshotCanvas.exportImage with an already-failed CompletableFuture, so
 * the method body never runs. Callers get the UnsupportedOperationException through the future's
 * exceptional completion rather than as a thrown exception, and the first call also logs one info
 * line.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disables Essential's editor framebuffer readback instead of letting an unsupported OpenGL path abort the JVM. */
@Pseudo
@Mixin(targets = "gg/essential/gui/screenshot/editor/ScreenshotCanvas", remap = false)
public abstract class ScreenshotCanvasMixin {
    @Unique
    private static boolean vulkanessentials$logged = false;

    @Inject(
        method = "exportImage(Lgg/essential/gui/screenshot/ScreenshotId;Lgg/essential/network/connectionmanager/media/IScreenshotManager;ZZ)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void vulkanessentials$failInsteadOfOpenGlReadback(
        CallbackInfoReturnable<CompletableFuture<?>> cir
    ) {
        if (!vulkanessentials$logged) {
            vulkanessentials$logged = true;
            VulkanEssentials.LOGGER.info(
                "Blocked Essential's OpenGL screenshot-editor readback under VulkanMod; export will report an unsupported-operation error instead of crashing the JVM."
            );
        }
        // Setting the return value at HEAD cancels the original method. failedFuture is complete
        // from the start, so join or get on it throws at once and dependent stages see the error
        // without waiting.
        cir.setReturnValue(CompletableFuture.failedFuture(new UnsupportedOperationException(
            "Essential screenshot export needs Vulkan GPU readback, which is not available in this compatibility build."
        )));
    }
}
