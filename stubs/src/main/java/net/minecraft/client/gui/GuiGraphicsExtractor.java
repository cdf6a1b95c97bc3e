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
    // Loaded textures by id; a missing texture is remembered as null so it is looked up once.
    private static final Map<Identifier, BufferedImage> TEXTURES = new HashMap<>();

    private final int width;
    private final int height;
    private final int[] pixels;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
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
            for (int x = left; x < right; x++) {
                blend(x, y, color);
            }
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
        if (stack.isEmpty()) {
            return;
        }
        int rgb = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().hashCode() & 0xFFFFFF;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
    }

    /**
     * Draws the region (u, v, width, height) of a textureWidth by textureHeight texture found at
     * assets/namespace/path on the class path. A missing texture draws nothing.
     */
    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        if (!TEXTURES.containsKey(texture)) {
            TEXTURES.put(texture, load(texture));
        }
        BufferedImage image = TEXTURES.get(texture);
        if (image == null) {
            return;
        }
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                // The texture is scaled from its declared size to the image's real size.
                int sx = (int) ((u + dx) * image.getWidth() / textureWidth);
                int sy = (int) ((v + dy) * image.getHeight() / textureHeight);
                if (sx >= 0 && sy >= 0 && sx < image.getWidth() && sy < image.getHeight()
                        && x + dx >= 0 && y + dy >= 0 && x + dx < this.width && y + dy < this.height) {
                    blend(x + dx, y + dy, image.getRGB(sx, sy));
                }
            }
        }
    }

    private void glyphs(String text, int x, int y, int color) {
        int cx = x;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            if (!Character.isWhitespace(text.codePointAt(i))) {
                fill(cx, y, cx + Font.GLYPH_WIDTH - 1, y + 7, color);
            }
            cx += Font.GLYPH_WIDTH;
        }
    }

    private void blend(int x, int y, int color) {
        int alpha = color >>> 24;
        int index = y * width + x;
        if (alpha == 0xFF) {
            pixels[index] = color;
            return;
        }
        int below = pixels[index];
        int belowAlpha = below >>> 24;
        int outAlpha = alpha + belowAlpha * (255 - alpha) / 255;
        if (outAlpha == 0) {
            return;
        }
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int top = (color >> shift) & 0xFF;
            int bottom = (below >> shift) & 0xFF;
            int channel = (top * alpha + bottom * belowAlpha * (255 - alpha) / 255) / outAlpha;
            rgb |= Math.min(255, channel) << shift;
        }
        pixels[index] = (outAlpha << 24) | rgb;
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
