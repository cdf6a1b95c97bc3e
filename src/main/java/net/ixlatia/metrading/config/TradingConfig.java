/*
 * Declares every configuration setting as a static constant with its key, default, bounds and
 * comment lines, and gathers them in ALL. Keys containing a dot, such as questGating.enabled,
 * group related settings under one prefix.
 */
package net.ixlatia.metrading.config;

import java.util.List;

import net.ixlatia.metrading.progression.QuestRequirements;

/** The complete list of exposed configuration values and their ranges. */
public final class TradingConfig {
    /**
     * Literal doubles select the double overload of range, so a loaded Integer such as 2 fails the
     * Double check and resets the multiplier to 1.25.
     */
    public static final Setting<Double> EMERALD_COST_MULTIPLIER = Setting.range(
            "emeraldCostMultiplier", 1.25, 1.0, 64.0,
            "Multiplier applied to emerald inputs for automated trades; rounded up.");
    public static final Setting<Integer> VILLAGER_COOLDOWN_TICKS = Setting.range(
            "villagerCooldownTicks", 100, 0, 72_000,
            "Minimum ticks between committed trades per housed villager.");
    /**
     * At 24,000 ticks per in-game day, the default is one day and the upper bound 12,096,000 is
     * 504 days.
     */
    public static final Setting<Integer> RESTOCK_INTERVAL_TICKS = Setting.range(
            "restockIntervalTicks", 24_000, 0, 12_096_000,
            "Ticks between automatic offer-use resets. Set zero to disable.");
    /**
     * The minimum is 1 rather than 0, unlike the other tick settings.
     */
    public static final Setting<Integer> MACHINE_TICK_INTERVAL = Setting.range(
            "machineTickInterval", 20, 1, 1_200,
            "Automation evaluation interval in ticks.");
    public static final Setting<Boolean> DENY_MENDING = Setting.bool(
            "denyMending", true, "Deny enchanted-book offers containing Mending.");

    public static final Setting<Boolean> QUEST_GATING_ENABLED = Setting.bool(
            "questGating.enabled", false,
            "Enable optional FTB Quests placement gates. Disabled preserves standalone use."
    );
    /**
     * Each entry must pass QuestRequirements.isValidEntry; a single bad entry rejects the whole
     * list and resets it to empty.
     */
    public static final Setting<List<String>> QUEST_TIER_REQUIREMENTS = Setting.list(
            "questGating.requirements", QuestRequirements::isValidEntry,
            "Optional tier=FTB Quest name placement requirements, "
                    + "e.g. t2=Automated Trading.",
            "Use friendly exact quest names. For duplicate names use id:<hex>. Configured tiers",
            "fail closed when FTB Quests is absent, unready, ambiguous, or incomplete.");

    public static final Setting<Boolean> ARRAY_LINK_FORCE_LOADING = Setting.bool(
            "arrayLinkForceLoading", true,
            "Allow linked arrays to keep their target chunk ticking while a Link is loaded.");
    /**
     * Zero is within range and allows no tickets at all.
     */
    public static final Setting<Integer> ARRAY_LINK_MAX_FORCE_LOADED = Setting.range(
            "arrayLinkMaxForceLoaded", 16, 0, 1_024,
            "Maximum active Array Link target tickets per dimension.");
    public static final Setting<Integer> ARRAY_LINK_MAX_DISTANCE_CHUNKS = Setting.range(
            "arrayLinkMaxDistanceChunks", 128, 1, 4_096,
            "Maximum same-dimension Array Link distance in chunks.");

    /**
     * An entry only needs a colon, so "minecraft:emerald" passes, while "emerald" resets the whole
     * list to empty.
     */
    public static final Setting<List<String>> DENIED_RESULTS = Setting.list(
            "deniedResults", o -> o instanceof String s && s.contains(":"),
            "Result item ids denied from automation.");
    /**
     * Any string is accepted here; the signature format is not checked at load.
     */
    public static final Setting<List<String>> DENIED_OFFERS = Setting.list(
            "deniedOffers", o -> o instanceof String,
            "Exact offer signatures denied: first+second->result item ids.");

    /**
     * Settings are iterated in the order of this list, and one left out of it is not part of ALL.
     */
    public static final List<Setting<?>> ALL = List.of(
            EMERALD_COST_MULTIPLIER, VILLAGER_COOLDOWN_TICKS, RESTOCK_INTERVAL_TICKS,
            MACHINE_TICK_INTERVAL, DENY_MENDING, QUEST_GATING_ENABLED, QUEST_TIER_REQUIREMENTS,
            ARRAY_LINK_FORCE_LOADING, ARRAY_LINK_MAX_FORCE_LOADED,
            ARRAY_LINK_MAX_DISTANCE_CHUNKS,
            DENIED_RESULTS, DENIED_OFFERS);

    private TradingConfig() {
    }
}
