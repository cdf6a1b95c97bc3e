// Stand-in for Minecraft's NbtOps: the DynamicOps of NBT tags, the one format in this stand-in world.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public Map<String, Tag> getMap(Tag input) {
        CompoundTag tag = (CompoundTag) input;
        Map<String, Tag> entries = new LinkedHashMap<>();
        tag.keySet().forEach(key -> entries.put(key, tag.get(key)));
        return entries;
    }

    /**
     * A codec of the game's own types, which write and read tags; the ops (NbtOps or a RegistryOps
     * over it) comes along for codecs that need registries. Anything thrown becomes an error result.
     */
    @SuppressWarnings("unchecked")
    public static <A> Codec<A> codec(BiFunction<DynamicOps<Tag>, A, Tag> write, BiFunction<DynamicOps<Tag>, Tag, A> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return attempt(() -> (T) write.apply((DynamicOps<Tag>) ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return attempt(() -> read.apply((DynamicOps<Tag>) ops, (Tag) input));
            }
        };
    }

    private static <R> DataResult<R> attempt(Supplier<R> work) {
        try {
            return DataResult.success(work.get());
        } catch (RuntimeException e) {
            return DataResult.error(e::toString);
        }
    }
}
