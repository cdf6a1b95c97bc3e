// Stand-in for Minecraft's Villager: profession, level, xp, age and trade offers, saved with the entity.
package net.minecraft.world.entity.npc.villager;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class Villager extends LivingEntity {
    private VillagerData villagerData = new VillagerData(profession(Optional.empty()), 1);
    private int xp;
    /** Negative while a baby, as in the game. */
    private int age;
    private MerchantOffers offers = new MerchantOffers();
    private @Nullable Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** An unknown or missing id reads as no profession. */
    private static Holder<VillagerProfession> profession(Optional<Identifier> id) {
        // Reading NONE first makes sure the professions are registered before the lookup.
        ResourceKey<VillagerProfession> none = VillagerProfession.NONE;
        return id.flatMap(BuiltInRegistries.VILLAGER_PROFESSION::get).orElseGet(() -> BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(none));
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    public int getVillagerXp() {
        return xp;
    }

    public void setVillagerXp(int xp) {
        this.xp = xp;
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    /** A player opening or closing this villager's trades. */
    public void setTradingPlayer(@Nullable Player player) {
        tradingPlayer = player;
    }

    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        this.age = baby ? -24000 : 0;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        ValueOutput data = output.child("VillagerData");
        // Every holder here is a registry's, so it has its key.
        data.putString("profession", villagerData.profession().unwrapKey().orElseThrow().identifier().toString());
        data.putInt("level", villagerData.level());
        output.putInt("Xp", xp);
        output.putInt("Age", age);
        if (!offers.isEmpty()) output.store("Offers", MerchantOffers.CODEC, offers);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        input.child("VillagerData").ifPresent(data -> villagerData = new VillagerData(
                profession(data.getString("profession").map(Identifier::tryParse)),
                data.getIntOr("level", 1)));
        xp = input.getIntOr("Xp", 0);
        age = input.getIntOr("Age", 0);
        offers = input.read("Offers", MerchantOffers.CODEC).orElseGet(MerchantOffers::new);
    }
}
