/*
 * Wraps the game calls the mod needs behind static helpers: trade costs, enchantment checks, item
 * and generic-stack serialization, player checks and messages, entity save/load, and villager
 * profession queries. The stack, generic-stack and entity methods all go through the private ops,
 * input and output helpers. Those helpers substitute RegistryAccess.EMPTY or a context-free output
 * when no registry provider is given, and they discard problem reports. Every method is stateless,
 * and the class cannot be instantiated.
 */
package net.ixlatia.metrading.core;

import appeng.api.stacks.GenericStack;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.ixlatia.metrading.METrading;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the game-version-specific calls used by the mod in one place.
 */
public final class VersionCompat {
    /** The payment in {@link #costs}, its two projections paired. */
    public record Cost(Predicate<ItemStack> matches, ItemStack priced) {}

    /**
     * Builds one or two Cost entries. The first always comes from cost A; the second is added only
     * when getItemCostB is present. Each entry pairs that cost's matching predicate with the stack
     * returned by the matching getCost call, so a list of size 1 means a single-item trade.
     */
    public static List<Cost> costs(MerchantOffer offer) {
        List<Cost> costs = new ArrayList<>(2);
        ItemCost first = offer.getItemCostA();
        costs.add(new Cost(first::test, offer.getCostA()));
        offer.getItemCostB().ifPresent(b -> costs.add(new Cost(b::test, offer.getCostB())));
        return costs;
    }

    /** Checks both stored (book) and applied enchantments. */
    public static boolean hasMending(ItemStack stack) {
        // Short-circuits: applied enchantments are read only when the stored set holds no mending.
        // A stack with neither component returns false.
        return containsMending(stack.get(DataComponents.STORED_ENCHANTMENTS))
                || containsMending(stack.get(DataComponents.ENCHANTMENTS));
    }

    private static boolean containsMending(@Nullable ItemEnchantments enchantments) {
        // A missing component counts as having no enchantments, so null never reaches keySet.
        return enchantments != null && enchantments.keySet().stream().anyMatch(e -> e.is(Enchantments.MENDING));
    }

    /** Falls back to the enchantment's registry id when its localized name is blank. */
    public static List<String> enchantmentNames(ItemStack stack) {
        // Lists stored enchantments first, then applied ones, one entry per enchantment. An
        // enchantment present in both sets appears twice, and a stack with neither component
        // yields an empty list.
        List<String> names = new ArrayList<>();
        for (ItemEnchantments set : new ItemEnchantments[]{stack.get(DataComponents.STORED_ENCHANTMENTS),
                stack.get(DataComponents.ENCHANTMENTS)}) {
            if (set == null) continue;
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : set.entrySet()) {
                String name = Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString();
                // The fallback is the registry id, or "?" when the holder has no key.
                names.add(name.isBlank()
                        ? entry.getKey().unwrapKey().map(k -> id(k).toString()).orElse("?")
                        : name);
            }
        }
        return names;
    }

    public static void setCustomName(ItemStack stack, Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    @Nullable
    public static Component customName(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_NAME);
    }

    public static Tag saveStack(ItemStack stack, HolderLookup.@Nullable Provider registries) {
        // An empty stack is written as an empty compound, which parseStack maps back to
        // ItemStack.EMPTY without running the codec.
        if (stack.isEmpty()) return new CompoundTag();
        // Encoding errors are logged. A partial result is used if the codec produced one;
        // otherwise an empty compound is returned.
        return ItemStack.CODEC.encodeStart(ops(registries), stack)
                .resultOrPartial(err -> METrading.LOGGER.error("Failed to save {}: {}", stack, err))
                .orElseGet(CompoundTag::new);
    }

    public static ItemStack parseStack(CompoundTag tag, HolderLookup.@Nullable Provider registries) {
        // Mirrors saveStack: an empty tag and an undecodable tag both give ItemStack.EMPTY, and
        // decode errors are logged.
        if (tag.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.CODEC.parse(ops(registries), tag)
                .resultOrPartial(err -> METrading.LOGGER.error("Failed to load a stack: {}", err))
                .orElse(ItemStack.EMPTY);
    }

    public static boolean sameItemSameData(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Writes through a TagValueOutput, with registry context only when registries is non-null, and
     * returns the built compound. readGenericStack reads it back.
     */
    public static CompoundTag writeGenericStack(GenericStack stack, HolderLookup.@Nullable Provider registries) {
        TagValueOutput output = output(registries);
        GenericStack.writeTag(output, stack);
        return output.buildResult();
    }

    @Nullable
    public static GenericStack readGenericStack(CompoundTag tag, HolderLookup.@Nullable Provider registries) {
        // May return null, so callers must handle a missing stack.
        return GenericStack.readTag(input(tag, registries));
    }

    public static boolean canInteractWithBlock(ServerPlayer player, BlockPos pos) {
        // Uses an extra reach margin of 0.0, so only the player's normal block interaction range
        // applies.
        return player.isWithinBlockInteractionRange(pos, 0.0);
    }

    /** Always allowed on the client; on the server defers to the player's interaction check. */
    public static boolean mayInteract(Player player, Level level, BlockPos pos) {
        return !(level instanceof ServerLevel server) || player.mayInteract(server, pos);
    }

    /** Whether the player holds game-master permission. */
    public static boolean isOperator(Player player) {
        return Commands.LEVEL_GAMEMASTERS.check(player.permissions());
    }

    public static void drop(Player player, ItemStack stack) {
        player.drop(stack, false, Prediction.SERVER_ONLY);
    }

    public static void actionBar(Player player, Component message) {
        player.sendOverlayMessage(message);
    }

    public static Identifier id(ResourceKey<?> key) {
        return key.identifier();
    }

    public static ChunkPos chunk(BlockPos pos) {
        return ChunkPos.containing(pos);
    }

    public static boolean saveEntity(Entity entity, CompoundTag tag) {
        // Uses the entity's own level registries for the output.
        TagValueOutput output = output(entity.level().registryAccess());
        // When the entity declines to save, the caller's tag is left untouched.
        if (!entity.save(output)) return false;
        // Merges into the caller's tag, so keys already there survive unless the saved data
        // overwrites them.
        tag.merge(output.buildResult());
        return true;
    }

    public static Optional<Entity> loadEntity(CompoundTag tag, Level level) {
        // Creates the entity with the LOAD spawn reason. The result is empty when no entity can be
        // created from the tag.
        return EntityType.create(input(tag, level.registryAccess()), level,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, false));
    }

    /** Unemployed villagers and nitwits count as jobless. */
    public static boolean isJobless(Villager villager) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        return profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT);
    }

    public static Identifier professionId(Villager villager) {
        // Prefers the holder's registry key. A holder without a key falls back to looking up the
        // profession value in the built-in registry.
        return villager.getVillagerData().profession().unwrapKey().map(VersionCompat::id)
                .orElseGet(() -> BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().profession().value()));
    }

    private static RegistryOps<Tag> ops(HolderLookup.@Nullable Provider registries) {
        // Without registries, registry-dependent data may fail to encode or decode; saveStack and
        // parseStack log such failures.
        return RegistryOps.create(NbtOps.INSTANCE, registries != null ? registries : RegistryAccess.EMPTY);
    }

    public static ValueInput input(CompoundTag tag, HolderLookup.@Nullable Provider registries) {
        // Problems found while reading are discarded rather than reported.
        return TagValueInput.create(ProblemReporter.DISCARDING, registries != null ? registries : RegistryAccess.EMPTY, tag);
    }

    public static TagValueOutput output(HolderLookup.@Nullable Provider registries) {
        // With registries, the output can encode registry-dependent values; without them, it is
        // created with no context.
        return registries != null
                ? TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries)
                : TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
    }

    private VersionCompat() {}
}
