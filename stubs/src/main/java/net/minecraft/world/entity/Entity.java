// Stand-in for Minecraft's Entity: a thing in a level with a position, a name and saved data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Plain fields for position, rotation, name and a removed flag; saved data uses its own layout,
 * not the game's.
 */
public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private @Nullable Component customName;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position().distanceToSqr(x, y, z);
    }

    public AABB getBoundingBox() {
        double half = type.width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    /**
     * Only sets the flag; the game's discard records a removal reason and tells the level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.descriptionId);
    }

    /** Writes "id" and all data; false (and nothing written) for a removed entity or a type without id. */
    public boolean save(ValueOutput output) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (removed || id == null) return false;
        output.putString("id", id.toString());
        // Pos and Rotation become keyed maps and UUID a string, where the game writes number lists
        // and an int array.
        ValueOutput pos = output.child("Pos");
        pos.putDouble("x", x);
        pos.putDouble("y", y);
        pos.putDouble("z", z);
        ValueOutput rotation = output.child("Rotation");
        rotation.putFloat("yaw", yRot);
        rotation.putFloat("pitch", xRot);
        output.putString("UUID", uuid.toString());
        // Kept as plain text, which is all a literal name needs.
        if (customName != null) output.putString("CustomName", customName.getString());
        addAdditionalSaveData(output);
        return true;
    }

    public void load(ValueInput input) {
        input.child("Pos").ifPresent(pos -> setPos(pos.getDoubleOr("x", 0.0), pos.getDoubleOr("y", 0.0), pos.getDoubleOr("z", 0.0)));
        input.child("Rotation").ifPresent(rotation -> {
            yRot = rotation.getFloatOr("yaw", 0.0F);
            xRot = rotation.getFloatOr("pitch", 0.0F);
        });
        input.getString("UUID").map(UUID::fromString).ifPresent(id -> uuid = id);
        customName = input.getString("CustomName").map(Component::literal).orElse(null);
        readAdditionalSaveData(input);
    }

    public void addAdditionalSaveData(ValueOutput output) {
    }

    public void readAdditionalSaveData(ValueInput input) {
    }
}
