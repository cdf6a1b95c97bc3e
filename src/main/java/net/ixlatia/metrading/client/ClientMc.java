/*
 * Thin static wrappers that read and replace the screen currently shown by the Minecraft client's
 * GUI, going through the client instance on each call.
 */
package net.ixlatia.metrading.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

final class ClientMc {
    @Nullable
    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    static void setScreen(@Nullable Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    private ClientMc() {
    }
}
