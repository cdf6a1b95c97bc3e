package net.ixlatia.metrading.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a game test. {@link GameTests} scans for it and registers the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModGameTest {
    /** Time limit for the whole test, in ticks. */
    int timeoutTicks();
}
