// Stand-in for Minecraft's Vec3: an immutable point or vector.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * A record here, while Minecraft's Vec3 is a class with public fields.
 */
public record Vec3(double x, double y, double z) {
    public static Vec3 atCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
