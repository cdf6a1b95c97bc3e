// Stand-in for NeoForge's RegisterPayloadHandlersEvent: mod-bus event handing out payload registrars.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final List<PayloadRegistrar> registrars = new ArrayList<>();

    /** One client and one server here, so their protocol versions always agree. */
    public PayloadRegistrar registrar(String version) {
        PayloadRegistrar registrar = new PayloadRegistrar();
        registrars.add(registrar);
        return registrar;
    }

    public List<PayloadRegistrar> getRegistrars() {
        return registrars;
    }
}
