// Stand-in for Minecraft's ProblemReporter: receives problems found while reading or writing saved data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
