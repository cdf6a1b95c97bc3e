// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event that registers chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        controller.markRegistered();
        controllers.add(controller);
    }

    public List<TicketController> getControllers() {
        return controllers;
    }
}
