// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permissions.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    /** Where feedback goes: a player's chat or the console. */
    @FunctionalInterface
    public interface Output {
        void send(Component message, boolean failure);
    }

    private final Output output;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final @Nullable ServerPlayer player;

    public CommandSourceStack(Output output, Vec3 position, ServerLevel level, PermissionSet permissions,
            @Nullable ServerPlayer player) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.player = player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** The flag would also tell other operators; this stand-in has no one else to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.send(message.get(), false);
    }

    /**
     * Minecraft shows a failure in red, and only if the source accepts failures and is not silent;
     * this stub hands every failure to the output unchanged.
     */
    public void sendFailure(Component message) {
        output.send(message, true);
    }
}
