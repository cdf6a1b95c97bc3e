/*
 * Checks that the settings file reached through configFile() holds a "key = " line and a "# "
 * comment line for each setting in TradingConfig.ALL, and that edits to that file change the live
 * setting values. withFile swaps in edited text, ticks the shared launcher so the running host
 * reloads it, runs the assertions, and then restores the first text and ticks again. Both tests
 * build their edits with String.replace on the default lines, such as "emeraldCostMultiplier =
 * 1.25". A replace that matches nothing leaves the text unchanged.
 */
package net.ixlatia.metrading.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.ixlatia.metrading.Play.configFile;

import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.ixlatia.metrading.TestHost;

import org.junit.jupiter.api.Test;

/** The settings' file in the config folder: written at the first start, read again when edited. */
class ConfigFileTest {
    /** Writes the edited file, lets the running host notice it, runs the check and puts the first file back. */
    private static void withFile(String edited, Runnable check) throws IOException {
        Launcher launcher = TestHost.launcher();
        // Read before any write, so the finally block can put back exactly what the host wrote at
        // its first start.
        String first = Files.readString(configFile());
        try {
            Files.writeString(configFile(), edited);
            // The check reads values through the settings, so it only sees the edit once this tick
            // has let the host reload the file.
            launcher.tick();
            check.run();
        } finally {
            // Runs even when an assertion in check throws, so a failed test does not leave edited
            // values for the tests that follow.
            Files.writeString(configFile(), first);
            launcher.tick();
        }
    }

    @Test
    void firstStartWritesEverySettingAndEditsApply() throws IOException {
        String written = Files.readString(configFile());
        for (Setting<?> setting : TradingConfig.ALL) {
            // The key is the path's last dotted segment: "a.b.denyMending" gives "denyMending". A
            // path with no dot gives index -1 + 1 = 0, which is the whole path.
            String key = setting.path().substring(setting.path().lastIndexOf('.') + 1);
            assertTrue(written.contains(key + " = "), key);
            setting.comment().forEach(line -> assertTrue(written.contains("# " + line), line));
        }
        withFile(written.replace("emeraldCostMultiplier = 1.25", "emeraldCostMultiplier = 2.0")
                .replace("villagerCooldownTicks = 100", "villagerCooldownTicks = 0")
                .replace("machineTickInterval = 20", "machineTickInterval = 5")
                .replace("denyMending = true", "denyMending = false")
                .replace("deniedResults = []", "deniedResults = [\"minecraft:paper\"]"), () -> {
            // These values only hold if the reload parsed each edited line, including the
            // one-entry list for deniedResults.
            assertEquals(2.0, TradingConfig.EMERALD_COST_MULTIPLIER.get());
            assertEquals(0, TradingConfig.VILLAGER_COOLDOWN_TICKS.get());
            assertEquals(5, TradingConfig.MACHINE_TICK_INTERVAL.get());
            assertEquals(false, TradingConfig.DENY_MENDING.get());
            assertEquals(List.of("minecraft:paper"), TradingConfig.DENIED_RESULTS.get());
        });
        // Putting the first file back restores the defaults.
        assertEquals(1.25, TradingConfig.EMERALD_COST_MULTIPLIER.get());
    }

    @Test
    void invalidValuesFallBackToDefaults() throws IOException {
        String written = Files.readString(configFile());
        // Every edited value is rejected here: 65.0 for the multiplier, a string where a number is
        // expected, an interval of 0, 1 for a boolean, and a list with an entry that has no
        // namespace.
        withFile(written.replace("emeraldCostMultiplier = 1.25", "emeraldCostMultiplier = 65.0")
                .replace("villagerCooldownTicks = 100", "villagerCooldownTicks = \"soon\"")
                .replace("machineTickInterval = 20", "machineTickInterval = 0")
                .replace("denyMending = true", "denyMending = 1")
                .replace("deniedResults = []", "deniedResults = [\"minecraft:paper\", \"paper\"]"), () -> {
            assertEquals(1.25, TradingConfig.EMERALD_COST_MULTIPLIER.get());
            assertEquals(100, TradingConfig.VILLAGER_COOLDOWN_TICKS.get());
            assertEquals(20, TradingConfig.MACHINE_TICK_INTERVAL.get());
            assertEquals(true, TradingConfig.DENY_MENDING.get());
            // The whole list falls back to its empty default, so the well-formed "minecraft:paper"
            // entry is dropped too.
            assertEquals(List.of(), TradingConfig.DENIED_RESULTS.get());
        });
    }
}
