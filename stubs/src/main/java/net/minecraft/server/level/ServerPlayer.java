// Stand-in for Minecraft's ServerPlayer: a player on the server, in one ServerLevel.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private static final double EYE_HEIGHT = 1.62;

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public MinecraftServer getServer() {
        return level().getServer();
    }

    /** Reach from the eyes: 4.5 blocks, 5 in creative, plus the margin. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double margin) {
        double range = (isCreative() ? 5.0 : 4.5) + margin;
        Vec3 eyes = new Vec3(getX(), getY() + EYE_HEIGHT, getZ());
        return new AABB(pos).distanceToSqr(eyes) < range * range;
    }

    /** A command source acting as this player, whose feedback goes to the player's chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack((message, failure) -> sendSystemMessage(message), position(), level(),
                permissions(), this);
    }
}
