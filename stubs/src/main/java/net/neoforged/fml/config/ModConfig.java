// Stand-in for FML's ModConfig: a config spec registered by a mod and its TOML file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    /** The file's text as last read or written; other text on disk means an edit. */
    private String text;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /**
     * Reads the file in the config folder into the spec unless unchanged since (false then). A file
     * missing or with invalid values is written with defaults for those and every entry's comment.
     */
    public boolean read() {
        // For example metrading-synced.toml.
        Path file = FMLPaths.CONFIGDIR.get().resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        try {
            String now = Files.exists(file) ? Files.readString(file) : null;
            if (now != null && now.equals(text)) return false;
            CommentedConfig read = now == null ? TomlFormat.newConfig()
                    : TomlFormat.instance().createParser().parse(now);
            // Kept in insertion order, so a written file lists the entries as the spec defines them.
            CommentedConfig out = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
            boolean correct = true;
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                correct &= value.set(read.get(value.getPath()));
                out.set(value.getPath(), value.get());
                out.setComment(value.getPath(), " " + String.join("\n ", value.getComment()));
            }
            text = correct ? now : TomlFormat.instance().createWriter().writeToString(out);
            if (!correct) Files.writeString(file, text);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public enum Type {
        SYNCED
    }
}
