/*
 * Decides whether a player may use a tier. The gating flag is checked first, then the per-tier
 * requirement string is parsed from config on each call. The result of FtbQuestsCompat is then
 * mapped to an allow, or to a denial carrying a translatable message. isConfigured uses the same
 * config to report whether a tier is gated at all.
 */
package net.ixlatia.metrading.progression;

import net.ixlatia.metrading.compat.ftbquests.FtbQuestsCompat;
import net.ixlatia.metrading.config.TradingConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Server-authoritative evaluation of the configured FTB Quests gate for a tier. */
public final class QuestGate {
    /**
     * feedback is empty when allowed, and otherwise is a translatable message with its arguments.
     */
    public record Decision(boolean allowed, Component feedback) {
        static Decision allow() {
            return new Decision(true, Component.empty());
        }

        static Decision deny(String key, Object... arguments) {
            return new Decision(false, Component.translatable(key, arguments));
        }
    }

    private QuestGate() {}

    public static boolean isConfigured(TradingTier tier) {
        if (!TradingConfig.QUEST_GATING_ENABLED.get()) return false;
        QuestRequirements.Parsed requirements = QuestRequirements.parse(TradingConfig.QUEST_TIER_REQUIREMENTS.get());
        // An invalid requirement config counts as configured for every tier, matching check, which
        // then denies all tiers.
        return !requirements.valid() || requirements.requirementFor(tier) != null;
    }

    public static Decision check(ServerPlayer player, TradingTier tier) {
        if (!TradingConfig.QUEST_GATING_ENABLED.get()) return Decision.allow();
        QuestRequirements.Parsed requirements = QuestRequirements.parse(TradingConfig.QUEST_TIER_REQUIREMENTS.get());
        // Invalid config denies every tier and shows the first parse error.
        if (!requirements.valid()) {
            return Decision.deny("message.metrading.quest_config_invalid", requirements.errors().get(0));
        }
        String requirement = requirements.requirementFor(tier);
        // Tiers without a requirement stay open even when gating is enabled.
        if (requirement == null) return Decision.allow();
        FtbQuestsCompat.Check check = FtbQuestsCompat.check(player, requirement);
        // Only COMPLETE allows; each other result denies with its own message and the tier's
        // display name.
        return switch (check.result()) {
            case COMPLETE -> Decision.allow();
            case INCOMPLETE -> Decision.deny("message.metrading.quest_locked", tier.displayName(), check.resolvedTitle());
            case NOT_INSTALLED -> Decision.deny("message.metrading.quest_ftb_missing", tier.displayName());
            case NOT_READY -> Decision.deny("message.metrading.quest_not_ready", tier.displayName());
            case NOT_FOUND -> Decision.deny("message.metrading.quest_not_found", tier.displayName(), requirement);
            // The ambiguous case lists every matching quest id, joined with commas, so the
            // requirement can be made specific.
            case AMBIGUOUS -> Decision.deny("message.metrading.quest_ambiguous", tier.displayName(), requirement,
                String.join(", ", check.matchingIds()));
            case ERROR -> Decision.deny("message.metrading.quest_error", tier.displayName());
        };
    }
}
