// Stand-in for Essential's RenderBackend: only its Texture type.
package gg.essential.model.backend;

import net.minecraft.class_2960;

public interface RenderBackend {
    interface Texture {
        class_2960 getIdentifier();
    }
}
