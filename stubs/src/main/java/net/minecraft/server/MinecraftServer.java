// Stand-in for Minecraft's MinecraftServer: one overworld, its players and the command dispatcher.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A single overworld and flat player list; tickServer takes no time check, unlike the game's.
 */
public class MinecraftServer {
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final Commands commands = new Commands();
    private final List<ServerPlayer> players = new ArrayList<>();

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            player.level().addFreshEntity(player);
        }
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }

    public void tickServer() {
        overworld.tick();
    }

    /** The console: every permission, at the world origin, printing what it is told. */
    public CommandSourceStack createCommandSourceStack() {
        // At the origin, printing to standard output; the game's console uses world spawn and
        // logs.
        return new CommandSourceStack((message, failure) -> System.out.println((failure ? "[failure] " : "") + message.getString()),
                new Vec3(0.0, 0.0, 0.0), overworld, PermissionSet.ALL, null);
    }
}
