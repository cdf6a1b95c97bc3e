/*
 * Routes trading payloads received on the client to the config screen. A config state either
 * refreshes an open screen that accepts it or, if valid, opens a new screen. An offer state only
 * updates an already open screen that accepts it and is otherwise dropped.
 */
package net.ixlatia.metrading.client;

import net.ixlatia.metrading.network.ConfigStatePayload;
import net.ixlatia.metrading.network.OfferConfigStatePayload;
import net.ixlatia.metrading.network.TradingPayload;

public final class ClientPayloadHandler {
    public static void handle(TradingPayload payload) {
        if (payload instanceof ConfigStatePayload state) {
            if (ClientMc.screen() instanceof TradingConfigScreen screen && screen.accepts(state)) {
                screen.applyState(state);
            } else if (state.valid()) {
                ClientMc.setScreen(new TradingConfigScreen(state));
            }
        } else if (payload instanceof OfferConfigStatePayload offers
                && ClientMc.screen() instanceof TradingConfigScreen screen
                && screen.accepts(offers)) {
            screen.applyOfferState(offers);
        }
    }

    private ClientPayloadHandler() {
    }
}
