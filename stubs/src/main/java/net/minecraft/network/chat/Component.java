// Stand-in for Minecraft's Component: literal or translatable chat text, resolved against assets/*/lang/en_us.json.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Carries no style in this stub; the game's components also hold colour, formatting and click or
 * hover events, which this class neither stores nor saves.
 */
public class Component {
    /** Saves {text} or {translate, with}, plus {extra} for appended parts. */
    public static final Codec<Component> CODEC = NbtOps.codec((ops, component) -> component.save(), (ops, tag) -> load(tag));

    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");
    private static @Nullable Map<String, String> translations;

    private final @Nullable String text;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public static Component empty() {
        return literal("");
    }

    /** Adds text after this component's own; returns this component. */
    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component copy() {
        Component copy = new Component(text, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** The plain text, with translations and their arguments filled in. */
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(translations().getOrDefault(key, key), args));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    // Fills %s, %d and %n$s; a malformed pattern or a missing argument shows the pattern as written.
    private static String format(String pattern, Object[] args) {
        Matcher matcher = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if ("%".equals(type)) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // Accepts %d in this stub; the game's translations take only %s and %n$s, and any
            // other letter makes them show the pattern as written.
            if (!"s".equals(type) && !"d".equals(type) || index < 0 || index >= args.length) return pattern;
            out.append(args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]));
        }
        return out.append(pattern.substring(end)).toString();
    }

    /**
     * Writes a compound even for a plain literal in this stub; the game's codec writes an unstyled
     * literal with no siblings as a bare string.
     */
    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (text != null) {
            tag.putString("text", text);
        } else {
            tag.putString("translate", key);
            ListTag with = new ListTag();
            for (Object arg : args) {
                with.add(arg instanceof Component c ? c.save() : arg instanceof Integer || arg instanceof Long
                        ? new NumericTag(arg instanceof Integer ? Tag.TAG_INT : Tag.TAG_LONG, (Number) arg) : new StringTag(String.valueOf(arg)));
            }
            if (!with.isEmpty()) tag.put("with", with);
        }
        ListTag extra = new ListTag();
        siblings.forEach(sibling -> extra.add(sibling.save()));
        if (!extra.isEmpty()) tag.put("extra", extra);
        return tag;
    }

    /**
     * Reads only a compound in this stub, unlike the game's codec, which also accepts a bare
     * string or a list of components.
     */
    private static Component load(Tag input) {
        CompoundTag tag = (CompoundTag) input;
        Component component = tag.contains("text") ? literal(tag.getString("text").orElseThrow())
                : translatable(tag.getString("translate").orElseThrow(), tag.getListOrEmpty("with").stream()
                        .map(arg -> arg instanceof StringTag s ? s.value() : arg instanceof NumericTag n ? n.box() : load(arg)).toArray());
        tag.getListOrEmpty("extra").forEach(sibling -> component.append(load(sibling)));
        return component;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        return (text != null ? "literal{" + text + "}" : "translation{" + key + ", " + Arrays.toString(args) + "}")
                + (siblings.isEmpty() ? "" : siblings.toString());
    }

    /** Every assets/<namespace>/lang/en_us.json on the class path, in folders and jars, read once. */
    private static Map<String, String> translations() {
        if (translations != null) return translations;
        Map<String, String> table = new HashMap<>();
        try {
            for (URL url : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                try (FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
                        Stream<Path> namespaces = Files.list(Path.of(uri))) {
                    for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        parseLang(Files.readString(file), table);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read translations", e);
        }
        translations = table;
        return table;
    }

    // Reads a flat JSON object of strings: "key": "value" pairs.
    private static void parseLang(String json, Map<String, String> table) {
        Matcher pair = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (pair.find()) table.put(unescape(pair.group(1)), unescape(pair.group(2)));
    }

    // Only the escapes the lang files use: \n and a quoted character.
    private static String unescape(String s) {
        return ESCAPE.matcher(s).replaceAll(e -> Matcher.quoteReplacement(e.group(1).equals("n") ? "\n" : e.group(1)));
    }
}
