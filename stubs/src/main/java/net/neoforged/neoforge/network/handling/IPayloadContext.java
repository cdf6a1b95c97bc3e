// Stand-in for NeoForge's IPayloadContext: the connection side a received payload came through.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    void disconnect(Component reason);
}
