// Stand-in for Minecraft's TestData: how a gametest is set up (environment, structure, time limit).
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
        int setupTicks, boolean required) {
}
