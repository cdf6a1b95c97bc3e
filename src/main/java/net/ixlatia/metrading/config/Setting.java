/*
 * Holds one configuration value together with its default, bounds, comment lines and a validation
 * predicate, all fixed by the static factories. set normalizes a loaded value, runs it through the
 * predicate and either stores it or falls back to the default. The value is volatile, so a reload
 * on one thread is seen by readers on others.
 */
package net.ixlatia.metrading.config;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** One typed, validated configuration value. */
public final class Setting<T> {
    private final String path;
    private final List<String> comment;
    private final Kind kind;
    private final T defaultValue;
    /**
     * This predicate is the only check; min and max are kept just for the accessors, and bool and
     * list settings store 0 for both.
     */
    private final Predicate<Object> accepts;
    private final double min;
    private final double max;
    private volatile T value;

    public enum Kind {
        BOOLEAN,
        INT,
        DOUBLE,
        STRING_LIST
    }

    private Setting(
            String path, Kind kind, T defaultValue, double min, double max,
            Predicate<Object> accepts, String... comment) {
        this.path = path;
        this.kind = kind;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.accepts = accepts;
        this.comment = List.of(comment);
        this.value = defaultValue;
    }

    static Setting<Boolean> bool(String path, boolean defaultValue, String... comment) {
        return new Setting<>(path, Kind.BOOLEAN, defaultValue, 0, 0, v -> v instanceof Boolean,
                comment);
    }

    static Setting<Integer> range(String path, int defaultValue, int min, int max, String... comment) {
        // Only an Integer passes, so a loaded Long or Double is rejected even when it lies in
        // range, for example 100L.
        return new Setting<>(path, Kind.INT, defaultValue, min, max,
                v -> v instanceof Integer i && i >= min && i <= max, comment);
    }

    static Setting<Double> range(String path, double defaultValue, double min, double max,
            String... comment) {
        return new Setting<>(path, Kind.DOUBLE, defaultValue, min, max,
                v -> v instanceof Double d && d >= min && d <= max, comment);
    }

    /**
     * The default is the empty list, which always passes; every element must be a String accepted
     * by element, or the whole list is rejected.
     */
    static Setting<List<String>> list(String path, Predicate<Object> element, String... comment) {
        return new Setting<>(path, Kind.STRING_LIST, List.of(), 0, 0,
                v -> v instanceof List<?> l && l.stream()
                        .allMatch(e -> e instanceof String && element.test(e)), comment);
    }

    public T get() {
        return value;
    }

    /** Applies a validated loaded value; invalid values reset the setting to its default. */
    @SuppressWarnings("unchecked")
    public boolean set(Object loaded) {
        // List.copyOf stores an unmodifiable copy detached from the loaded list, and it throws
        // NullPointerException when the list holds a null element.
        Object normalized = kind == Kind.STRING_LIST && loaded instanceof List<?> l
                ? List.copyOf(l) : loaded;
        // A rejected value does not keep the previous one; for example, 0.5 for
        // emeraldCostMultiplier (minimum 1.0) stores the default 1.25 and returns false.
        if (!accepts.test(normalized)) {
            value = defaultValue;
            return false;
        }
        value = (T) normalized;
        return true;
    }

    public void reset() {
        value = defaultValue;
    }

    /**
     * Unlike set, this does not copy a list first.
     */
    public boolean accepts(Object candidate) {
        return accepts.test(candidate);
    }

    public boolean acceptsElement(Object element) {
        // One element is tested by wrapping it in a one-element list, and any non-list setting
        // answers false.
        return kind == Kind.STRING_LIST && accepts.test(List.of(element));
    }

    public String path() {
        return path;
    }

    public List<String> comment() {
        return comment;
    }

    public Kind kind() {
        return kind;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    @Override
    public String toString() {
        return path + "=" + Objects.toString(value);
    }
}
