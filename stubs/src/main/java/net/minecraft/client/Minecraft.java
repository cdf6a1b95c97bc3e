// Stand-in for Minecraft's client singleton: holds the font and the displayed screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The in-game overlay that owns the displayed screen. */
    public final class Gui {
        private @Nullable Screen screen;

        public @Nullable Screen screen() {
            return screen;
        }

        /** Shows the screen at a scaled GUI size of 640 by 360. */
        public void setScreen(@Nullable Screen screen) {
            this.screen = screen;
            if (screen != null) screen.init(Minecraft.this, 640, 360);
        }
    }
}
