/*
 * Builds a ModConfigSpec from each entry in TradingConfig.ALL and records a binding from each
 * setting to the spec's value supplier. load copies every supplier's current value into its
 * setting, in the order of TradingConfig.ALL.
 */
package net.ixlatia.metrading.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.ixlatia.metrading.config.Setting;
import net.ixlatia.metrading.config.TradingConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Builds every setting into a ModConfigSpec and binds each setting to its stored value. The
 * values are copied into the settings in {@link #load()}.
 */
final class NeoConfig {
    private record Binding(Setting<?> setting, Supplier<?> stored) {}

    /**
     * Must be declared and initialised before SPEC: build() adds to this list while SPEC is
     * initialised, and a later-initialised list would still be null then.
     */
    private static final List<Binding> BINDINGS = new ArrayList<>();

    static final ModConfigSpec SPEC = build();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ModConfigSpec build() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        for (Setting<?> setting : TradingConfig.ALL) {
            // Each setting's comment lines are attached to the entry defined next.
            builder.comment(setting.comment().toArray(new String[0]));
            Supplier<?> supplier = switch (setting.kind()) {
                case BOOLEAN -> builder.define(setting.path(), (boolean) setting.defaultValue());
                // min and max are cast to int for integer settings, so any fractional bound is
                // truncated; for example a max of 9.7 becomes 9.
                case INT -> builder.defineInRange(setting.path(), (int) setting.defaultValue(),
                        (int) setting.min(), (int) setting.max());
                case DOUBLE -> builder.defineInRange(setting.path(), (double) setting.defaultValue(),
                        setting.min(), setting.max());
                // The list defaults to empty, and each element is checked by the setting's
                // acceptsElement.
                case STRING_LIST -> builder.defineListAllowEmpty(setting.path(), List.of(), setting::acceptsElement);
            };
            BINDINGS.add(new Binding(setting, supplier));
        }
        return builder.build();
    }

    /** Applies the stored values to each setting. */
    static void load() {
        for (Binding binding : BINDINGS) {
            // The value is passed without a cast, so its type must match what the setting's set
            // accepts.
            binding.setting().set(binding.stored().get());
        }
    }

    private NeoConfig() {}
}
