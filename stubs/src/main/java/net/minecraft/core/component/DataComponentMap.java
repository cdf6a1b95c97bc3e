// Stand-in for Minecraft's DataComponentMap: a snapshot of a stack's effective components, compared by value.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentMap(Map<DataComponentType<?>, Object> values) {
}
