/*
 * NeoForge entry point that wires the mod into the mod event bus and the game event bus. The
 * constructor installs the platform, then adds listeners for registries, block capabilities, chunk
 * ticket controllers, network payloads, config loading and, when game tests are enabled, test
 * instances. On the game bus it registers commands and tells the trading network when a server
 * player logs out. Test function bodies and test instances are registered in separate events, and
 * each call to GameTests.all builds a new list. They still link up because the names are derived
 * the same way each time and are sorted by method name within each class.
 */
package net.ixlatia.metrading.neoforge;

import appeng.api.AECapabilities;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.client.ClientPayloadHandler;
import net.ixlatia.metrading.command.TradingCommands;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.RegistryEntry;
import net.ixlatia.metrading.core.TradePatternDetails;
import net.ixlatia.metrading.gametest.GameTests;
import net.ixlatia.metrading.network.PayloadId;
import net.ixlatia.metrading.network.Payloads;
import net.ixlatia.metrading.network.TradingNetwork;
import net.ixlatia.metrading.network.TradingPayload;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("metrading")
public final class METradingNeoForge {
    public METradingNeoForge(IEventBus modBus, ModContainer container) {
        Platform.install(new NeoPlatform());
        TradePatternDetails.registerLegacyDecoder();
        modBus.addListener(METradingNeoForge::register);
        modBus.addListener(METradingNeoForge::registerCapabilities);
        modBus.addListener((RegisterTicketControllersEvent event) -> event.register(NeoPlatform.TICKETS));
        modBus.addListener(METradingNeoForge::registerPayloads);
        // Game tests are registered only when game tests are enabled.
        if (GameTestHooks.isGametestEnabled()) {
            // Without this guard the event listener would run in normal play and build test
            // instances for nothing.
            modBus.addListener(METradingNeoForge::registerGameTests);
        }

        container.registerConfig(ModConfig.Type.SYNCED, NeoConfig.SPEC);
        // Loading and reloading both go through reloadConfig, so settings are refreshed on first
        // load and on every later change.
        modBus.addListener((ModConfigEvent.Loading e) -> reloadConfig(e.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading e) -> reloadConfig(e.getConfig()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> TradingCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                TradingNetwork.onPlayerLogout(p);
            }
        });
    }

    private static void register(RegisterEvent event) {
        // Each registry's entries are added inside that registry's own RegisterEvent callback.
        for (ModContent.Entries<?> entries : ModContent.REGISTRIES) {
            registerEntries(event, entries);
        }
        event.register(NeoForgeRegistries.Keys.INGREDIENT_TYPES, METrading.id("empty_carrier"),
                () -> NeoEmptyCarrierIngredient.TYPE);
        // Registers the test function bodies in the TEST_FUNCTION registry.
        if (GameTestHooks.isGametestEnabled()) {
            // Each body is registered under METrading.id of the case name, the same id
            // registerGameTests uses as the TEST_FUNCTION key, which links an instance to its
            // function.
            event.register(Registries.TEST_FUNCTION, helper -> {
                for (GameTests.Case test : GameTests.all()) {
                    helper.register(METrading.id(test.name()), test.test());
                }
            });
        }
    }

    /**
     * Registers each case as a test instance with the default environment and the empty
     * structure.
     */
    private static void registerGameTests(RegisterGameTestsEvent event) {
        // Every test shares this one environment.
        var environment = event.registerEnvironment(METrading.id("default"));
        for (var test : GameTests.all()) {
            Identifier id = METrading.id(test.name());
            // The TestData uses the shared environment, the empty structure, the case's tick
            // timeout and 0 setup ticks, and marks the test as required.
            event.registerTest(id, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id),
                    new TestData(environment, METrading.id("empty"),
                            test.timeoutTicks(), 0, true)));
        }
    }

    /**
     * Generic so the registry and its entries share one type T, letting entry.create() be
     * registered without casts.
     */
    private static <T> void registerEntries(RegisterEvent event, ModContent.Entries<T> entries) {
        event.register(entries.registry(), registry -> {
            for (RegistryEntry<? extends T> entry : entries.entries()) {
                // create() is called here, so each object is built only when its registry is being
                // filled.
                registry.register(entry.id(), entry.create());
            }
        });
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The block entity serves as its own grid node host; the context argument is not used.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModContent.TRADING_BLOCK_ENTITY.get(), (be, context) -> be);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModContent.TRADING_ARRAY_BLOCK_ENTITY.get(), (be, context) -> be);
    }

    /** Registers the payloads under network protocol {@link TradingNetwork#PROTOCOL_VERSION}. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(TradingNetwork.PROTOCOL_VERSION);
        for (Payloads.ServerBound<?> bound : Payloads.SERVER_BOUND) {
            registerServerBound(registrar, bound);
        }
        for (PayloadId<?> id : Payloads.CLIENT_BOUND) {
            // Every client-bound payload is routed to ClientPayloadHandler.handle.
            registerClientBound(registrar, id);
        }
    }

    // Hands only payloads sent by a server player on to the handler.
    private static <T extends TradingPayload> void registerServerBound(
            PayloadRegistrar registrar, Payloads.ServerBound<T> bound) {
        registrar.playToServer(bound.id().type(), bound.id().codec(),
                (payload, context) -> {
                    // Payloads whose context has no ServerPlayer are dropped silently.
                    if (context.player() instanceof ServerPlayer player) {
                        bound.handler().accept(payload, player);
                    }
                });
    }

    private static <T extends TradingPayload> void registerClientBound(
            PayloadRegistrar registrar, PayloadId<T> id) {
        registrar.playToClient(id.type(), id.codec(),
                (payload, context) -> ClientPayloadHandler.handle(payload));
    }

    private static void reloadConfig(ModConfig config) {
        // Skips any config whose spec is not this mod's SPEC.
        if (config.getSpec() == NeoConfig.SPEC) {
            NeoConfig.load();
        }
    }
}
