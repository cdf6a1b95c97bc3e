// Stand-in for Minecraft's client singleton: holds the font and the displayed screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    // Scaled GUI size handed to each screen on init; the host may change it before opening one.
    public int guiWidth = 640;
    public int guiHeight = 360;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The in-game overlay that owns the displayed screen. */
    public final class Gui {
        @Nullable
        private Screen screen;

        @Nullable
        public Screen screen() {
            return screen;
        }

        public void setScreen(@Nullable Screen screen) {
            this.screen = screen;
            if (screen != null) {
                screen.init(Minecraft.this, guiWidth, guiHeight);
            }
        }
    }
}
