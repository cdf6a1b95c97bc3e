/*
 * Runs every game test through the test host and checks the summary line it prints to standard
 * output.
 */
package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.ixlatia.metrading.gametest.GameTests;

import org.junit.jupiter.api.Test;

class GameTestsTest {
    /** Every case of GameTests.all(), registered and run by the launcher as on its command line. */
    @Test
    void everyGameTestPasses() {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is captured with autoflush, and the finally restores the console even if the run
        // throws.
        System.setOut(new PrintStream(report, true));
        try {
            TestHost.launcher().runGameTests();
        } finally {
            System.setOut(console);
        }
        List<String> lines = report.toString().lines().toList();
        // The last line must read n passed, 0 failed, with n the number of cases; the full report
        // serves as the failure message.
        assertEquals(GameTests.all().size() + " passed, 0 failed", lines.get(lines.size() - 1), report.toString());
    }
}
