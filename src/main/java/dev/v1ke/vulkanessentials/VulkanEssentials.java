package dev.v1ke.vulkanessentials;

import net.minecraft.class_310;
import net.minecraft.class_442;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state the mixins share: settings from -Dvulkanessentials.* system properties, the scope of Essential's fallback
 * player render and the skin markers handed from one mixin to the next. Read and written on the render thread.
 */
public final class VulkanEssentials {
    public static final Logger LOGGER = LoggerFactory.getLogger("VulkanEssentials");

    /**
     * Set by begin and cleared by end and reset; only reset also drops the two markers below.
     */
    private static boolean renderingFallbackPlayer;
    private static Object nextSkinLayer;
    private static boolean nextSkinAdapter;

    private VulkanEssentials() {
    }

    public static boolean shouldFlipModelProjection() {
        return !isTurnedOff("modelflip");
    }

    public static boolean shouldFlipOrthographicModel() {
        return !isTurnedOff("orthoflip");
    }

    /**
     * Off by default: Boolean.getBoolean is true only for the value "true", in any case, and false
     * when the property is unset.
     */
    public static boolean shouldFlipDirectTargetModel() {
        return Boolean.getBoolean("vulkanessentials.directtargetflip");
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("vulkanessentials.debug");
    }

    // Settings that are on by default stay on unless set to false.
    private static boolean isTurnedOff(String setting) {
        // Compared ignoring case, so "FALSE" also turns a setting off; an unset property is null,
        // which equalsIgnoreCase never matches.
        return "false".equalsIgnoreCase(System.getProperty("vulkanessentials." + setting));
    }

    public static void beginEssentialFallbackPlayerRender() {
        renderingFallbackPlayer = true;
    }

    public static void endEssentialFallbackPlayerRender() {
        renderingFallbackPlayer = false;
    }

    /** Closes the scope and drops pending markers, whatever happened while the player was drawn. */
    public static void resetEssentialFallbackPlayerRender() {
        renderingFallbackPlayer = false;
        nextSkinLayer = null;
        nextSkinAdapter = false;
    }

    public static boolean isRenderingEssentialFallbackPlayer() {
        return renderingFallbackPlayer;
    }

    /** True while the fallback player is drawn with UI3DPlayerMixin's orthographic correction, which mirrors it. */
    public static boolean isReflectingEssentialFallbackPlayer() {
        if (!renderingFallbackPlayer || !shouldFlipOrthographicModel()) return false;
        // Off the title screen the correction always applies; on it (class_442) only with
        // directtargetflip. A null screen is not a class_442, so it counts as off the title
        // screen.
        return !(class_310.method_1551().field_1755 instanceof class_442) || shouldFlipDirectTargetModel();
    }

    public static void markNextEssentialFallbackSkinLayer(Object identifier) {
        nextSkinLayer = identifier;
    }

    /** Hands out the marked skin identifier once; when there was one, the next adapter is the skin's. */
    public static Object consumeNextEssentialFallbackSkinLayer() {
        Object identifier = nextSkinLayer;
        nextSkinLayer = null;
        // Only a marked identifier raises the adapter flag; a null one leaves an earlier flag as
        // it was.
        if (identifier != null) nextSkinAdapter = true;
        return identifier;
    }

    public static boolean consumeNextEssentialFallbackSkinAdapter() {
        boolean skinAdapter = nextSkinAdapter;
        // Cleared on read, so each raised flag answers true exactly once.
        nextSkinAdapter = false;
        return skinAdapter;
    }
}
