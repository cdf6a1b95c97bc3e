/*
 * Runs the server side of trading machine configuration sessions. openScreen and openRemoteScreen
 * check block access, then openSession stores a single Session per player UUID in the shared
 * SESSIONS map, keyed to a fresh random token, and sends the state snapshots. handleUpdate and
 * handleOfferUpdate run their gates in a fixed order. They require a matching, unexpired session,
 * drop packets that arrive too fast, and re-resolve and re-authorize the machine. They then
 * refresh the session, apply the action and reply with new snapshots. A session is removed on
 * logout, on a failed check, or when the machine can no longer be reached.
 */
package net.ixlatia.metrading.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixlatia.metrading.core.ArrayLinkBlockEntity;
import net.ixlatia.metrading.core.TradingArrayBlockEntity;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Validates configuration sessions and every mutation that originates from a client payload. */
public final class TradingNetwork {
    public static final String PROTOCOL_VERSION = "5";
    /**
     * At the standard 20 ticks per second this is 60 seconds, and each accepted update pushes
     * expiry to now plus this value, so a session lapses only after this many ticks without an
     * accepted update.
     */
    private static final long SESSION_TTL_TICKS = 1_200L;
    /**
     * An update is dropped if it arrives fewer than this many ticks after the last accepted one:
     * with the last accepted at tick 100, a packet at tick 101 gives 1 < 2 and is dropped, while
     * one at tick 102 is handled.
     */
    private static final long MIN_PACKET_INTERVAL_TICKS = 2L;
    /**
     * Holds one entry per player, so opening a new screen replaces the previous session and makes
     * its token invalid.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private TradingNetwork() {}

    /**
     * Returns false if the access checks fail or the block at pos is not a trading machine; on
     * success the session is direct, with remote false.
     */
    public static boolean openScreen(ServerPlayer player, BlockPos pos, Direction face) {
        TradingMachineBlockEntity machine = authorizedMachine(player, pos, face);
        if (machine == null) return false;
        return openSession(player, machine, pos, face, false, "Configuration opened");
    }

    /**
     * Access is checked at the link's own position rather than the target's, and that link
     * position becomes the session position, so later updates are re-validated through the link.
     */
    public static boolean openRemoteScreen(
        ServerPlayer player, ArrayLinkBlockEntity link, Direction face) {
        BlockPos accessPos = link.getBlockPos();
        if (!authorizedAccess(player, accessPos, face) || !link.mayUse(player)) {
            return false;
        }
        TradingArrayBlockEntity target = link.resolveTarget();
        if (target == null) return false;
        return openSession(
            player, target, accessPos, face, true, "Remote configuration opened");
    }

    private static boolean openSession(
        ServerPlayer player,
        TradingMachineBlockEntity machine,
        BlockPos accessPos,
        Direction face,
        boolean remote,
        String message) {
        // The random token ties later payloads to this particular opening; a screen still holding
        // an older token fails validSession.
        UUID token = UUID.randomUUID();
        long now = player.level().getGameTime();
        // lastPacketTick starts at Long.MIN_VALUE, which the throttle treats as "no update yet" so
        // the first packet is never dropped; the position is stored as an immutable copy so the
        // stored key cannot change later.
        Session session = new Session(
            token,
            machine.configurationId(),
            accessPos.immutable(),
            player.level().dimension(),
            face,
            remote,
            now + SESSION_TTL_TICKS,
            Long.MIN_VALUE);
        SESSIONS.put(player.getUUID(), session);
        sendSnapshots(player, machine, token, accessPos, message);
        return true;
    }

    public static void onPlayerLogout(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    static void handleUpdate(ConfigUpdatePayload payload, ServerPlayer player) {
        long now = player.level().getGameTime();
        Session session = SESSIONS.get(player.getUUID());
        // Any failed check, including a token mismatch, removes the player's current session. The
        // denial is sent only when token and position match, which leaves expiry or a dimension
        // change as the cause.
        if (!validSession(player, payload, session, now)) {
            if (session != null
                    && session.token().equals(payload.sessionToken())
                    && session.pos().equals(payload.pos())) {
                // Only report expiry for the session this player actually holds.
                Platform.get().sendToPlayer(player, ConfigStatePayload.denied(
                    payload.sessionToken(), payload.pos(), "Configuration session expired"));
            }
            SESSIONS.remove(player.getUUID());
            return;
        }
        // A throttled packet gets no reply and leaves the session untouched, so it does not extend
        // the expiry either.
        if (session.lastPacketTick() != Long.MIN_VALUE
                && now - session.lastPacketTick() < MIN_PACKET_INTERVAL_TICKS) {
            return;
        }
        TradingMachineBlockEntity machine = sessionMachine(player, session);
        // sessionMachine re-runs the access checks on every packet, and the configurationId
        // comparison catches a different machine now standing at the same position.
        if (machine == null || !session.machineId().equals(machine.configurationId())) {
            SESSIONS.remove(player.getUUID());
            Platform.get().sendToPlayer(player, ConfigStatePayload.denied(
                session.token(), session.pos(), "Machine is unavailable or out of reach"));
            return;
        }
        // Records are immutable, so a new Session replaces the old one, for example accepted at
        // tick 5000 it expires at 6200. This happens before the action is applied, so rejected
        // actions also count toward the throttle.
        SESSIONS.put(player.getUUID(), new Session(
            session.token(), session.machineId(), session.pos(), session.dimension(),
            session.face(), session.remote(), now + SESSION_TTL_TICKS, now));
        ConfigAction action = payload.action();
        String message;
        // An unknown action still gets a snapshot reply, so the client's view is resynchronised.
        if (action == null) {
            message = "Rejected unknown configuration action";
        } else if (action == ConfigAction.REFRESH) {
            message = "State refreshed";
        } else if (action == ConfigAction.REMOVE_VILLAGER) {
            // Removal goes through its own helper because it moves an item into the player's
            // inventory instead of changing machine settings.
            message = removeVillagerToInventory(machine, payload.slot(), player);
        } else {
            // applyConfiguration decides whether the slot and value are acceptable; its boolean
            // result only selects the status message.
            boolean applied = machine.applyConfiguration(action, payload.slot(), payload.value());
            message = applied ? "Configuration saved" : "Rejected invalid or unavailable setting";
        }
        // The session's token and position equal the payload's here, because validSession has just
        // compared them.
        sendSnapshots(player, machine, session.token(), session.pos(), message);
    }

    /**
     * Applies the same gates in the same order as handleUpdate, but every action is passed to
     * applyOfferConfiguration together with the offer index.
     */
    static void handleOfferUpdate(OfferConfigUpdatePayload payload, ServerPlayer player) {
        long now = player.level().getGameTime();
        Session session = SESSIONS.get(player.getUUID());
        if (!validOfferSession(player, payload, session, now)) {
            if (session != null && session.token().equals(payload.sessionToken())
                && session.pos().equals(payload.pos())) {
                Platform.get().sendToPlayer(player, ConfigStatePayload.denied(
                    payload.sessionToken(), payload.pos(), "Configuration session expired"));
            }
            SESSIONS.remove(player.getUUID());
            return;
        }
        if (session.lastPacketTick() != Long.MIN_VALUE
            && now - session.lastPacketTick() < MIN_PACKET_INTERVAL_TICKS) {
            return;
        }
        TradingMachineBlockEntity machine = sessionMachine(player, session);
        if (machine == null || !session.machineId().equals(machine.configurationId())) {
            SESSIONS.remove(player.getUUID());
            Platform.get().sendToPlayer(player, ConfigStatePayload.denied(
                session.token(), session.pos(), "Machine is unavailable or out of reach"));
            return;
        }
        SESSIONS.put(player.getUUID(), new Session(
            session.token(), session.machineId(), session.pos(), session.dimension(),
            session.face(), session.remote(), now + SESSION_TTL_TICKS, now));
        OfferConfigAction action = payload.action();
        boolean applied = machine.applyOfferConfiguration(
            action, payload.slot(), payload.offer(), payload.value());
        sendSnapshots(player, machine, session.token(), session.pos(),
            applied ? "Offer configuration saved" : "Rejected invalid or unavailable offer setting");
    }

    /**
     * Expiry is inclusive: a session expiring at tick 6200 accepts a packet at 6200 and rejects
     * one at 6201.
     */
    private static boolean validSession(
        ServerPlayer player,
        ConfigUpdatePayload payload,
        Session session,
        long now) {
        return session != null
            && session.token().equals(payload.sessionToken())
            && session.pos().equals(payload.pos())
            && session.dimension().equals(player.level().dimension())
            && now <= session.expiresAt();
    }

    /**
     * Same five conditions as validSession, repeated because the offer payload is a different
     * type.
     */
    private static boolean validOfferSession(
        ServerPlayer player, OfferConfigUpdatePayload payload, Session session, long now) {
        return session != null
            && session.token().equals(payload.sessionToken())
            && session.pos().equals(payload.pos())
            && session.dimension().equals(player.level().dimension())
            && now <= session.expiresAt();
    }

    /** Server owns access checks; payload coordinates never grant block access. */
    private static TradingMachineBlockEntity authorizedMachine(
        ServerPlayer player, BlockPos pos, Direction face) {
        // All access decisions use the server's own view of the player and world; the position is
        // only a key to look up.
        if (!authorizedAccess(player, pos, face)) {
            return null;
        }
        // Any other block entity, or none, yields null, which callers treat as unavailable.
        return player.level().getBlockEntity(pos) instanceof TradingMachineBlockEntity machine
            ? machine
            : null;
    }

    /** Shared access checks for direct and ME-link entry points. */
    private static boolean authorizedAccess(ServerPlayer player, BlockPos pos, Direction face) {
        // The checks short-circuit left to right, so a position in an unloaded chunk is rejected
        // before distance or permission checks run.
        Level level = player.level();
        // The limit is a squared distance: within 8 blocks of the block centre.
        return level.hasChunkAt(pos)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= ConfigValidation.MAX_INTERACTION_DISTANCE_SQUARED
            && VersionCompat.canInteractWithBlock(player, pos)
            && VersionCompat.mayInteract(player, level, pos)
            && player.mayUseItemAt(pos, face, ItemStack.EMPTY);
    }

    /**
     * Direct sessions simply repeat the entry check. Remote sessions re-check the link at the
     * stored position, its permission and its current target.
     */
    private static TradingMachineBlockEntity sessionMachine(ServerPlayer player, Session session) {
        if (!session.remote()) {
            return authorizedMachine(player, session.pos(), session.face());
        }
        if (!authorizedAccess(player, session.pos(), session.face())) {
            return null;
        }
        if (!(player.level().getBlockEntity(session.pos()) instanceof ArrayLinkBlockEntity link)
            || !link.mayUse(player)) {
            return null;
        }
        TradingArrayBlockEntity target = link.resolveTarget();
        // pointsTo confirms the link still targets the machine with the session's id at the
        // resolved position, so a relinked or replaced target is refused.
        return target != null && link.pointsTo(session.machineId(), target.getBlockPos())
            ? target : null;
    }

    private static String removeVillagerToInventory(
        TradingMachineBlockEntity machine, int slot, ServerPlayer player) {
        if (!(machine instanceof TradingArrayBlockEntity array)
            || !ConfigValidation.validSlot(true, slot, TradingArrayBlockEntity.SLOT_COUNT)) {
            return "Villager removal is only available for a valid Trading Array slot";
        }
        // Checking for room before extraction keeps the villager in the array when the inventory
        // is full; getFreeSlot returns -1 in that case.
        if (player.getInventory().getFreeSlot() < 0) {
            return "Removal refused: make room for a Villager Carrier in your inventory";
        }
        ItemStack carrier = array.extractVillagerCarrier(slot);
        // An empty stack means the array refused the extraction, and nothing has been removed.
        if (carrier.isEmpty()) {
            return "Removal refused: slot is empty, unsafe, or has pending output";
        }
        if (player.getInventory().add(carrier)) {
            return "Villager moved to your inventory";
        }
        // The inventory filled up after the free-slot check; drop the carrier rather than lose it.
        VersionCompat.drop(player, carrier);
        return "Inventory changed during removal; Villager Carrier dropped at your feet";
    }

    /**
     * Sends two payloads in order: the general state carrying the message, then the offer state,
     * both under the same token and access position.
     */
    private static void sendSnapshots(ServerPlayer player, TradingMachineBlockEntity machine,
            UUID token, BlockPos accessPos, String message) {
        Platform.get().sendToPlayer(player, machine.configurationState(token, accessPos, message));
        Platform.get().sendToPlayer(player, machine.offerConfigurationState(token, accessPos));
    }

    /**
     * pos is the access position, which is the link's position for remote sessions, while
     * machineId is the target machine's configuration id.
     */
    private record Session(UUID token, UUID machineId, BlockPos pos,
            ResourceKey<Level> dimension, Direction face, boolean remote,
            long expiresAt, long lastPacketTick) {}
}
