// Stand-in for Minecraft's AbstractButton: a widget that acts when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress(InputWithModifiers.NONE);
    }

    /** The plain button face: lighter when hovered, dark when inactive. */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        // Plain colour fills stand in for the button sprite textures Minecraft draws, and these
        // colours are this stub's own.
        int face = !active ? 0xFF2B2B2B : isHoveredOrFocused() ? 0xFF7A7A7A : 0xFF5A5A5A;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, face);
    }

    protected void extractDefaultLabel(GuiGraphicsExtractor graphics) {
        var font = Minecraft.getInstance().font;
        int textX = getX() + (getWidth() - font.width(getMessage())) / 2;
        int textY = getY() + (getHeight() - 8) / 2;
        graphics.text(font, getMessage(), textX, textY, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics);
    }
}
