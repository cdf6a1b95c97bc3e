// Stand-in for NeoForge's RegisterGameTestsEvent: mod-bus event in which mods add test environments and gametests.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    /** Environments set nothing up here, so the id itself stands for the environment in TestData. */
    public Identifier registerEnvironment(Identifier id) {
        return id;
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        if (tests.putIfAbsent(id, test) != null) throw new IllegalStateException("Duplicate gametest " + id);
    }

    public Map<Identifier, FunctionGameTestInstance> getTests() {
        return tests;
    }
}
