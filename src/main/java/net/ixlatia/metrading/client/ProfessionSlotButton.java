/*
 * Draws a standard button sprite with overlays: a green outline and left stripe when selected, a
 * centred item icon, a red warning mark in the top-left when the unsafe flag is set, and an
 * ordinal label on a dark plate in the bottom-right corner. Every flag is fixed at construction,
 * and clicks go to the supplied press handler.
 */
package net.ixlatia.metrading.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class ProfessionSlotButton extends Button {
    private final Font font;
    private final ItemStack icon;
    private final String ordinal;
    private final boolean unsafe;
    private final boolean selected;

    ProfessionSlotButton(int x, int y, int width, int height, Component narration, Font font, ItemStack icon,
                         String ordinal, boolean unsafe, boolean selected, OnPress onPress) {
        super(x, y, width, height, narration, onPress, DEFAULT_NARRATION);
        this.font = font;
        this.icon = icon;
        this.ordinal = ordinal;
        this.unsafe = unsafe;
        this.selected = selected;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The default sprite is drawn first so that all the overlays land on top of it.
        extractDefaultSprite(graphics);
        draw(new Gfx(graphics));
    }

    private void draw(Gfx g) {
        if (selected) {
            g.outline(getX(), getY(), getWidth(), getHeight(), 0xFF68D391);
            g.fill(getX(), getY(), getX() + 2, getY() + getHeight(), 0xFF68D391);
        }
        if (!icon.isEmpty()) {
            // Centres a 16-pixel icon; e.g. a 20 by 20 button places it 2 pixels in from each
            // edge.
            int iconX = getX() + (getWidth() - 16) / 2;
            int iconY = getY() + (getHeight() - 16) / 2;
            g.item(icon, iconX, iconY);
        }
        if (unsafe) {
            g.text("!", getX() + 2, getY() + 2, 0xFFFF5555, true);
        }
        if (!ordinal.isEmpty()) {
            int textWidth = font.width(ordinal);
            // The plate spans the label width plus 3 pixels of padding and is 9 pixels tall, with
            // a 1-pixel margin at the bottom-right; an empty ordinal draws neither the plate nor
            // the text.
            g.fill(getX() + getWidth() - textWidth - 4, getY() + getHeight() - 10, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xCC111111);
            g.text(ordinal, getX() + getWidth() - textWidth - 2, getY() + getHeight() - 9, 0xFFFFFFFF, true);
        }
    }
}
