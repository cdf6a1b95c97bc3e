// Stand-in for Almost Unified's API entry point: item variants mapped to their unification target.
package com.almostreliable.unified.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AlmostUnified {
    public static final AlmostUnified INSTANCE = new AlmostUnified();

    private final Map<Item, Item> targets = new ConcurrentHashMap<>();
    private volatile boolean runtimeLoaded;

    private AlmostUnified() {}

    public boolean isRuntimeLoaded() {
        return runtimeLoaded;
    }

    /** The target item of the variant's unification group, or null when the item is not unified. */
    public @Nullable Item getVariantItemTarget(ItemLike variant) {
        return targets.get(variant.asItem());
    }

    /** Host's part: marks the runtime as loaded once unification data is in place. */
    public void setRuntimeLoaded(boolean loaded) {
        runtimeLoaded = loaded;
    }

    /** Host's part: adds a variant to the group whose target is given; the target maps to itself. */
    public void unify(ItemLike variant, ItemLike target) {
        targets.put(target.asItem(), target.asItem());
        targets.put(variant.asItem(), target.asItem());
    }
}
