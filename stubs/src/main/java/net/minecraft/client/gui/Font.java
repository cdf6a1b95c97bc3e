// Stand-in for Minecraft's Font: a fixed-width font measuring text.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Every glyph is 5 pixels wide followed by one pixel of spacing. */
    public static final int GLYPH_WIDTH = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
