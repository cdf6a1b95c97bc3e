/*
 * Client screen that shows a trading machine's state as sent by the server, and lets the player
 * choose a slot and an offer, set that offer's automation mode, pattern flag and stock target, and
 * page through offers. Two payload types feed it: ConfigStatePayload carries the slots and offers,
 * and OfferConfigStatePayload carries per-offer settings. Each is stored only if its session token
 * and position match, and then the widgets are rebuilt. init lays widgets out top-down with a
 * running Y cursor and records label positions that drawPanel reads when painting. Setting
 * controls only send updates through send/sendOffer, while slot and page choices are local and
 * call rebuildWidgets.
 */
package net.ixlatia.metrading.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.network.ConfigAction;
import net.ixlatia.metrading.network.ConfigStatePayload;
import net.ixlatia.metrading.network.ConfigUpdatePayload;
import net.ixlatia.metrading.network.ConfigValidation;
import net.ixlatia.metrading.network.OfferConfigAction;
import net.ixlatia.metrading.network.OfferConfigStatePayload;
import net.ixlatia.metrading.network.OfferConfigUpdatePayload;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TradingConfigScreen extends Screen {
    private static final Identifier MACHINE_TEXTURE = METrading.id("textures/block/trade_interface_top.png");
    private static final int PANEL_COLOR = 0xED161B22;
    private static final int PANEL_BORDER = 0xFF5A7184;
    private static final int TEXT = 0xFFE6EDF3;
    private static final int MUTED = 0xFFA9B6C2;
    private static final int GOOD = 0xFF68D391;
    private static final int BAD = 0xFFFF7B72;

    /**
     * Last accepted machine state; only applyState replaces it, and its token and position decide
     * which later payloads are accepted.
     */
    private ConfigStatePayload state;
    /**
     * Per-offer settings; null until an offer payload arrives, and reset by applyState, so
     * summaries show the loading text until fresh settings come in.
     */
    private OfferConfigStatePayload offerState;
    /**
     * Holds a slot's index() value as reported by the payload, not its position in the slot list.
     */
    private int selectedSlot;
    /**
     * Zero-based page of the offer list, clamped whenever a layout or a new state is applied.
     */
    private int offerPage;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Number of 38-pixel offer rows that fit, between 0 and 4, computed in init and reused by
     * paging and drawing.
     */
    private int offerRows;
    /**
     * Y positions recorded during init so drawPanel can draw the labels beside the widgets.
     */
    private int selectedLabelY;
    private int offersLabelY;
    private int emptyStateY;
    /**
     * Recreated on every init; applyStock reads whichever instance is current.
     */
    private EditBox stockBox;

    public TradingConfigScreen(ConfigStatePayload initial) {
        super(Component.translatable("screen.metrading.configuration"));
        this.state = initial;
        // Starts on the first listed slot's index, or 0 when the machine reports no slots.
        this.selectedSlot = initial.slots().isEmpty() ? 0 : initial.slots().get(0).index();
    }

    public boolean accepts(ConfigStatePayload payload) {
        // A payload is taken only when both the session token and the block position match the
        // current state, so updates for another session or machine are ignored.
        return this.state.sessionToken().equals(payload.sessionToken()) && this.state.pos().equals(payload.pos());
    }

    public boolean accepts(OfferConfigStatePayload payload) {
        return this.state.sessionToken().equals(payload.sessionToken()) && this.state.pos().equals(payload.pos());
    }

    public void applyOfferState(OfferConfigStatePayload payload) {
        if (!accepts(payload)) {
            return;
        }
        this.offerState = payload;
        // When this screen is not shown, the payload is still stored and the next init uses it.
        if (ClientMc.screen() == this) {
            rebuildWidgets();
        }
    }

    public void applyState(ConfigStatePayload payload) {
        if (!accepts(payload)) {
            return;
        }
        this.state = payload;
        // Old per-offer settings are dropped because they may describe offers that the new state
        // no longer has.
        this.offerState = null;
        // Must run before rebuilding so the selected slot and page point at entries that exist in
        // the new state.
        clampSelection();
        if (ClientMc.screen() == this) {
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        // Panel is capped at 470 by 340 and otherwise leaves 8 and 6 pixel margins on each side of
        // the window.
        this.panelWidth = Math.min(470, this.width - 16);
        this.panelHeight = Math.min(340, this.height - 12);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        int left = this.panelX + 10;
        int right = this.panelX + this.panelWidth - 10;

        // Refresh and Done are each 50 pixels wide, with a 6-pixel gap between them at the panel's
        // top right.
        Button refresh = Button.builder(Component.translatable("screen.metrading.refresh"),
                        button -> send(ConfigAction.REFRESH, 0, 0L))
                .bounds(right - 106, this.panelY + 7, 50, 20)
                .build();
        refresh.active = state.valid();
        refresh.setTooltip(Tooltip.create(Component.translatable("screen.metrading.refresh.tooltip")));
        addRenderableWidget(refresh);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(right - 50, this.panelY + 7, 50, 20)
                .build());

        // Starts below the title row and the machine and network line drawn at panelY + 29.
        int cursorY = this.panelY + 40;
        if (state.array()) {
            cursorY = addArraySlotSelectors(left, cursorY);
        }

        ConfigStatePayload.SlotState slot = selectedSlotState();
        this.selectedLabelY = cursorY;
        cursorY += 15;
        boolean hasOffer = slot != null && slot.occupied() && selectedOffer() >= 0;
        boolean slotSafe = slot != null && !slot.unsafe();
        OfferConfigStatePayload.OfferState configuration = currentOfferConfiguration();
        // Mode, pattern and stock controls need both a selected offer and its settings from the
        // offer payload; until those arrive they stay disabled.
        boolean configurationReady = hasOffer && configuration != null;

        int innerWidth = right - left;
        // With a pattern button on a narrow panel, the stock field moves to a second row. For
        // example, innerWidth 400 gives modeWidth min(150, 276) = 150, while a non-pattern panel
        // with innerWidth 200 gives min(150, max(100, 58)) = 100.
        boolean compactControls = state.patternCapable() && innerWidth < 420;
        int modeWidth = compactControls
                ? Math.min(150, innerWidth - 124)
                : Math.min(150, Math.max(100, innerWidth - 142));
        List<AutomationMode> modes = Arrays.asList(AutomationMode.values());
        // Starts on the current mode and sends the chosen ordinal as SET_MODE for the selected
        // slot and offer.
        CycleButton<AutomationMode> modeButton = CycleButton.builder(
                        TradingConfigScreen::modeName, mode())
                .withValues(modes)
                .create(left, cursorY, modeWidth, 20, Component.translatable("screen.metrading.selected.mode"),
                        (cycle, value) -> sendOffer(OfferConfigAction.SET_MODE, selectedSlot, selectedOffer(),
                                value.ordinal()));
        modeButton.active = state.valid() && configurationReady && slotSafe;
        modeButton.setTooltip(Tooltip.create(Component.translatable("screen.metrading.mode.tooltip")));
        addRenderableWidget(modeButton);

        if (state.patternCapable()) {
            // Captured when the button is built; a press sends the opposite value (0 when on, 1
            // when off), and the label changes only after a rebuild from new state.
            boolean patterns = configurationReady && configuration.patternEnabled();
            Button patternButton = Button.builder(Component.translatable(patterns
                            ? "screen.metrading.patterns.on"
                            : "screen.metrading.patterns.off"),
                            button -> sendOffer(OfferConfigAction.SET_PATTERN, selectedSlot, selectedOffer(),
                                    patterns ? 0L : 1L))
                    .bounds(right - 118, cursorY, 118, 20)
                    .build();
            patternButton.active = state.valid() && configurationReady && slotSafe;
            patternButton.setTooltip(Tooltip.create(Component.translatable("screen.metrading.patterns.tooltip")));
            addRenderableWidget(patternButton);
        }

        // In compact layout the stock field sits 24 pixels lower at the left edge; otherwise it
        // follows the mode button on the same row.
        int stockY = compactControls ? cursorY + 24 : cursorY;
        int stockX = compactControls ? left : left + modeWidth + 6;
        stockBox = new EditBox(font, stockX, stockY, 82, 20, Component.translatable("screen.metrading.selected.stock")) {
            // Only digits may be typed into the stock field.
            @Override
            public void insertText(String text) {
                // Any inserted text is filtered, so pasting "1,000" inserts "1000".
                super.insertText(text.chars()
                        .filter(Character::isDigit)
                        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                        .toString());
            }
        };
        // Ten digits fit easily in a long; whether the value is in range is left to
        // ConfigValidation in applyStock.
        stockBox.setMaxLength(10);
        stockBox.setValue(configurationReady ? Long.toString(configuration.stockTarget()) : "");
        stockBox.setHint(Component.translatable("screen.metrading.stock"));
        stockBox.setTooltip(Tooltip.create(Component.translatable("screen.metrading.stock.tooltip")));
        stockBox.active = state.valid() && configurationReady && slotSafe;
        addRenderableWidget(stockBox);
        Button applyStock = Button.builder(Component.translatable("screen.metrading.apply"),
                        button -> applyStock())
                .bounds(stockX + 88, stockY, 48, 20)
                .build();
        applyStock.active = stockBox.active;
        addRenderableWidget(applyStock);
        // Advances past one row of controls, or two in compact layout.
        cursorY += compactControls ? 50 : 26;

        this.offersLabelY = cursorY;
        cursorY += 14;
        // Page buttons sit 5 pixels above the Offers label so they line up with it.
        int pageY = this.offersLabelY - 5;
        int footerTop = this.panelY + this.panelHeight - 29;
        // The footer takes the bottom 29 pixels. For example, a 340-high non-array panel puts
        // cursorY at panelY + 95 and footerTop at panelY + 311, and 216 / 38 = 5 is then capped to
        // 4 rows.
        this.offerRows = Math.max(0, Math.min(4, (footerTop - cursorY) / 38));
        this.emptyStateY = cursorY + 12;
        // No rows or page buttons are added in these cases; drawPanel shows the matching empty
        // message at emptyStateY.
        if (slot == null || !slot.occupied() || slot.offers().isEmpty() || offerRows <= 0) {
            return;
        }

        int pages = pageCount(slot);
        // Clamped because the offer list or row count may have shrunk since the page was chosen.
        offerPage = Math.max(0, Math.min(offerPage, pages - 1));
        // For example, 4 rows on page 1 lists offers 4 up to min(size, 8).
        int start = offerPage * offerRows;
        int end = Math.min(slot.offers().size(), start + offerRows);
        for (int i = start; i < end; i++) {
            ConfigStatePayload.OfferState offer = slot.offers().get(i);
            boolean selected = offer.index() == slot.selectedOffer();
            Component configSummary = configurationSummary(slot.index(), offer.index());
            Component narration = Component.translatable("screen.metrading.offer.narration",
                    offer.index() + 1, offer.costA(), offer.costB(), offer.result(), offer.uses(), offer.maxUses(),
                    offer.outOfStock() ? Component.translatable("screen.metrading.offer.out_of_stock")
                            : Component.translatable("screen.metrading.offer.available"),
                    configSummary,
                    selected ? Component.translatable("screen.metrading.offer.selected") : Component.empty());
            OfferRowWidget row = new OfferRowWidget(left, cursorY + (i - start) * 38, this.panelWidth - 20,
                    offer, configSummary, selected, narration, font, () -> {
                // Clicking the row that is already selected sends nothing; any other row asks the
                // server to select that offer.
                if (!selected) {
                    sendOffer(OfferConfigAction.SELECT_OFFER, slot.index(), offer.index(), 0L);
                }
            });
            // Rows are disabled while the state is invalid or the slot is flagged unsafe.
            row.active = state.valid() && !slot.unsafe();
            row.setTooltip(Tooltip.create(Component.translatable("screen.metrading.offer.tooltip",
                    offer.costA(), offer.costB(), offer.result(), offer.uses(), offer.maxUses(), configSummary)));
            addRenderableWidget(row);
        }

        // Previous and Next change the page locally and rebuild, with no server message.
        Button previous = Button.builder(Component.translatable("screen.metrading.page.previous"), button -> {
            this.offerPage--;
            rebuildWidgets();
        }).bounds(right - 140, pageY, 68, 18).build();
        previous.active = this.offerPage > 0;
        previous.setTooltip(Tooltip.create(Component.translatable("screen.metrading.page.previous.tooltip")));
        addRenderableWidget(previous);
        Button next = Button.builder(Component.translatable("screen.metrading.page.next"), button -> {
            this.offerPage++;
            rebuildWidgets();
        }).bounds(right - 68, pageY, 68, 18).build();
        next.active = this.offerPage + 1 < pages;
        next.setTooltip(Tooltip.create(Component.translatable("screen.metrading.page.next.tooltip")));
        addRenderableWidget(next);
    }

    /**
     * Adds one button per slot, sharing the width left beside the 78-pixel Remove area, clamped
     * between 28 and 54 pixels. For example, panelWidth 470 gives 378 pixels, and 9 slots get 42
     * each. Returns the Y where the next row starts.
     */
    private int addArraySlotSelectors(int left, int y) {
        int selectorWidth = Math.max(1, this.panelWidth - 92);
        int slotWidth = Math.max(28, Math.min(54, selectorWidth / Math.max(1, state.slots().size())));
        Map<String, Integer> totals = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (ConfigStatePayload.SlotState slot : state.slots()) {
            if (slot.occupied()) {
                // Counts occupied slots per profession so repeats can be numbered.
                totals.merge(slot.professionId(), 1, Integer::sum);
            }
        }
        for (int i = 0; i < state.slots().size(); i++) {
            ConfigStatePayload.SlotState slot = state.slots().get(i);
            int ordinal = slot.occupied() ? seen.merge(slot.professionId(), 1, Integer::sum) : 0;
            // Only professions held by two or more occupied slots get a corner number, counted 1,
            // 2 and so on in slot order.
            String corner = slot.occupied() && totals.getOrDefault(slot.professionId(), 0) > 1
                    ? Integer.toString(ordinal) : "";
            Component narration = slot.occupied()
                    ? Component.translatable("screen.metrading.slot.occupied",
                    slot.index() + 1, professionName(slot.professionId()))
                    : Component.translatable("screen.metrading.slot.empty", slot.index() + 1);
            ProfessionSlotButton button = new ProfessionSlotButton(left + i * slotWidth, y, slotWidth - 3, 22,
                    narration, font, professionIcon(slot.professionId()), corner, slot.unsafe(),
                    slot.index() == this.selectedSlot, pressed -> {
                this.selectedSlot = slot.index();
                this.offerPage = 0;
                rebuildWidgets();
            });
            // The selected slot's button is disabled; pressing another one selects it, resets the
            // page to 0 and rebuilds.
            button.active = slot.index() != this.selectedSlot;
            button.setTooltip(Tooltip.create(Component.literal(narration.getString() + "\n" + slot.diagnostics())));
            addRenderableWidget(button);
        }

        ConfigStatePayload.SlotState selected = selectedSlotState();
        // One unsafe slot anywhere disables Remove for every slot.
        boolean arrayUnsafe = state.slots().stream().anyMatch(ConfigStatePayload.SlotState::unsafe);
        Button remove = Button.builder(Component.translatable("screen.metrading.slot.remove"),
                        clicked -> send(ConfigAction.REMOVE_VILLAGER, this.selectedSlot, 0L))
                .bounds(this.panelX + this.panelWidth - 78, y + 2, 68, 18)
                .build();
        // Removal also needs an occupied selection with no pending output.
        remove.active = state.valid()
                && selected != null
                && selected.occupied()
                && !arrayUnsafe
                && selected.pendingOutput() == 0;
        remove.setTooltip(Tooltip.create(Component.translatable("screen.metrading.slot.remove.tooltip",
                selected == null ? 1 : selected.index() + 1)));
        addRenderableWidget(remove);
        return y + 29;
    }

    /**
     * Builds the per-offer text used in rows, tooltips and narration; a mode ordinal outside the
     * enum falls back to DISABLED.
     */
    private Component configurationSummary(int slotIndex, int offerIndex) {
        OfferConfigStatePayload.OfferState config = offerConfiguration(slotIndex, offerIndex);
        if (config == null) {
            return Component.translatable("screen.metrading.offer.config.loading");
        }
        AutomationMode[] modes = AutomationMode.values();
        AutomationMode value = config.mode() >= 0 && config.mode() < modes.length
                ? modes[config.mode()] : AutomationMode.DISABLED;
        Component mode = modeName(value);
        Component pattern = Component.translatable(config.patternEnabled()
                ? "screen.metrading.offer.pattern.on" : "screen.metrading.offer.pattern.off");
        return Component.translatable("screen.metrading.offer.config", mode, config.stockTarget(), pattern);
    }

    /**
     * Linear search by slot index and then offer index; returns null when no offer payload has
     * arrived or nothing matches, including offerIndex -1.
     */
    private OfferConfigStatePayload.OfferState offerConfiguration(int slotIndex, int offerIndex) {
        if (offerState == null) {
            return null;
        }
        for (OfferConfigStatePayload.SlotState slot : offerState.slots()) {
            if (slot.index() != slotIndex) {
                continue;
            }
            for (OfferConfigStatePayload.OfferState offer : slot.offers()) {
                if (offer.index() == offerIndex) {
                    return offer;
                }
            }
        }
        return null;
    }

    private static Component modeName(AutomationMode mode) {
        // Locale.ROOT keeps the lower-casing independent of the user's locale, so the translation
        // key stays stable.
        return Component.translatable("screen.metrading.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static String professionName(String id) {
        // An id that cannot be parsed yields the unknown-profession text; for example,
        // "minecraft:farmer" looks up "entity.minecraft.villager.farmer".
        Identifier key = Identifier.tryParse(id);
        return key == null
                ? Component.translatable("screen.metrading.profession.unknown").getString()
                : Component.translatable("entity." + key.getNamespace() + ".villager." + key.getPath()).getString();
    }

    /**
     * Maps the standard villager professions to their workstation items; ids not listed here show
     * an emerald.
     */
    private static ItemStack professionIcon(String id) {
        Item item = switch (id) {
            case "minecraft:armorer" -> Items.BLAST_FURNACE;
            case "minecraft:butcher" -> Items.SMOKER;
            case "minecraft:cartographer" -> Items.CARTOGRAPHY_TABLE;
            case "minecraft:cleric" -> Items.BREWING_STAND;
            case "minecraft:farmer" -> Items.COMPOSTER;
            case "minecraft:fisherman" -> Items.BARREL;
            case "minecraft:fletcher" -> Items.FLETCHING_TABLE;
            case "minecraft:leatherworker" -> Items.CAULDRON;
            case "minecraft:librarian" -> Items.LECTERN;
            case "minecraft:mason" -> Items.STONECUTTER;
            case "minecraft:shepherd" -> Items.LOOM;
            case "minecraft:toolsmith" -> Items.SMITHING_TABLE;
            case "minecraft:weaponsmith" -> Items.GRINDSTONE;
            case "" -> Items.STAINED_GLASS_PANE.gray();
            default -> Items.EMERALD;
        };
        return new ItemStack(item);
    }

    private void applyStock() {
        try {
            // An empty box makes parseLong throw, which goes to the same recovery path as an
            // out-of-range value.
            long value = Long.parseLong(stockBox.getValue());
            if (!ConfigValidation.validStock(value)) {
                throw new NumberFormatException();
            }
            sendOffer(OfferConfigAction.SET_STOCK, selectedSlot, selectedOffer(), value);
        } catch (NumberFormatException ignored) {
            // On bad input the box returns to the current stock target, or to empty if settings
            // are not loaded.
            stockBox.setValue(currentOfferConfiguration() == null
                    ? "" : Long.toString(currentOfferConfiguration().stockTarget()));
        }
    }

    /**
     * Sends nothing while the state is invalid; otherwise it tags the action ordinal with the
     * current session token and position.
     */
    private void send(ConfigAction action, int slot, long value) {
        if (!state.valid()) {
            return;
        }
        Platform.get().sendToServer(new ConfigUpdatePayload(state.sessionToken(), state.pos(),
                action.ordinal(), slot, value));
    }

    private void sendOffer(OfferConfigAction action, int slot, int offer, long value) {
        // Also dropped when offer is negative, meaning no offer is selected.
        if (!state.valid() || offer < 0) {
            return;
        }
        Platform.get().sendToServer(new OfferConfigUpdatePayload(state.sessionToken(), state.pos(),
                action.id(), slot, offer, value));
    }

    private int selectedOffer() {
        ConfigStatePayload.SlotState slot = selectedSlotState();
        // -1 stands for no selected offer and makes sendOffer send nothing.
        return slot == null ? -1 : slot.selectedOffer();
    }

    private OfferConfigStatePayload.OfferState currentOfferConfiguration() {
        return offerConfiguration(selectedSlot, selectedOffer());
    }

    private AutomationMode mode() {
        OfferConfigStatePayload.OfferState config = currentOfferConfiguration();
        // Until per-offer settings arrive, the machine-wide mode from the state is shown; an
        // out-of-range ordinal becomes DISABLED.
        int ordinal = config == null ? state.mode() : config.mode();
        AutomationMode[] values = AutomationMode.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AutomationMode.DISABLED;
    }

    /**
     * Falls back to the first slot when selectedSlot matches none, and returns null only when
     * there are no slots.
     */
    private ConfigStatePayload.SlotState selectedSlotState() {
        for (ConfigStatePayload.SlotState slot : state.slots()) {
            if (slot.index() == selectedSlot) {
                return slot;
            }
        }
        return state.slots().isEmpty() ? null : state.slots().get(0);
    }

    private int pageCount(ConfigStatePayload.SlotState slot) {
        // Ceiling division with at least one page, treating 0 rows as 1. For example, 9 offers
        // over 4 rows gives (9 + 3) / 4 = 3 pages.
        return Math.max(1, (slot.offers().size() + Math.max(1, offerRows) - 1) / Math.max(1, offerRows));
    }

    private void clampSelection() {
        // Uses offerRows from the last layout, since the new layout has not run yet.
        ConfigStatePayload.SlotState slot = selectedSlotState();
        selectedSlot = slot == null ? 0 : slot.index();
        offerPage = slot == null ? 0 : Math.max(0, Math.min(offerPage, pageCount(slot) - 1));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // The panel is drawn during the background pass, after the default screen background.
        drawPanel(new Gfx(graphics));
    }

    private void drawPanel(Gfx g) {
        g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_COLOR);
        g.outline(panelX, panelY, panelWidth, panelHeight, PANEL_BORDER);
        g.icon(MACHINE_TEXTURE, panelX + 9, panelY + 9);
        g.text(title, panelX + 31, panelY + 12, TEXT, false);
        // The machine label is chosen by capability: array gives t3, pattern support t2, and
        // anything else t1.
        Component machine = Component.translatable(state.array() ? "screen.metrading.machine.t3"
                : state.patternCapable() ? "screen.metrading.machine.t2" : "screen.metrading.machine.t1");
        g.text(machine, panelX + 10, panelY + 29, MUTED, false);
        Component network = Component.translatable(state.networkOnline()
                ? "screen.metrading.network.online" : "screen.metrading.network.offline");
        g.text(network, panelX + panelWidth - 10 - font.width(network), panelY + 29,
                state.networkOnline() ? GOOD : BAD, false);
        ConfigStatePayload.SlotState slot = selectedSlotState();
        if (slot != null) {
            // Array machines show the slot number, offer count (0 when empty) and pending output;
            // others show the 1-based selected offer or a none message.
            Component selected = state.array()
                    ? Component.translatable("screen.metrading.selected.slot", slot.index() + 1,
                    slot.occupied() ? slot.offerCount() : 0, slot.pendingOutput())
                    : slot.occupied() && slot.selectedOffer() >= 0
                            ? Component.translatable("screen.metrading.selected.offer", slot.selectedOffer() + 1)
                            : Component.translatable("screen.metrading.selected.offer.none");
            g.text(selected, panelX + 10, selectedLabelY, slot.unsafe() ? BAD : TEXT, false);
        }
        g.text(Component.translatable("screen.metrading.offers"), panelX + 10, offersLabelY, TEXT, false);
        // Only one empty message appears, checked in this order: no occupant, no offers, then no
        // room for rows.
        if (slot == null || !slot.occupied()) {
            g.centeredText(Component.translatable(state.array()
                    ? "screen.metrading.empty.slot" : "screen.metrading.empty.machine"),
                    panelX + panelWidth / 2, emptyStateY, MUTED);
        } else if (slot.offers().isEmpty()) {
            g.centeredText(Component.translatable("screen.metrading.empty.offers"),
                    panelX + panelWidth / 2, emptyStateY, MUTED);
        } else if (offerRows == 0) {
            g.centeredText(Component.translatable("screen.metrading.empty.too_small"),
                    panelX + panelWidth / 2, emptyStateY, MUTED);
        }
        if (slot != null && !slot.offers().isEmpty() && offerRows > 0) {
            Component page = Component.translatable("screen.metrading.page",
                    offerPage + 1, pageCount(slot));
            int pageX = panelX + 10 + font.width(Component.translatable("screen.metrading.offers")) + 8;
            // The page label is drawn only if it has room before the 150 pixels kept for the page
            // buttons, and it is clipped to fit.
            int pageWidth = Math.max(0, panelX + panelWidth - 150 - pageX);
            if (pageWidth > 0) {
                g.text(clipped(page.getString(), pageWidth), pageX, offersLabelY, MUTED, false);
            }
        }
        // Two footer lines: the server message, green when valid and red otherwise, then the
        // selected slot's diagnostics, or the machine's when no slot exists.
        int footerY = panelY + panelHeight - 25;
        g.text(clipped(state.message(), panelWidth - 20), panelX + 10, footerY,
                state.valid() ? GOOD : BAD, false);
        String diagnostic = slot == null ? state.diagnostics() : slot.diagnostics();
        g.text(clipped(diagnostic, panelWidth - 20), panelX + 10, footerY + 11, MUTED, false);
    }

    /**
     * Drops characters from the end until the text plus an ellipsis fits, and may return just the
     * ellipsis.
     */
    private String clipped(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "…";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ConfigStatePayload.SlotState slot = selectedSlotState();
        if (scrollY != 0 && slot != null && !slot.offers().isEmpty() && offerRows > 0) {
            // Scrolling down (negative scrollY) moves to the next page; the page is clamped, and
            // the event is consumed only if the page actually changed.
            int next = Math.max(0, Math.min(pageCount(slot) - 1, offerPage + (scrollY < 0 ? 1 : -1)));
            if (next != offerPage) {
                offerPage = next;
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
