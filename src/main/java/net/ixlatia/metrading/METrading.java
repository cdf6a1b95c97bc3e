/*
 * Holds the mod's namespace id and shared logger, and builds identifiers that always use that
 * namespace.
 */
package net.ixlatia.metrading;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

public final class METrading {
    public static final String MOD_ID = "metrading";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private METrading() {
    }
}
