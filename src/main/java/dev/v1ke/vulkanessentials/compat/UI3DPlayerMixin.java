/*
 * Hooks several points of Essential's UI3DPlayer. Two createBuffer calls get an extra usage bit
 * ORed in. doDrawFallbackPlayer is bracketed by begin and end calls on VulkanEssentials, and
 * drawPlayer resets that scope when it returns, giving the skin and pipeline hooks elsewhere a
 * state to test. The orthographic path undoes a Y-negated model scale and the perspective path
 * negates Y of the projection, each guarded by its own VulkanEssentials switch. Most hooks log
 * only the first time they act, through a static flag.
 */
package dev.v1ke.vulkanessentials.compat;

import dev.v1ke.vulkanessentials.VulkanEssentials;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Adds COPY_DST usage to UI3DPlayer's GPU buffers so VulkanMod can upload into them, scopes the fallback player
 * render, and corrects the 3D preview's orientation under Vulkan.
 */
@Pseudo
@Mixin(targets = "gg/essential/gui/common/UI3DPlayer", remap = false)
public abstract class UI3DPlayerMixin {
    @Unique private static boolean vulkanessentials$modelFlipLogged = false;
    @Unique private static boolean vulkanessentials$orthoFlipLogged = false;
    @Unique private static boolean vulkanessentials$fallbackCullScopeLogged = false;
    @Unique
    private static boolean vulkanessentials$directTargetLogged = false;
    /**
     * Class names of screens already logged in debug mode, one entry per distinct class, kept for
     * the life of the process.
     */
    @Unique
    private static final Set<String> vulkanessentials$loggedPreviewScreens =
        ConcurrentHashMap.newKeySet();

    /**
     * index 1 is the int usage argument of createBuffer(label supplier, usage, data).
     */
    @ModifyArg(
        method = "setupPlayerLight()Lkotlin/jvm/functions/Function0;",
        at =
            @At(
                value = "INVOKE",
                target =
                    "Lcom/mojang/blaze3d/systems/GpuDevice;createBuffer(Ljava/util/function/Supplier;ILjava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;",
                remap = false
            ),
        index = 1,
        require = 0,
        remap = false
    )
    private int vulkanessentials$makePlayerLightBufferCopyable(int usage) {
        vulkanessentials$logBufferUsageCorrection(usage);
        // OR keeps the other usage bits and changes nothing if bit 3 is already set; for example,
        // usage 2 becomes 10.
        return usage | vulkanessentials$copyDestinationUsage;
    }

    @ModifyArg(
        method =
            "drawWithPerspectiveProjection(Lgg/essential/universal/UMatrixStack;Lgg/essential/mod/cosmetics/preview/PerspectiveCamera;)V",
        at =
            @At(
                value = "INVOKE",
                target =
                    "Lcom/mojang/blaze3d/systems/GpuDevice;createBuffer(Ljava/util/function/Supplier;ILjava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;",
                remap = false
            ),
        index = 1,
        require = 0,
        remap = false
    )
    private int vulkanessentials$makeProjectionBufferCopyable(int usage) {
        vulkanessentials$logBufferUsageCorrection(usage);
        return usage | vulkanessentials$copyDestinationUsage;
    }

    /**
     * Shared by both buffer hooks, so only the first buffer corrected by either of them is logged.
     */
    @Unique private static boolean vulkanessentials$bufferUsageLogged = false;
    /**
     * Bit 3, value 8, which the log message below names COPY_DST.
     */
    @Unique private static final int vulkanessentials$copyDestinationUsage = 1 << 3;

    @Unique
    private static void vulkanessentials$logBufferUsageCorrection(int usage) {
        if (vulkanessentials$bufferUsageLogged) return;
        vulkanessentials$bufferUsageLogged = true;
        VulkanEssentials.LOGGER.info(
            "Added COPY_DST to Essential's initialized UI3DPlayer GPU buffers for Vulkan uploads ({} -> {}).",
            usage, usage | vulkanessentials$copyDestinationUsage
        );
    }

    // The fallback player render is wrapped in a scope so the other mixins can tell when it is being drawn.

    @Inject(method = "doDrawFallbackPlayer()V", at = @At("HEAD"), require = 0, remap = false)
    private void vulkanessentials$beginFallbackPlayerRender(CallbackInfo ci) {
        // Opens the scope before any of the original method runs, so hooks elsewhere can query it
        // for the whole body.
        VulkanEssentials.beginEssentialFallbackPlayerRender();
        if (!vulkanessentials$fallbackCullScopeLogged) {
            vulkanessentials$fallbackCullScopeLogged = true;
            VulkanEssentials.LOGGER.info(
                "Entered Vulkan-safe cull scope for Essential's orthographic fallback player."
            );
        }
    }

    /**
     * A RETURN injection runs before each normal return point, not when the method throws.
     */
    @Inject(method = "doDrawFallbackPlayer()V", at = @At("RETURN"), require = 0, remap = false)
    private void vulkanessentials$endFallbackPlayerRender(CallbackInfo ci) {
        VulkanEssentials.endEssentialFallbackPlayerRender();
    }

    @Inject(method = "drawPlayer()V", at = @At("RETURN"), require = 0, remap = false)
    private void vulkanessentials$clearFallbackPlayerRenderScope(CallbackInfo ci) {
        // Called each time drawPlayer returns, separately from the begin/end pair above.
        VulkanEssentials.resetEssentialFallbackPlayerRender();
    }

    @ModifyArgs(
        method = "drawWithOrthographicProjection(Lgg/essential/universal/UMatrixStack;)V",
        at =
            @At(
                value = "INVOKE",
                target = "Lgg/essential/universal/UMatrixStack;scale(FFF)V",
                remap = false
            ),
        require = 0,
        remap = false
    )
    private void vulkanessentials$flipPreviewModelY(Args args) {
        // Every later step, including the debug screen log, is skipped when the orthographic flip
        // is switched off.
        if (!VulkanEssentials.shouldFlipOrthographicModel()) return;
        if (VulkanEssentials.isDebugEnabled()) {
            // Log each distinct screen the preview is drawn on once.
            class_437 activeScreen =
                class_310.method_1551().field_1755;
            String activeScreenName = activeScreen == null ? "<none>" : activeScreen.getClass().getName();
            if (vulkanessentials$loggedPreviewScreens.add(activeScreenName)) {
                VulkanEssentials.LOGGER.info(
                    "3D preview drawn while active screen is {}.", activeScreenName
                );
            }
        }
        // On the title screen the correction is skipped unless it is enabled for that case.
        if (class_310.method_1551().field_1755 instanceof class_442
            && !VulkanEssentials.shouldFlipDirectTargetModel()) {
            if (!vulkanessentials$directTargetLogged) {
                vulkanessentials$directTargetLogged = true;
                VulkanEssentials.LOGGER.info(
                    "Skipping the orthographic correction for the title-screen 3D preview; "
                        + "Essential's in-game screens keep it."
                );
            }
            return;
        }
        // Only a scale of the form (r, -r, r) is changed; other scale calls pass through untouched.
        float sx = args.get(0);
        float sy = args.get(1);
        float sz = args.get(2);
        // Example: scale(16, -16, 16) matches and reaches UMatrixStack.scale as (16, 16, 16),
        // while (16, 16, 16) or (16, -16, 8) passes as given. Float equality is exact, so nearly
        // equal values do not match.
        if (sy == -sx && sz == sx) {
            // Only the Y argument is replaced; Args keeps the others as the original call supplied
            // them.
            args.set(1, -sy);
            if (!vulkanessentials$orthoFlipLogged) {
                vulkanessentials$orthoFlipLogged = true;
                VulkanEssentials.LOGGER.info(
                    "Un-inverted the orthographic 3D preview's model Y scale for VulkanMod ({} -> {}); "
                        + "this is the main-menu/fallback preview path.", sy, -sy
                );
            }
        }
    }

    @Redirect(
        method =
            "drawWithPerspectiveProjection(Lgg/essential/universal/UMatrixStack;Lgg/essential/mod/cosmetics/preview/PerspectiveCamera;)V",
        at =
            @At(
                value = "INVOKE",
                target = "Lorg/joml/Matrix4f;perspective(FFFFZ)Lorg/joml/Matrix4f;",
                remap = false
            ),
        require = 0,
        remap = false
    )
    private Matrix4f vulkanessentials$flipPreviewProjectionY(
        Matrix4f instance, float fovY, float aspect, float zNear, float zFar, boolean zZeroToOne
    ) {
        // A Redirect replaces the call, so the original perspective has to be invoked here. JOML
        // applies it to instance and returns that same matrix.
        Matrix4f proj = instance.perspective(fovY, aspect, zNear, zFar, zZeroToOne);
        // With the switch off, the matrix is returned exactly as perspective produced it.
        if (!VulkanEssentials.shouldFlipModelProjection()) return proj;
        // Vulkan's clip-space Y axis points the other way; negate Y so the preview matches the orientation of the UI.
        proj.scaleLocal(1.0f, -1.0f, 1.0f);
        if (!vulkanessentials$modelFlipLogged) {
            vulkanessentials$modelFlipLogged = true;
            VulkanEssentials.LOGGER.info(
                "Y-flipped Essential's 3D preview projection for VulkanMod; the preview now shares the "
                    + "orientation of the UI around it (disable with -Dvulkanessentials.modelflip=false)."
            );
        }
        // scaleLocal premultiplies, so the negation acts on projected Y after the perspective has
        // been applied. The caller receives the same instance it passed in.
        return proj;
    }
}
