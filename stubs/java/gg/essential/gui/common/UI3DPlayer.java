// Stand-in for Essential's UI3DPlayer: draws the 3D player preview, orthographically as the fallback player when it
// has no camera, else in perspective.
package gg.essential.gui.common;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;

import gg.essential.mod.cosmetics.preview.PerspectiveCamera;
import gg.essential.model.backend.RenderBackend;
import gg.essential.model.backend.minecraft.MinecraftRenderBackend.VertexConsumerProvider;
import gg.essential.universal.UMatrixStack;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.minecraft.class_2960;
import net.vulkanmod.render.engine.VkCommandEncoder;

import org.joml.Matrix4f;

public class UI3DPlayer {
    private static final class_2960 COSMETIC = new class_2960("essential:cosmetics/cape");
    private static final float SIZE = 30f;

    // Essential's entity pipeline, which culls back faces.
    private final RenderPipeline pipeline = new RenderPipeline(true);
    private final GpuDevice device;
    private final VkCommandEncoder encoder;
    private final VertexConsumerProvider provider;
    private final RenderBackend.Texture skin;
    private final PerspectiveCamera camera;
    /** The last frame's model matrix stack and perspective projection. */
    public gg.essential.model.util.UMatrixStack stack;
    public Matrix4f projection;

    public UI3DPlayer(GpuDevice device, VkCommandEncoder encoder, VertexConsumerProvider provider,
                      RenderBackend.Texture skin, PerspectiveCamera camera) {
        this.device = device;
        this.encoder = encoder;
        this.provider = provider;
        this.skin = skin;
        this.camera = camera;
    }

    public void drawPlayer() {
        stack = new gg.essential.model.util.UMatrixStack();
        Function0<Unit> restoreLight = setupPlayerLight();
        if (camera == null) {
            drawWithOrthographicProjection(stack);
        } else {
            drawWithPerspectiveProjection(stack, camera);
        }
        restoreLight.invoke();
    }

    private Function0<Unit> setupPlayerLight() {
        device.createBuffer(() -> "UI3DPlayer light", GpuBuffer.USAGE_UNIFORM, ByteBuffer.allocate(32));
        return () -> Unit.INSTANCE; // the stand-in keeps no light state to restore
    }

    private void drawWithOrthographicProjection(UMatrixStack stack) {
        stack.scale(1f, 1f, -1f); // depth into the screen
        stack.scale(SIZE, -SIZE, SIZE);
        doDrawFallbackPlayer();
    }

    private void drawWithPerspectiveProjection(UMatrixStack stack, PerspectiveCamera camera) {
        projection = new Matrix4f().perspective(camera.fovY, 1f, 0.05f, 100f, true);
        device.createBuffer(() -> "UI3DPlayer projection", GpuBuffer.USAGE_UNIFORM,
            projection.get(ByteBuffer.allocate(64)));
        drawModel();
    }

    private void doDrawFallbackPlayer() {
        drawModel();
    }

    // The skin, then one cosmetic; then the pipeline is bound, as Minecraft's render pass binds it.
    private void drawModel() {
        provider.provide(skin, false, this::drawQuad);
        provider.provide(() -> COSMETIC, false, this::drawQuad);
        encoder.applyPipelineState(pipeline);
    }

    private Unit drawQuad(VertexConsumerProvider.provide$VertexConsumerAdapter adapter) {
        adapter.tex(0.5, 0.25).norm(stack, 0f, 0f, 1f);
        return Unit.INSTANCE;
    }
}
