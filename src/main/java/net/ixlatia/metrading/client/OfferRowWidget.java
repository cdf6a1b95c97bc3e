/*
 * Draws one trade offer as a clickable row of fixed height: cost item icons, an arrow and the
 * result icon on the left, then two clipped text lines with the trade and its stock status.
 * Colours come from the offer's stock, the selected flag given at construction and the hover or
 * focus state. Pressing the row only runs the supplied callback. Because the selected flag is
 * final, showing a new selection means building a new row.
 */
package net.ixlatia.metrading.client;

import net.ixlatia.metrading.network.ConfigStatePayload;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class OfferRowWidget extends AbstractButton {
    /**
     * ARGB colours; the 0xE0 alpha on the backgrounds leaves the row slightly translucent, while
     * borders and text are opaque.
     */
    private static final int NORMAL = 0xE0212932;
    private static final int HOVERED = 0xE02D3C49;
    private static final int SELECTED = 0xE0244652;
    private static final int OUT_OF_STOCK = 0xE044292E;
    private static final int BORDER = 0xFF56697A;
    private static final int SELECTED_BORDER = 0xFF68D391;
    private static final int BAD = 0xFFFF7B72;
    private static final int TEXT = 0xFFE6EDF3;
    private static final int MUTED = 0xFFA9B6C2;

    private final Font font;
    private final ConfigStatePayload.OfferState offer;
    private final Component configurationSummary;
    private final boolean selected;
    private final Runnable onPress;

    OfferRowWidget(int x, int y, int width, ConfigStatePayload.OfferState offer, Component configurationSummary,
                   boolean selected, Component narration, Font font, Runnable onPress) {
        // Rows are 36 pixels tall, which fits 16-pixel icons at offset 10 and the two text lines
        // at offsets 5 and 20.
        super(x, y, width, 36, narration);
        this.offer = offer;
        this.configurationSummary = configurationSummary;
        this.selected = selected;
        this.font = font;
        this.onPress = onPress;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(graphics));
    }

    private void draw(Gfx g) {
        // Out of stock wins over selected, and selected wins over hover, so a selected but
        // sold-out row keeps the out-of-stock background while its border still shows the
        // selection.
        int background = offer.outOfStock()
                ? OUT_OF_STOCK
                : selected ? SELECTED : isHoveredOrFocused() ? HOVERED : NORMAL;
        int border = selected ? SELECTED_BORDER : isHoveredOrFocused() ? 0xFF8BA6BC : BORDER;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
        g.outline(getX(), getY(), getWidth(), getHeight(), border);
        if (selected) {
            // A solid 3-pixel stripe on the left edge marks the selected row in addition to the
            // border colour.
            g.fill(getX(), getY(), getX() + 3, getY() + getHeight(), SELECTED_BORDER);
        }

        renderDisplayItem(g, offer.costAItem(), getX() + 7, getY() + 10);
        // An empty item id means the offer has no second cost, so the plus sign and its icon are
        // skipped, while the arrow stays at its fixed spot.
        if (!offer.costBItem().itemId().isEmpty()) {
            g.text("+", getX() + 27, getY() + 14, MUTED, false);
            renderDisplayItem(g, offer.costBItem(), getX() + 36, getY() + 10);
        }
        g.text("→", getX() + 57, getY() + 14, MUTED, false);
        renderDisplayItem(g, offer.resultItem(), getX() + 70, getY() + 10);

        int textX = getX() + 92;
        // Text starts 92 pixels in and keeps 6 pixels clear on the right; the floor of 20 stops a
        // narrow row from getting a zero or negative width, e.g. a 110-wide row gets max(20, 12) =
        // 20.
        int maxTextWidth = Math.max(20, getWidth() - 98);
        Component trade = Component.translatable("screen.metrading.offer.trade",
                offer.costA(),
                offer.costB().isEmpty() ? "" : " + " + offer.costB(),
                offer.result());
        g.text(clipped(trade.getString(), maxTextWidth), textX, getY() + 5, TEXT, false);

        Component state = Component.translatable(
                offer.outOfStock() ? "screen.metrading.offer.status.out_of_stock" :
                        "screen.metrading.offer.status.available", offer.uses(), offer.maxUses(), configurationSummary);
        g.text(clipped(state.getString(), maxTextWidth), textX, getY() + 20, offer.outOfStock() ? BAD : MUTED, false);
    }

    /**
     * Draws nothing when the item cannot be resolved, which leaves that icon slot blank.
     */
    private static void renderDisplayItem(Gfx g, ConfigStatePayload.ItemDisplay display, int x, int y) {
        ItemStack stack = stack(display);
        if (stack.isEmpty()) {
            return;
        }
        g.item(stack, x, y);
    }

    /**
     * Resolves an item id string to a stack of one item; an empty id, an id that does not parse or
     * an id missing from the item registry each give the empty stack instead of an error.
     */
    private static ItemStack stack(ConfigStatePayload.ItemDisplay display) {
        if (display.itemId().isEmpty()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(display.itemId());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    // Shortens the text until it fits, marking the cut with an ellipsis.
    private String clipped(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "…";
        int end = value.length();
        // Drops one character at a time from the end and measures with the ellipsis attached, so
        // the whole result fits; if no prefix fits, the result is the ellipsis alone.
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        // Narration reads the component passed to the constructor, not the text drawn on the row.
        defaultButtonNarrationText(output);
    }
}
