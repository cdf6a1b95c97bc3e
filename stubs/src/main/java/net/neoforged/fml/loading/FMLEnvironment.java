// Stand-in for FML's FMLEnvironment: the side this game instance runs on.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    // The host runs a client together with its integrated server; it may set this before loading mods.
    public static Dist dist = Dist.CLIENT;
}
