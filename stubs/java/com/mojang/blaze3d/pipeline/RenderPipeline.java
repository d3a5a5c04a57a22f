// Stand-in for Minecraft's RenderPipeline: only whether it culls back faces.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(boolean cull) {
}
