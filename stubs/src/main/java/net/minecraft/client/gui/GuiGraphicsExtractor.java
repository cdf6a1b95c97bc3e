// Stand-in for Minecraft's GuiGraphicsExtractor: draws into an in-memory ARGB pixel buffer.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    // A missing texture is remembered as null.
    private static final Map<Identifier, BufferedImage> TEXTURES = new HashMap<>();

    // A 5 by 8 font: printable ASCII then the extras, 8 rows a glyph, each row a base-32 digit whose
    // bit 4 is the leftmost pixel; row 7 holds descenders.
    private static final String GLYPH_EXTRAS = "\u2192\u2026\u00b7";
    private static final String GLYPHS = "0000000044444040AA000000AAVAVAA04FKE5U40OP248J30CIK8LID044000000248884208422248004LEL400044V4400"
            + "00000448000V00000000004001248G00EHJLPHE04C4444E0EH1248V0V2421HE026AIV220VGU11HE068GUHHE0V1248880"
            + "EHHEHHE0EHHF12C00040040000400448248G842000V0V00084212480EH124040EH1DLLE0EHHVHHH0UHHUHHU0EHGGGHE0"
            + "SIHHHIS0VGGUGGV0VGGUGGG0EHGNHHF0HHHVHHH0E44444E072222IC0HIKOKIH0GGGGGGV0HRLLHHH0HHPLJHH0EHHHHHE0"
            + "UHHUGGG0EHHHLID0UHHUKIH0FGGE11U0V4444440HHHHHHE0HHHHHA40HHHLLLA0HHA4AHH0HHHA4440V1248GV0E88888E0"
            + "0G842100E22222E04AH000000000000V8400000000E1FHF0GGMPHHU000EGGHE011DJHHF000EHVGE0698S888000FHHF1E"
            + "GGMPHHH040C444E0206222ICGGIKOKI0C44444E000QLLHH000MPHHH000EHHHE000UHHUGG00FHHF1100MPGGG000FGE1U0"
            + "88S8896000HHHJD000HHHA4000HHLLA000HA4AH000HHHF1E00V248V0244844204444444084424480008L2000042V2400"
            + "000000L000040000";

    private final int width;
    private final int height;
    private final int[] pixels;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Row-major ARGB pixels, width * height long. */
    public int[] pixels() {
        return pixels;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = Math.max(0, Math.min(x1, x2));
        int right = Math.min(width, Math.max(x1, x2));
        int top = Math.max(0, Math.min(y1, y2));
        int bottom = Math.min(height, Math.max(y1, y2));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) blend(x, y, color);
        }
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            // The shadow is the colour at a quarter brightness, one pixel down and right.
            glyphs(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        }
        glyphs(text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Items are drawn as a 16 by 16 square whose colour comes from the item id. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int rgb = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().hashCode() & 0xFFFFFF;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
    }

    /**
     * Draws the region (u, v, width, height) of a textureWidth by textureHeight texture found at
     * assets/namespace/path on the class path. A missing texture draws nothing.
     */
    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        if (!TEXTURES.containsKey(texture)) TEXTURES.put(texture, load(texture));
        BufferedImage image = TEXTURES.get(texture);
        if (image == null) return;
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                // The texture is scaled from its declared size to the image's real size.
                int sx = (int) ((u + dx) * image.getWidth() / textureWidth);
                int sy = (int) ((v + dy) * image.getHeight() / textureHeight);
                if (sx >= 0 && sy >= 0 && sx < image.getWidth() && sy < image.getHeight()) {
                    fill(x + dx, y + dy, x + dx + 1, y + dy + 1, image.getRGB(sx, sy));
                }
            }
        }
    }

    private void glyphs(String text, int x, int y, int color) {
        int cx = x;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int c = text.codePointAt(i);
            int glyph = c >= 32 && c < 127 ? c - 32 : GLYPH_EXTRAS.indexOf(c) < 0 ? -1 : 95 + GLYPH_EXTRAS.indexOf(c);
            for (int row = 0; row < 8; row++) {
                // A character without a glyph is drawn as a box.
                int bits = glyph < 0 ? (row < 7 ? 31 : 0) : Character.digit(GLYPHS.charAt(glyph * 8 + row), 32);
                for (int col = 0; col < 5; col++) {
                    if ((bits & 16 >> col) != 0) fill(cx + col, y + row, cx + col + 1, y + row + 1, color);
                }
            }
            cx += Font.GLYPH_WIDTH;
        }
    }

    /** Blends over what is below, taken as opaque: the game's picture is behind every screen. */
    private void blend(int x, int y, int color) {
        int alpha = color >>> 24;
        int below = pixels[y * width + x];
        int rgb = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            rgb |= (((color >> shift) & 0xFF) * alpha + ((below >> shift) & 0xFF) * (255 - alpha)) / 255 << shift;
        }
        pixels[y * width + x] = rgb;
    }

    private static BufferedImage load(Identifier texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
