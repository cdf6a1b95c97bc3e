// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Minecraft's EditBox first checks the text against its filter, moves the cursor to the
        // end and notifies its responder; this stub skips all three and only cuts the text to the
        // maximum length.
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Typed or pasted text goes to the end of the field, cut to the maximum length. */
    public void insertText(String text) {
        setValue(value + text);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), active ? 0xFFA0A0A0 : 0xFF707070);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF707070, false);
        } else {
            graphics.text(font, value, getX() + 4, textY, active ? 0xFFE0E0E0 : 0xFF707070, false);
        }
    }
}
