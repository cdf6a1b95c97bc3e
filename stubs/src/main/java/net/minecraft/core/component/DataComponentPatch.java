// Stand-in for Minecraft's DataComponentPatch: a stack's components set over its item's (here always empty) defaults.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
}
