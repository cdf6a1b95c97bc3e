package net.ixlatia.metrading.gametest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.ixlatia.metrading.compat.almostunified.AlmostUnifiedGameTests;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Game test case discovery. Static methods marked {@code @ModGameTest} are collected by reflection.
 *
 * <p>Names are {@code <class>.<method>}, lowercased. They are used as {@code Identifier} paths,
 * so capitals left in would break parsing.
 */
public final class GameTests {
    /** The empty structure every case shares. */
    public static final String STRUCTURE = "metrading:empty";

    /**
     * One discovered test. name is the lowercased "<class>.<method>", timeoutTicks comes from the
     * annotation, and test calls the method reflectively.
     */
    public record Case(String name, int timeoutTicks, Consumer<GameTestHelper> test) {}

    public static List<Case> all() {
        // Only classes in this list are scanned. A new test class must be added here, or its
        // methods are never found.
        List<Class<?>> classes = new ArrayList<>(List.of(TradingGameTests.class, AlmostUnifiedGameTests.class));
        List<Case> cases = new ArrayList<>();
        for (Class<?> type : classes) {
            Arrays.stream(type.getDeclaredMethods())
                    .filter(method -> method.isAnnotationPresent(ModGameTest.class))
                    // Declaration order is not guaranteed, so the order is fixed by name.
                    .sorted(Comparator.comparing(Method::getName))
                    .forEach(method -> cases.add(new Case(
                            (type.getSimpleName() + "." + method.getName()).toLowerCase(Locale.ROOT),
                            method.getAnnotation(ModGameTest.class).timeoutTicks(), body(method))));
        }
        // The order is class-list order, then method name within each class. getDeclaredMethods
        // skips inherited methods, so tests must be declared on the listed class itself.
        return cases;
    }

    /**
     * Checks the method signature. A violation fails with a clear message.
     */
    private static Consumer<GameTestHelper> body(Method method) {
        // This check runs while cases are built. One malformed method makes all() throw, so none
        // of the cases are returned.
        if (!Modifier.isStatic(method.getModifiers())
                || method.getParameterCount() != 1
                || method.getParameterTypes()[0] != GameTestHelper.class) {
            throw new IllegalStateException("@ModGameTest must be static void (GameTestHelper): " + method);
        }
        return helper -> {
            try {
                // The null receiver works only because the method was checked to be static. The
                // method must also be accessible from this class, or the call lands in the
                // IllegalAccessException branch.
                method.invoke(null, helper);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // Assertion failures are RuntimeExceptions. The cause is rethrown as is, so the
                // runner reports the original error.
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                // A checked exception from a test body is wrapped, and its cause is kept.
                throw new IllegalStateException(e.getCause());
            }
        };
    }
}
