/*
 * Checks each job of the mod by booting Mixin with the mod's config, drawing UI3DPlayer frames and
 * calling the screenshot code through reflection, then reading back the recorded buffers,
 * matrices, pipelines and log output. Touching Start, whether by constructing it or by calling one
 * of its static methods, runs its static block and so boots Mixin before any patched class is
 * loaded. The constructor also sets the client's active screen, which decides whether the
 * orthographic preview counts as reflected. The tests share the JVM's system properties, the
 * static scope and markers in VulkanEssentials, and that active screen. Each test therefore sets
 * the screen it needs, and the after-each hook clears the rest.
 */
package dev.v1ke.vulkanessentials;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.buffers.GpuBuffer;

import host.MixinHost;
import host.Start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Each job of the mod, run through the host stand-in with the mod's own mixin config. */
class VulkanEssentialsTest {
    /**
     * VulkanEssentials reads its settings on every call and keeps the scope in static fields.
     * Without this hook, a setting such as orthoflip=false, or a scope left open, would change the
     * results of whichever test runs next.
     */
    @AfterEach
    void clearSettingsAndScope() {
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("vulkanessentials."));
        VulkanEssentials.resetEssentialFallbackPlayerRender();
    }

    @Test
    void hostAppliesEveryMixinOfTheModsConfigWithoutLoadingOne() throws Exception {
        // The instance is not used; creating it boots Mixin. Without it, the transformer is still
        // unset when LOADER loads the first target.
        new Start(new class_437());
        String backend = "gg.essential.model.backend.minecraft.MinecraftRenderBackend$";
        Set<String> applied = new HashSet<>();
        for (String target : List.of("net.vulkanmod.vulkan.shader.GraphicsPipeline",
            "net.vulkanmod.vulkan.shader.PipelineState$AssemblyRasterState", "net.vulkanmod.render.engine.VkCommandEncoder",
            "gg.essential.gui.common.UI3DPlayer", "gg.essential.gui.screenshot.image.PixelBufferTexture",
            "gg.essential.gui.screenshot.editor.ScreenshotCanvas", backend + "SkinTexture",
            backend + "VertexConsumerProvider", backend + "VertexConsumerProvider$provide$VertexConsumerAdapter")) {
            // Loading a target through LOADER runs it through Mixin, which marks every method it
            // merges in with @MixinMerged naming the mixin.
            for (Method method : MixinHost.LOADER.loadClass(target).getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null) applied.add(merged.mixin());
            }
        }
        // The names are counted in a set, so a mixin that merges several methods counts once, and
        // a target patched by two mixins adds two.
        assertEquals(9, applied.size());
        // findLoadedClass is protected, hence the reflective call; it reports only classes already
        // defined by that loader, without loading anything.
        Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoadedClass.setAccessible(true);
        for (String mixin : applied) {
            // Applying a mixin reads only its bytes, so none of the nine may exist as a loaded
            // class in the loader that holds the mod.
            assertNull(findLoadedClass.invoke(VulkanEssentials.class.getClassLoader(), mixin), mixin);
        }
    }

    @Test
    void reflectedFallbackPlayerGetsItsOwnClockwisePipeline() throws Exception {
        Start start = new Start(new class_437());
        Class<?> state = MixinHost.LOADER.loadClass("net.vulkanmod.vulkan.shader.PipelineState$AssemblyRasterState");
        // Outside the scope, encode(true, 0, 0) gives 2 << 7 = 256; inside it, 3 << 7 = 384, so a
        // reflected draw gets a different raster state from a normal one.
        assertEquals(2 << 7, MixinHost.call(state, "encode", true, 0, 0));
        VulkanEssentials.beginEssentialFallbackPlayerRender();
        assertEquals(3 << 7, MixinHost.call(state, "encode", true, 0, 0));

        // The scope is closed first, because drawPlayer opens and closes it itself; if it were
        // left open, the perspective frame would also count as the fallback player.
        VulkanEssentials.endEssentialFallbackPlayerRender();
        start.drawFrame(start.orthographicPlayer);
        start.drawFrame(start.perspectivePlayer);
        assertEquals(List.of("cull 2, front 1", "cull 2, front 0"),
            start.pipelinesBuilt().stream().map(p -> "cull " + p[0] + ", front " + p[1]).toList());
    }

    /**
     * On the title screen the orthographic preview is not reflected, so both modes build the same
     * pipeline. Binding happens only on a change of mode: ortho binds (1), ortho again does not,
     * perspective binds (2), perspective again does not, ortho binds (3).
     */
    @Test
    void enteringOrLeavingTheFallbackRenderAppliesThePipelineAgain() throws Exception {
        // On the title screen both modes share one graphics pipeline, so only the cleared cache rebinds it.
        Start start = new Start(new class_442());
        List<?> bound = (List<?>) MixinHost.field(start.encoder, "bound");
        for (Object player : List.of(start.orthographicPlayer, start.orthographicPlayer, start.perspectivePlayer,
            start.perspectivePlayer, start.orthographicPlayer)) {
            start.drawFrame(player);
        }
        assertEquals(3, bound.size());
        assertEquals(1, start.pipelinesBuilt().size());
    }

    /**
     * No pixels ever reach the texture, and two uploads still produce a single log line.
     */
    @Test
    void thumbnailUploadIsSkippedAndLoggedOnce() throws Throwable {
        String log = logOf(() -> {
            assertFalse(Start.uploadThumbnail());
            assertFalse(Start.uploadThumbnail());
        });
        assertEquals(1, count(log, "Blocked Essential's OpenGL screenshot-thumbnail upload"));
    }

    /**
     * The failure must arrive through the future: if exportImage threw instead, the reflective
     * call would wrap the exception in InvocationTargetException, not ExecutionException.
     */
    @Test
    void screenshotExportFailsInsteadOfReadingBack() throws Exception {
        ExecutionException failure = assertThrows(ExecutionException.class, () -> Start.exportScreenshot().get());
        assertInstanceOf(UnsupportedOperationException.class, failure.getCause());
        assertTrue(failure.getCause().getMessage().startsWith("Essential screenshot export needs Vulkan GPU readback"));
    }

    /**
     * Index 0 is the skin's buffer and index 1 the cape's, in the order drawModel provides them.
     * Only the orthographic skin switches to Minecraft's layer for its identifier; the cape and
     * the perspective skin keep Essential's translucent layer.
     */
    @Test
    void onlyTheFallbackSkinGetsMinecraftsCutoutLayer() throws Exception {
        Start start = new Start(new class_437());
        List<class_4588> fallback = start.drawFrame(start.orthographicPlayer);
        assertEquals(class_12249.method_75990(new class_2960("minecraft:skins/steve")), fallback.get(0).layer);
        assertEquals("essential_entity_translucent[essential:cosmetics/cape]", fallback.get(1).layer.name());
        assertEquals("essential_entity_translucent[minecraft:skins/steve]",
            start.drawFrame(start.perspectivePlayer).get(0).layer.name());
    }

    /**
     * drawQuad writes V 0.25 and normal Z 1. The fallback skin gets 1 - 0.25 = 0.75, the cape
     * keeps 0.25, and while the player is reflected both normals become -1.
     */
    @Test
    void skinAdapterFlipsVAndReflectionMirrorsNormalZ() throws Exception {
        Start start = new Start(new class_437());
        List<class_4588> reflected = start.drawFrame(start.orthographicPlayer);
        assertEquals(List.of(0.75), reflected.get(0).v);
        assertEquals(List.of(0.25), reflected.get(1).v);
        assertEquals(List.of(-1f), reflected.get(0).normalZ);
        assertEquals(List.of(-1f), reflected.get(1).normalZ);

        // The title screen's preview is not corrected, so it is not reflected; the skin still needs its V flipped.
        class_310.method_1551().field_1755 = new class_442();
        List<class_4588> direct = start.drawFrame(start.orthographicPlayer);
        assertEquals(List.of(0.75), direct.get(0).v);
        assertEquals(List.of(1f), direct.get(0).normalZ);
    }

    @Test
    void bothPlayerBuffersGetCopyDestinationUsage() throws Exception {
        // This Start has its own device, and only the perspective frame is drawn, so exactly two
        // buffers are expected: the light buffer, then the projection buffer. Each goes from 128
        // to 128 | 8 = 136.
        Start start = new Start(new class_437());
        start.drawFrame(start.perspectivePlayer);
        assertEquals(List.of(GpuBuffer.USAGE_UNIFORM | 8, GpuBuffer.USAGE_UNIFORM | 8),
            start.device.buffers.stream().map(GpuBuffer::usage).toList());
    }

    /**
     * The orthographic draw scales (1, 1, -1) and then (30, -30, 30), giving a diagonal of (30,
     * -30, -30). Only the middle entry changes: away from the title screen it becomes 30; on the
     * title screen only directtargetflip brings that about, and orthoflip=false overrides even
     * that.
     */
    @Test
    void orthographicPreviewIsUnInvertedUnlessOnTheTitleScreen() throws Throwable {
        Start start = new Start(new class_437());
        // The depth scale (1, 1, -1) is of another form and passes untouched.
        assertScale(start, 30, 30, -30);
        class_310.method_1551().field_1755 = new class_442();
        assertScale(start, 30, -30, -30);
        System.setProperty("vulkanessentials.directtargetflip", "true");
        assertScale(start, 30, 30, -30);
        System.setProperty("vulkanessentials.orthoflip", "false");
        assertScale(start, 30, -30, -30);

        System.clearProperty("vulkanessentials.orthoflip");
        System.setProperty("vulkanessentials.debug", "true");
        // The title screen set earlier is still active for the first two frames. Two frames on one
        // screen give one line, and the switch to no screen gives one more.
        String log = logOf(() -> {
            start.drawFrame(start.orthographicPlayer);
            start.drawFrame(start.orthographicPlayer);
            class_310.method_1551().field_1755 = null;
            start.drawFrame(start.orthographicPlayer);
        });
        assertEquals(1, count(log, "active screen is net.minecraft.class_442."));
        assertEquals(1, count(log, "active screen is <none>."));
    }

    @Test
    void perspectiveProjectionYIsNegatedUnlessTurnedOff() throws Exception {
        Start start = new Start(new class_437());
        start.drawFrame(start.perspectivePlayer);
        // Each perspective frame builds a new Matrix4f, so this value is read before the setting
        // is changed and compared with the next frame's.
        float flipped = Start.projection(start.perspectivePlayer).m11();
        System.setProperty("vulkanessentials.modelflip", "false");
        start.drawFrame(start.perspectivePlayer);
        assertTrue(flipped < 0);
        assertEquals(-flipped, Start.projection(start.perspectivePlayer).m11());
    }

    @Test
    void resetClosesTheScopeAndDropsPendingMarkers() {
        VulkanEssentials.beginEssentialFallbackPlayerRender();
        VulkanEssentials.markNextEssentialFallbackSkinLayer("skin");
        VulkanEssentials.consumeNextEssentialFallbackSkinLayer();
        VulkanEssentials.markNextEssentialFallbackSkinLayer("skin");
        VulkanEssentials.resetEssentialFallbackPlayerRender();
        assertFalse(VulkanEssentials.isRenderingEssentialFallbackPlayer());
        assertNull(VulkanEssentials.consumeNextEssentialFallbackSkinLayer());
        assertFalse(VulkanEssentials.consumeNextEssentialFallbackSkinAdapter());
    }

    private static void assertScale(Start start, float x, float y, float z) throws Exception {
        start.drawFrame(start.orthographicPlayer);
        Matrix4f model = Start.model(start.orthographicPlayer);
        // List.equals compares boxed Floats exactly, so the diagonal must match bit for bit.
        assertEquals(List.of(x, y, z), List.of(model.m00(), model.m11(), model.m22()));
    }

    private static String logOf(Executable action) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.execute();
        } finally {
            // The stream is restored in finally, so an assertion that fails inside the action does
            // not leave System.err captured for later tests.
            System.setErr(err);
        }
        return log.toString();
    }

    private static int count(String text, String part) {
        // With limit -1, trailing empty pieces are kept, so pieces minus one is the number of
        // occurrences. For example, "aXbX" split on "X" gives ["a", "b", ""], that is 2; without
        // the limit the last piece is dropped and the count would be 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
