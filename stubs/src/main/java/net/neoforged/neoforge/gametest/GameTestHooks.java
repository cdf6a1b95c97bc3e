// Stand-in for NeoForge's GameTestHooks: whether gametests are switched on for this run.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}
