package net.ixlatia.metrading.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps the version-specific drawing calls of the screen and its widgets in one place. Text is
 * drawn with the client's font.
 */
final class Gfx {
    /** Machine icons are 16 by 16 pixels, the size of an item icon. */
    private static final int ICON_SIZE = 16;

    private final GuiGraphicsExtractor graphics;

    Gfx(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    /** A one-pixel border inside the given box. */
    void outline(int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    void text(String text, int x, int y, int color, boolean shadow) {
        graphics.text(font(), text, x, y, color, shadow);
    }

    void text(Component text, int x, int y, int color, boolean shadow) {
        graphics.text(font(), text, x, y, color, shadow);
    }

    void centeredText(Component text, int centerX, int y, int color) {
        graphics.text(font(), text, centerX - font().width(text) / 2, y, color, true);
    }

    void item(ItemStack stack, int x, int y) {
        graphics.item(stack, x, y);
    }

    void icon(Identifier texture, int x, int y) {
        graphics.blit(texture, x, y, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }
}
