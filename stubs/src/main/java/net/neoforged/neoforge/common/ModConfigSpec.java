// Stand-in for NeoForge's ModConfigSpec: the declared entries of a config, each with comment, default and check.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Every entry in the order it was defined. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        /** The comment is attached to the next defined entry. */
        public Builder comment(String... comment) {
            this.comment = comment.clone();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, comment, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    /** One entry; it holds its default until a loaded value is set. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final List<String> comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, String[] comment, T defaultValue, Predicate<Object> validator) {
            this.path = List.of(path.split("\\."));
            this.comment = List.of(comment);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        /** The dotted path split into its parts. */
        public List<String> getPath() {
            return Collections.unmodifiableList(path);
        }

        public List<String> getComment() {
            return comment;
        }

        public T getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        @Override
        public T get() {
            return value;
        }

        /** A value that fails the check resets the entry to its default. */
        @SuppressWarnings("unchecked")
        public void set(Object value) {
            Object converted = value == null ? null : convert(value);
            this.value = test(converted) ? (T) converted : defaultValue;
        }

        /** Turns a value read from a file into this entry's type where that loses nothing. */
        protected Object convert(Object raw) {
            return raw;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String[] comment, boolean defaultValue) {
            super(path, comment, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, value -> value instanceof Integer i && i >= min && i <= max);
        }

        @Override
        protected Object convert(Object raw) {
            // File readers may hand back any integral number, for example a Long.
            return raw instanceof Long l && l == l.intValue() ? Integer.valueOf(l.intValue()) : raw;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, value -> value instanceof Double d && d >= min && d <= max);
        }

        @Override
        protected Object convert(Object raw) {
            // A whole number written without a decimal point is still a valid double.
            return raw instanceof Number n && !(raw instanceof Double) ? Double.valueOf(n.doubleValue()) : raw;
        }
    }
}
