package net.ixlatia.metrading;

import host.Launcher;
import host.StandInMods;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.ixlatia.metrading.neoforge.METradingNeoForge;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod booted once through the launcher, as NeoForge would, for every test in this run: the
 * game's registries are global, so a second boot would register everything twice.
 */
public final class TestHost {
    private static Launcher launcher;

    public static synchronized Launcher launcher() {
        if (launcher == null) {
            // Gametests are switched on before the mod is constructed, as on the command line.
            System.setProperty("neoforge.enableGameTest", "true");
            try {
                // The config file is written into a fresh game folder, never into the repository.
                FMLPaths.setGameDir(Files.createTempDirectory("metrading-game"));
                launcher = Launcher.boot(StandInMods.ALL, List.of(METradingNeoForge.class.getName()));
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    private TestHost() {}
}
