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
 * 게임테스트 케이스 디스커버리. {@code @ModGameTest}가 붙은 정적 메소드를 리플렉션으로 모은다.
 *
 * <p>이름은 {@code <클래스>.<메소드>}를 소문자화한다. 이름이 {@code Identifier} 경로로 쓰이므로
 * 대문자를 그대로 두면 파싱이 깨진다.
 */
public final class GameTests {
    /** 모든 케이스가 공유하는 빈 구조물. */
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
                    // 선언 순서가 보장되지 않으므로 이름순으로 고정한다.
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
     * 메소드 시그니처를 검증한다. 위반 시 명확한 메시지로 실패한다.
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
                // 단언 실패는 RuntimeException — 원인을 그대로 던져 러너가 원래 오류를 보고하게 한다.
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
