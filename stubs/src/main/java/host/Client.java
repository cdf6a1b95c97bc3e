// Host's part, standing in for the game's connections and client window: the in-process client.
package host;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

/** Played by the latest player to join. A payload goes through its codec at once; one to another player is dropped then. */
public final class Client {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> PAYLOADS = new HashMap<>();
    private static ServerPlayer player;

    private Client() {
    }

    static void register(RegisterPayloadHandlersEvent event) {
        event.getRegistrars().forEach(registrar -> registrar.registrations().forEach(r -> PAYLOADS.put(r.type(), r)));
    }

    /** The player this client plays; null once that player left. */
    public static ServerPlayer player() {
        return player;
    }

    static void connect(ServerPlayer joined) {
        player = joined;
    }

    static void disconnect(ServerPlayer left) {
        if (player == left) {
            player = null;
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    public static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        deliver(payload, false, target == player ? target : null);
    }

    public static void toServer(CustomPacketPayload payload) {
        if (player == null) throw new IllegalStateException("The client is not connected");
        deliver(payload, true, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, ServerPlayer to) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "-bound payload " + payload.type().id());
        }
        ByteBuf bytes = Unpooled.buffer();
        registration.codec().encode(new FriendlyByteBuf(bytes), payload);
        T received = registration.codec().decode(new FriendlyByteBuf(bytes));
        if (bytes.isReadable()) throw new IllegalStateException("Bytes left unread of " + payload.type().id());
        if (to != null) {
            registration.handler().handle(received, new IPayloadContext() {
                @Override
                public Player player() {
                    return to;
                }

                @Override
                public void disconnect(Component reason) {
                    // This throws, whereas NeoForge's payload context would close the connection
                    // with this reason.
                    throw new IllegalStateException("Disconnected: " + reason.getString());
                }
            });
        }
    }

    /** Draws the open screen over a plain backdrop, pointer outside, into a PNG at twice its size. */
    public static void drawScreen(Path png) throws IOException {
        Screen screen = Minecraft.getInstance().gui.screen();
        int width = screen.width;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, screen.height);
        graphics.fill(0, 0, width, screen.height, 0xFF3A6B35);
        screen.extractRenderState(graphics, -1, -1, 0f);
        BufferedImage image = new BufferedImage(width * 2, screen.height * 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * screen.height * 4; i++) {
            image.setRGB(i % (width * 2), i / (width * 2), graphics.pixels()[i / (width * 4) * width + i % (width * 2) / 2]);
        }
        ImageIO.write(image, "png", png.toFile());
    }
}
