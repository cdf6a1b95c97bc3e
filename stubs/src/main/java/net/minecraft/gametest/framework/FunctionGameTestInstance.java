// Stand-in for Minecraft's FunctionGameTestInstance: a gametest whose body is a registered test function.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;
    private final TestData<?> info;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function, TestData<?> info) {
        this.function = function;
        this.info = info;
    }

    public TestData<?> info() {
        return info;
    }

    /** Starts the body, found in the level's TEST_FUNCTION registry; the host then ticks the helper. */
    public void run(GameTestHelper helper) {
        Consumer<GameTestHelper> body = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.TEST_FUNCTION).getValue(function);
        if (body == null) throw new IllegalStateException("Unknown test function " + function.identifier());
        helper.start(body);
    }
}
