// Stand-in for NeoForge's GameTestHooks: whether gametests are switched on for this run.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    /** On when the JVM is started with -Dneoforge.enableGameTest=true. */
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}
