// Stand-in for Essential's MinecraftRenderBackend: skin textures and the vertex consumers models are drawn into.
package gg.essential.model.backend.minecraft;

import gg.essential.model.backend.RenderBackend;
import gg.essential.model.util.UMatrixStack;
import gg.essential.universal.vertex.UVertexConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4597;

public class MinecraftRenderBackend {
    public static class SkinTexture implements RenderBackend.Texture {
        private final class_2960 identifier;

        public SkinTexture(class_2960 identifier) {
            this.identifier = identifier;
        }

        @Override
        public class_2960 getIdentifier() {
            return identifier;
        }
    }

    public static class VertexConsumerProvider {
        private final class_4597 consumers;

        public VertexConsumerProvider(class_4597 consumers) {
            this.consumers = consumers;
        }

        /** Hands the block an adapter over the buffer of Essential's own translucent layer for the texture. */
        public void provide(RenderBackend.Texture texture, boolean emissive,
                            Function1<? super provide$VertexConsumerAdapter, Unit> block) {
            class_1921 layer = new class_1921("essential_entity_translucent[" + texture.getIdentifier() + "]");
            block.invoke(new provide$VertexConsumerAdapter(new UVertexConsumer(consumers.method_73477(layer))));
        }

        // Named as Kotlin names the adapter class local to provide.
        public static class provide$VertexConsumerAdapter {
            private final UVertexConsumer consumer;

            provide$VertexConsumerAdapter(UVertexConsumer consumer) {
                this.consumer = consumer;
            }

            public provide$VertexConsumerAdapter norm(UMatrixStack stack, float x, float y, float z) {
                consumer.norm(stack, x, y, z);
                return this;
            }

            public provide$VertexConsumerAdapter tex(double u, double v) {
                consumer.tex(u, v);
                return this;
            }
        }
    }
}
