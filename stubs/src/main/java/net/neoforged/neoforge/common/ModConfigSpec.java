// Stand-in for NeoForge's ModConfigSpec: the declared entries of a config, each with comment, default and check.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        /** The comment is attached to the next defined entry. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public ConfigValue<Boolean> define(String path, boolean defaultValue) {
            return add(path, defaultValue, value -> value instanceof Boolean);
        }

        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, defaultValue, value -> value instanceof Integer i && i >= min && i <= max);
        }

        public ConfigValue<Double> defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, defaultValue, value -> value instanceof Double d && d >= min && d <= max);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(path, defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <T> ConfigValue<T> add(String path, T defaultValue, Predicate<Object> validator) {
            ConfigValue<T> value = new ConfigValue<>(path, comment, defaultValue, validator);
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    /** One entry; it holds its default until a valid value is set. */
    public static final class ConfigValue<T> implements Supplier<T> {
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

        public List<String> getPath() {
            return path;
        }

        public List<String> getComment() {
            return comment;
        }

        @Override
        public T get() {
            // Returns the default until a value is set, where NeoForge throws an
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }

        /** A value that fails the check resets the entry to its default; false then. */
        @SuppressWarnings("unchecked")
        public boolean set(Object value) {
            // A whole number without a decimal point is still a double.
            Object converted = value instanceof Integer i && defaultValue instanceof Double ? i.doubleValue() : value;
            // This stub runs the validator and falls back to the default on failure, while
            // NeoForge's set stores the given value without this check.
            boolean valid = validator.test(converted);
            this.value = valid ? (T) converted : defaultValue;
            return valid;
        }
    }
}
