// Host's part, standing in for NeoForge's loader and a dedicated server: boots mods and runs gametests.
package host;

import appeng.api.networking.GridHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Usage: {@code host.Launcher <@Mod class>... [--command <line>]...}; README.md tells what it does. */
public final class Launcher {
    /** Registries posted first and in this order; every other registry follows. */
    private static final List<ResourceKey<?>> REGISTRY_ORDER = List.of(Registries.BLOCK, Registries.ITEM,
            Registries.DATA_COMPONENT_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB,
            NeoForgeRegistries.Keys.INGREDIENT_TYPES, Registries.TEST_FUNCTION);
    /** Each gametest gets its own area, this far apart along x. */
    private static final int TEST_SPACING = 64;
    /** Keeps a gametest's area loaded while it runs, as the game's test framework does. */
    private static final TicketController TEST_AREAS = new TicketController(Identifier.fromNamespaceAndPath("host", "gametests"));

    private final List<ModContainer> mods = new ArrayList<>();
    private final RegisterTicketControllersEvent tickets = new RegisterTicketControllersEvent();
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    private MinecraftServer server;

    public static void main(String[] args) throws ReflectiveOperationException {
        List<String> classes = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--command") && i + 1 < args.length) commands.add(args[++i]);
            else classes.add(args[i]);
        }
        Launcher launcher = boot(StandInMods.ALL, classes);
        System.out.println("Started with mods " + launcher.mods.stream().map(ModContainer::getModId).toList());
        int failed = GameTestHooks.isGametestEnabled() ? launcher.runGameTests() : 0;
        commands.forEach(launcher::runCommand);
        if (GameTestHooks.isGametestEnabled()) System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs a line as the server console does, printing the feedback. */
    public int runCommand(String line) {
        return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    public static Launcher boot(Collection<String> standIns, List<String> modClasses) throws ReflectiveOperationException {
        Launcher launcher = new Launcher();
        for (String modId : standIns) StandInMods.load(modId, launcher.addMod(modId).getEventBus());
        for (String name : modClasses) {
            Class<?> type = Class.forName(name);
            ModContainer container = launcher.addMod(type.getAnnotation(Mod.class).value());
            type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
        }
        launcher.start();
        return launcher;
    }

    private ModContainer addMod(String modId) {
        ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
        ModList.get().add(container);
        mods.add(container);
        return container;
    }

    private void start() {
        registriesInOrder().forEach(registry -> postToMods(new RegisterEvent(registry)));
        postToMods(new RegisterCapabilitiesEvent());
        tickets.register(TEST_AREAS);
        postToMods(tickets);
        postToMods(payloads);
        Client.register(payloads);
        readConfigs(false);
        server = new MinecraftServer();
        server.overworld().setTicketControllers(tickets.getControllers());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    private static List<Registry<?>> registriesInOrder() {
        // NeoForge's own registries join the list of registries when their class loads.
        Objects.requireNonNull(NeoForgeRegistries.INGREDIENT_TYPES);
        List<Registry<?>> ordered = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        // A stable sort: the listed registries first, in their order, then the rest as registered.
        ordered.sort(Comparator.comparingInt(registry -> REGISTRY_ORDER.contains(registry.key())
                ? REGISTRY_ORDER.indexOf(registry.key()) : REGISTRY_ORDER.size()));
        return ordered;
    }

    private void postToMods(Event event) {
        mods.forEach(mod -> mod.getEventBus().post(event));
    }

    public MinecraftServer server() {
        return server;
    }

    /** Reads each config file that is new or edited: Loading at start, Reloading while running. */
    private void readConfigs(boolean running) {
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.read()) {
                    mod.getEventBus().post(running ? new ModConfigEvent.Reloading(config)
                            : new ModConfigEvent.Loading(config));
                }
            }
        }
    }

    /** One server tick: edited config files, AE2's first-tick work, then the level. */
    public void tick() {
        readConfigs(true);
        GridHelper.runFirstTicks();
        server.tickServer();
    }

    /** A player joins at the world's spawn, played by the in-process client. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), UUID.nameUUIDFromBytes(name.getBytes()), name);
        server.addPlayer(player);
        Client.connect(player);
        return player;
    }

    public void leave(ServerPlayer player) {
        server.removePlayer(player);
        Client.disconnect(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** Runs every registered gametest in its own area until it ends, printing each result; returns the failures. */
    public int runGameTests() {
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        postToMods(event);
        int failed = 0;
        int index = 0;
        for (Map.Entry<Identifier, FunctionGameTestInstance> test : event.getTests().entrySet()) {
            BlockPos origin = new BlockPos(TEST_SPACING * index++, 64, 0);
            GameTestHelper helper = new GameTestHelper(server.overworld(), origin, test.getValue().info().maxTicks());
            TEST_AREAS.forceChunk(server.overworld(), origin, origin.getX() >> 4, 0, true, true);
            // A test starts in a tick of a running server, never at game time zero.
            tick();
            test.getValue().run(helper);
            while (!helper.isDone()) {
                tick();
                helper.tick();
            }
            TEST_AREAS.forceChunk(server.overworld(), origin, origin.getX() >> 4, 0, false, true);
            if (helper.passed()) {
                System.out.println("PASS " + test.getKey() + " (" + helper.ticks() + " ticks)");
            } else {
                failed++;
                System.out.println("FAIL " + test.getKey() + ": " + helper.error());
            }
        }
        System.out.println(event.getTests().size() - failed + " passed, " + failed + " failed");
        return failed;
    }
}
