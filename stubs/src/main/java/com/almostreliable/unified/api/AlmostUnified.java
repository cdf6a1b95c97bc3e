// Stand-in for Almost Unified's API entry point: item variants mapped to their unification target.
package com.almostreliable.unified.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AlmostUnified {
    public static final AlmostUnified INSTANCE = new AlmostUnified();

    private final Map<Item, Item> targets = new HashMap<>();
    private boolean runtimeLoaded;

    private AlmostUnified() {}

    public boolean isRuntimeLoaded() {
        return runtimeLoaded;
    }

    /** The target item of the variant's unification group, or null when the item is not unified. */
    public @Nullable Item getVariantItemTarget(ItemLike variant) {
        return targets.get(variant.asItem());
    }

    /** Host's part: the runtime loads over the table; unloading drops the table with it. */
    public void setRuntimeLoaded(boolean loaded) {
        runtimeLoaded = loaded;
        if (!loaded) targets.clear();
    }

    /** Host's part: adds a variant to the group whose target is given; the target maps to itself. */
    public void unify(ItemLike variant, ItemLike target) {
        targets.put(target.asItem(), target.asItem());
        targets.put(variant.asItem(), target.asItem());
    }
}
