/*
 * Unit tests for the config rules: tier names and quest requirement entries are parsed with errors
 * collected, values sent by a client are checked against fixed ranges, and a setting falls back to
 * its default on a bad value. The tests need no game world, only static calls. The last test
 * changes a shared static setting, so it restores that setting before finishing.
 */
package net.ixlatia.metrading.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixlatia.metrading.config.TradingConfig;
import net.ixlatia.metrading.network.ConfigValidation;

import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    @Test
    void questRequirementsParseTiersAndReportBadEntries() {
        // Leading and trailing spaces and mixed case are accepted: this spelled-out name resolves
        // to T2.
        assertEquals(Optional.of(TradingTier.T2), TradingTier.parse(" Auto-Trade-Interface "));
        // A tier beyond the defined ones gives an empty result rather than an error.
        assertEquals(Optional.empty(), TradingTier.parse("t4"));
        // Both halves of "key=value" must be non-blank, so a blank value here and a blank key
        // below are both invalid.
        assertFalse(QuestRequirements.isValidEntry("t1= "));
        assertFalse(QuestRequirements.isValidEntry("=Quest"));

        QuestRequirements.Parsed parsed = QuestRequirements.parse(List.of("T2 = Automated Trading", "trading_array=Arrays"));
        assertTrue(parsed.valid());
        // The alias trading_array resolves to T3, so both entries land in the map.
        assertEquals(Map.of(TradingTier.T2, "Automated Trading", TradingTier.T3, "Arrays"), parsed.requirements());
        // Two keys for one tier: the first wins and the duplicate is an error.
        QuestRequirements.Parsed duplicate = QuestRequirements.parse(List.of("t1=A", "trade_interface=B", "x"));
        assertFalse(duplicate.valid());
        assertEquals("A", duplicate.requirementFor(TradingTier.T1));
        // The duplicate trade_interface=B is one error and "x", which has no '=', is the other,
        // giving 2.
        assertEquals(2, duplicate.errors().size());
    }

    @Test
    void clientValuesAreCheckedAgainstTheirRanges() {
        // The stock range is inclusive at both ends: 1 and 1,000,000,000 pass.
        assertTrue(ConfigValidation.validStock(1) && ConfigValidation.validStock(1_000_000_000L));
        assertFalse(ConfigValidation.validStock(0) || ConfigValidation.validStock(1_000_000_001L));
        assertFalse(ConfigValidation.validMode(-1) || ConfigValidation.validMode(3));
        // A single machine has only slot 0; an array has 0..count-1.
        assertFalse(ConfigValidation.validSlot(false, 1, 6));
        assertTrue(ConfigValidation.validSlot(true, 5, 6));
        // With a count of 6 the valid slots are 0 to 5, so 6 is one past the end.
        assertFalse(ConfigValidation.validSlot(true, 6, 6));
        // An empty item id is valid only together with a count of 0.
        assertTrue(ConfigValidation.validItemDisplay("", 0));
        assertFalse(ConfigValidation.validItemDisplay("", 1));
        // A real id with a count of 0 is rejected; an uppercase namespace is rejected even with a
        // count of 1.
        assertFalse(ConfigValidation.validItemDisplay("minecraft:bread", 0));
        assertFalse(ConfigValidation.validItemDisplay("Minecraft:bread", 1));
        assertFalse(ConfigValidation.validBooleanValue(2));
    }

    @Test
    void settingsFallBackToTheirDefaultOnInvalidValues() {
        var multiplier = TradingConfig.EMERALD_COST_MULTIPLIER;
        try {
            assertTrue(multiplier.set(2.0));
            assertEquals(2.0, multiplier.get());
            // A rejected value restores the default, not the previous value.
            assertFalse(multiplier.set(multiplier.max() + 1));
            assertEquals(multiplier.defaultValue(), multiplier.get());
        } finally {
            // Reset runs in finally because the setting is static and shared, so a failed
            // assertion must not leave 2.0 behind for other tests.
            multiplier.reset();
        }
    }
}
