// Stand-in for Minecraft's CycleButton: a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label(name, valueStringifier.apply(value)));
        this.name = name;
        this.values = values;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Always steps forward, wrapping from the last value to the first (with three values,
        // index 2 goes to 0), unlike Minecraft's button, which steps back while Shift is held.
        int index = values.indexOf(value);
        value = values.get((index + 1) % values.size());
        setMessage(label(name, valueStringifier.apply(value)));
        onValueChange.onValueChange(this, value);
    }

    private static Component label(Component name, Component value) {
        return Component.literal(name.getString() + ": " + value.getString());
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            List<T> choices = values.isEmpty() ? List.of(initialValue) : values;
            return new CycleButton<>(x, y, width, height, name, choices, initialValue, valueStringifier, onValueChange);
        }
    }
}
