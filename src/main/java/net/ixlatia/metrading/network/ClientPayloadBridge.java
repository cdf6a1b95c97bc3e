/*
 * Hands client-bound configuration payloads to a handler class that is found by name at runtime,
 * but only when running on the client distribution. Both methods follow the same steps: check the
 * side, look up the static handler method by reflection, invoke it, and disconnect with a message
 * if the lookup or the call fails.
 */
package net.ixlatia.metrading.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.ixlatia.metrading.METrading;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server classes reference this bridge instead of client handlers. The handler class
 * is loaded only after FML has proven that the current side is physical client.
 */
final class ClientPayloadBridge {
    /**
     * The name is kept as a string so the handler class is never linked directly; it must match
     * the real class, or every payload ends in a disconnect.
     */
    private static final String HANDLER = "net.ixlatia.metrading.client.ClientPayloadHandler";

    static void handleState(ConfigStatePayload payload, IPayloadContext context) {
        // On a dedicated server the payload is dropped silently, with no error and no disconnect.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            Class<?> type = Class.forName(HANDLER);
            Method method = type.getMethod("handleState", ConfigStatePayload.class, IPayloadContext.class);
            // The null receiver means the handler method must be static.
            method.invoke(null, payload, context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            METrading.LOGGER.error("ME Trading client configuration handler is unavailable", exception);
            context.disconnect(Component.literal("ME Trading client configuration handler is unavailable"));
        } catch (InvocationTargetException exception) {
            METrading.LOGGER.error("ME Trading client configuration handler failed", exception.getCause());
            context.disconnect(Component.literal("ME Trading client configuration handler failed"));
        }
    }

    /**
     * Works the same way as handleState for per-offer payloads, with its own log and disconnect
     * messages.
     */
    static void handleOfferState(OfferConfigStatePayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            Class<?> type = Class.forName(HANDLER);
            Method method = type.getMethod("handleOfferState", OfferConfigStatePayload.class, IPayloadContext.class);
            method.invoke(null, payload, context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            METrading.LOGGER.error("ME Trading client offer configuration handler is unavailable", exception);
            context.disconnect(Component.literal("ME Trading client offer configuration handler is unavailable"));
        } catch (InvocationTargetException exception) {
            METrading.LOGGER.error("ME Trading client offer configuration handler failed", exception.getCause());
            context.disconnect(Component.literal("ME Trading client offer configuration handler failed"));
        }
    }

    private ClientPayloadBridge() {
    }
}
