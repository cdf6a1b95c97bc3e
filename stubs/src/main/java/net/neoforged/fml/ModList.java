// Stand-in for FML's ModList: the set of loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Host's part: takes a mod out, as if it were not installed, until it is added back. */
    public ModContainer remove(String modId) {
        return mods.remove(modId);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }
}
