package net.ixlatia.metrading.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.ixlatia.metrading.config.Setting;
import net.ixlatia.metrading.config.TradingConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 모든 설정 항목을 ModConfigSpec으로 생성하고, 각 설정과 저장된 값을 바인딩한다. 실제 값은
 * {@link #load()}에서 각 설정으로 옮긴다.
 */
final class NeoConfig {
    private record Binding(Setting<?> setting, Supplier<?> stored) {}

    /**
     * This must be initialised before SPEC, because build() adds to it during static
     * initialisation, which follows textual order.
     */
    private static final List<Binding> BINDINGS = new ArrayList<>();

    static final ModConfigSpec SPEC = build();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ModConfigSpec build() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        for (Setting<?> setting : TradingConfig.ALL) {
            // The builder attaches this comment to the next define call.
            builder.comment(setting.comment().toArray(new String[0]));
            // The casts assume that defaultValue, min and max match kind. A mismatch throws during
            // class initialisation.
            Supplier<?> supplier = switch (setting.kind()) {
                case BOOLEAN -> builder.define(setting.path(), (boolean) setting.defaultValue());
                case INT -> builder.defineInRange(setting.path(), (int) setting.defaultValue(),
                        (int) setting.min(), (int) setting.max());
                case DOUBLE -> builder.defineInRange(setting.path(), (double) setting.defaultValue(),
                        setting.min(), setting.max());
                // The list defaults to empty, and each element is validated by acceptsElement.
                case STRING_LIST -> builder.defineListAllowEmpty(setting.path(), List.of(), setting::acceptsElement);
            };
            BINDINGS.add(new Binding(setting, supplier));
        }
        return builder.build();
    }

    /** 저장된 설정 값을 각 설정에 반영한다. */
    static void load() {
        for (Binding binding : BINDINGS) {
            // Values are read from the loaded spec, so this runs only after a Loading or Reloading
            // event.
            binding.setting().set(binding.stored().get());
        }
    }

    private NeoConfig() {}
}
