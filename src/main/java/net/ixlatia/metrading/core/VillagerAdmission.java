/*
 * Decides whether saved entity data rebuilds into a villager. validate, used by the carrier item
 * before it fills, also rejects data that is not a villager, is jobless, or throws while loading
 * or building offers, and it reports why. rehydratePersisted only rebuilds: it skips the
 * profession check and returns null on any failure. Both load from a copy, so the caller's tag is
 * never changed.
 */
package net.ixlatia.metrading.core;

import net.ixlatia.metrading.METrading;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Checks that captured data loads into an employed villager. */
public final class VillagerAdmission {
    /**
     * NONE is the only failure paired with a villager in results from validate.
     */
    public enum Failure { NONE, MALFORMED, UNEMPLOYED }

    public record Result(@Nullable Villager villager, Failure failure) {
        public boolean accepted() {
            return villager != null && failure == Failure.NONE;
        }

        public @Nullable Villager villager() {
            return villager;
        }
    }

    public static Result validate(CompoundTag data, Level level) {
        // Null inputs are reported as MALFORMED, not thrown.
        if (data == null || level == null) return new Result(null, Failure.MALFORMED);
        try {
            // Loads a copy so any changes made while loading cannot alter the caller's data.
            Entity entity = VersionCompat.loadEntity(data.copy(), level).orElse(null);
            if (!(entity instanceof Villager villager)) return new Result(null, Failure.MALFORMED);
            if (VersionCompat.isJobless(villager)) return new Result(null, Failure.UNEMPLOYED);
            // Offers are built inside the try, so an exception thrown while producing them becomes
            // a MALFORMED result here and is not raised later.
            villager.getOffers();
            return new Result(villager, Failure.NONE);
        } catch (RuntimeException exception) {
            METrading.LOGGER.warn("Rejected malformed villager data", exception);
            return new Result(null, Failure.MALFORMED);
        }
    }

    /**
     * Rebuilds a villager from already-admitted persisted data. On failure it returns null and
     * leaves the given data untouched.
     */
    public static @Nullable Villager rehydratePersisted(@Nullable CompoundTag data, @Nullable Level level) {
        if (data == null || level == null) return null;
        try {
            // There is no profession check here, so a jobless villager is still returned. Data for
            // any other entity type gives null.
            Entity entity = VersionCompat.loadEntity(data.copy(), level).orElse(null);
            return entity instanceof Villager villager ? villager : null;
        } catch (RuntimeException exception) {
            METrading.LOGGER.warn("Could not rehydrate persisted villager data; preserving it unchanged", exception);
            return null;
        }
    }

    private VillagerAdmission() {}
}
