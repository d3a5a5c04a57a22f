// The start: boots the host stand-in with the mod's config, draws one UI3DPlayer frame on the orthographic (fallback)
// path and one in perspective, uploads one screenshot thumbnail, asks the editor for one export and prints what came
// back. Argument: "title" (the default) for the title screen, anything else for an in-game screen.
package host;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

public final class Start {
    private static final String BACKEND = "gg.essential.model.backend.minecraft.MinecraftRenderBackend";

    static {
        MixinHost.boot();
    }

    public final class_4597 consumers = new class_4597();
    public final GpuDevice device = new GpuDevice();
    public final Object encoder = MixinHost.create("net.vulkanmod.render.engine.VkCommandEncoder");
    public final Object orthographicPlayer = player(null);
    public final Object perspectivePlayer = player(MixinHost.create("gg.essential.mod.cosmetics.preview.PerspectiveCamera"));

    public Start(class_437 screen) throws ReflectiveOperationException {
        class_310.method_1551().field_1755 = screen;
    }

    private Object player(Object camera) throws ReflectiveOperationException {
        Object provider = MixinHost.create(BACKEND + "$VertexConsumerProvider", consumers);
        Object skin = MixinHost.create(BACKEND + "$SkinTexture", new class_2960("minecraft:skins/steve"));
        return MixinHost.create("gg.essential.gui.common.UI3DPlayer", device, encoder, provider, skin, camera);
    }

    /** Draws one frame and returns the buffers drawn into: the skin's, then the cosmetic's. */
    public List<class_4588> drawFrame(Object player) throws ReflectiveOperationException {
        consumers.buffers.clear();
        MixinHost.call(player, "drawPlayer");
        return List.copyOf(consumers.buffers);
    }

    public static Matrix4f model(Object player) throws ReflectiveOperationException {
        return (Matrix4f) MixinHost.field(MixinHost.field(player, "stack"), "model");
    }

    public static Matrix4f projection(Object player) throws ReflectiveOperationException {
        return (Matrix4f) MixinHost.field(player, "projection");
    }

    @SuppressWarnings("unchecked")
    public List<int[]> pipelinesBuilt() throws ReflectiveOperationException {
        return (List<int[]>) MixinHost.field(MixinHost.field(encoder, "graphicsPipeline"), "built");
    }

    /** Uploads one thumbnail and tells whether its pixels reached the texture. */
    public static boolean uploadThumbnail() throws ReflectiveOperationException {
        Object texture = MixinHost.create("gg.essential.gui.screenshot.image.PixelBufferTexture");
        Object thumbnail = MixinHost.create("gg.essential.gui.screenshot.downsampling.PixelBuffer", new int[] {1, 2});
        MixinHost.call(texture, "upload", thumbnail);
        return MixinHost.field(texture, "pixels") != null;
    }

    public static CompletableFuture<?> exportScreenshot() throws ReflectiveOperationException {
        Object canvas = MixinHost.create("gg.essential.gui.screenshot.editor.ScreenshotCanvas", new int[] {1, 2});
        Object id = MixinHost.create("gg.essential.gui.screenshot.ScreenshotId");
        return (CompletableFuture<?>) MixinHost.call(canvas, "exportImage", id, null, false, false);
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        boolean title = args.length == 0 || args[0].equals("title");
        Start start = new Start(title ? new class_442() : new class_437());
        System.out.println("Active screen: " + (title ? "title screen" : "in-game screen"));
        for (Object player : List.of(start.orthographicPlayer, start.perspectivePlayer)) {
            String path = player == start.orthographicPlayer ? "Orthographic" : "Perspective";
            for (class_4588 buffer : start.drawFrame(player)) {
                System.out.printf("%s frame drew %s: V %s, normal Z %s%n", path, buffer.layer, buffer.v, buffer.normalZ);
            }
        }
        Matrix4f model = model(start.orthographicPlayer);
        System.out.printf("Orthographic model scale: (%s, %s, %s)%n", model.m00(), model.m11(), model.m22());
        System.out.println("Perspective projection Y sign: " + Math.signum(projection(start.perspectivePlayer).m11()));
        for (int[] pipeline : start.pipelinesBuilt()) {
            System.out.printf("Graphics pipeline built: cull mode %d, front face %d%n", pipeline[0], pipeline[1]);
        }
        System.out.println("GPU buffer usages: " + start.device.buffers.stream().map(GpuBuffer::usage).toList());
        System.out.println("Thumbnail uploaded: " + uploadThumbnail());
        System.out.println("Export: " + exportScreenshot().handle((image, error) -> error == null
            ? "completed with " + ((int[]) image).length + " pixels" : "failed: " + error).join());
    }
}
