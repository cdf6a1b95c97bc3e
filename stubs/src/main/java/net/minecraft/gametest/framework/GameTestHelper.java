// Stand-in for Minecraft's GameTestHelper: a test's view of the level around its origin, and its result.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The host calls start(body), then tick() after every server tick until isDone(). */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private int ticks;
    private boolean done;
    private boolean passed;
    private @Nullable String error;
    private @Nullable String lastPendingFailure;

    /**
     * Unlike the game, whose helper is built from a GameTestInfo that owns the level, position,
     * tick count, time limit and result, this stub takes those values directly and runs the tick
     * loop and keeps the result itself.
     */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public void setBlock(BlockPos relative, Block block) {
        level.setBlock(absolutePos(relative), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    public <T extends BlockEntity> T getBlockEntity(BlockPos relative, Class<T> type) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos(relative));
        if (!type.isInstance(blockEntity)) throw new GameTestAssertException("No " + type.getSimpleName() + " at " + relative);
        return type.cast(blockEntity);
    }

    /** A player standing at the test's origin, not added to the level. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(level, UUID.randomUUID(), "test-mock-player");
        player.setGameMode(gameType);
        player.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        return player;
    }

    /** A main-hand right click on the block's north face. */
    public void useBlock(BlockPos relative, Player player) {
        BlockPos pos = absolutePos(relative);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, true));
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() {
        finish(true, null);
    }

    /** Succeeds on the first tick the condition runs without a failed check. */
    public void succeedWhen(Runnable condition) {
        successConditions.add(condition);
    }

    public void onEachTick(Runnable action) {
        eachTick.add(action);
    }

    /** Runs the test body; a thrown exception fails the test. */
    public void start(Consumer<GameTestHelper> body) {
        try {
            body.accept(this);
        } catch (RuntimeException | Error e) {
            finish(false, describe(e));
        }
    }

    /** One tick of the test, after the level ticked: each-tick actions, success checks, time limit. */
    public void tick() {
        if (done) return;
        ticks++;
        try {
            for (Runnable action : List.copyOf(eachTick)) action.run();
        } catch (RuntimeException | Error e) {
            finish(false, describe(e));
            return;
        }
        if (!successConditions.isEmpty()) {
            try {
                for (Runnable condition : List.copyOf(successConditions)) condition.run();
                finish(true, null);
                return;
            } catch (GameTestAssertException e) {
                lastPendingFailure = e.getMessage();
            } catch (RuntimeException | Error e) {
                finish(false, describe(e));
                return;
            }
        }
        if (ticks >= timeoutTicks) {
            finish(false, "Timed out after " + timeoutTicks + " ticks"
                    + (lastPendingFailure != null ? ": " + lastPendingFailure : ""));
        }
    }

    private void finish(boolean success, @Nullable String message) {
        if (done) return;
        done = true;
        passed = success;
        error = message;
    }

    private static String describe(Throwable e) {
        return e instanceof GameTestAssertException ? e.getMessage() : e.toString();
    }

    public boolean isDone() {
        return done;
    }

    public boolean passed() {
        return passed;
    }

    public @Nullable String error() {
        return error;
    }

    public int ticks() {
        return ticks;
    }
}
