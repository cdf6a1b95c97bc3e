// Stand-in for Minecraft's permission set: the operator level a player or command source holds.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet ALL = new PermissionSet(4);

    /** A required operator level, such as the game-master level commands check. */
    public record Check(int level) {
        public boolean check(PermissionSet permissions) {
            return permissions.level() >= level;
        }
    }
}
