/*
 * A client-side Minecraft screen that shows one item at a time from the DatabaseManager maps as a
 * draggable, scalable card, with an optional side drawer that lists crates, misc groups, tags or
 * the owned collection as an expandable, searchable tree. The items list and currentIndex hold the
 * shared selection: the constructor, key handlers and drawer click actions rebuild or re-point
 * them, and extractRenderState reads them every frame. Each frame extractRenderState updates the
 * drag state, pushes a pose that maps the 330 by 220 panel onto the screen, and calls
 * renderCrateDrawer, which draws the drawer and refills drawerClickables. The scroll and click
 * handlers convert screen coordinates back into that same panel space before hit-testing, so
 * drawing and input must keep the same transform.
 */
package com.solritec.itemdatabase.gui;

import com.solritec.itemdatabase.config.ModConfig;
import com.solritec.itemdatabase.data.AnimatedTexture;
import com.solritec.itemdatabase.data.CollectionManager;
import com.solritec.itemdatabase.data.CrateEntry;
import com.solritec.itemdatabase.data.DatabaseManager;
import com.solritec.itemdatabase.data.ItemEntry;
import com.solritec.itemdatabase.data.MiscGroupEntry;
import com.solritec.itemdatabase.data.RawDataParser;
import com.solritec.itemdatabase.data.TagCategory;
import com.solritec.itemdatabase.data.TextureDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * All panel drawing happens in a local space where (0,0) is the card's top-left corner and the
 * drawer sits at negative x; screen point = center + (local - panel/2) * uiScale, and the input
 * handlers invert that formula.
 */
public class ItemDatabaseScreen extends Screen {

    /**
     * The drawer's mode buttons come from values() in declaration order, and the label switch
     * there has no default, so a new constant needs a label case to compile and also narrows every
     * mode button.
     */
    public enum ViewCategory { CRATES, MISC, TAGS, COLLECTION }
    /**
     * Picks which DatabaseManager data updateItemList copies into items and which tree the drawer
     * shows; Tab only moves between CRATES and MISC.
     */
    private ViewCategory currentCategory = ViewCategory.CRATES;

    /**
     * Flat list the card pages through with A/D; rebuilt by updateItemList, or, from the tags
     * tree, replaced by every crate item followed by every misc item.
     */
    private final List<ItemEntry> items = new ArrayList<>();
    /**
     * Index into items of the shown item; updateItemList and getCurrentItem reset it to 0 when it
     * runs past the end.
     */
    private int currentIndex = 0;

    // Position and Scale settings
    private static int cardOffsetX = ModConfig.get().cardOffsetX;
    /**
     * Both offsets and uiScale are static, so they are read from ModConfig once, when the class
     * loads, and carry over between screen instances; dragging, Ctrl+scroll and R write them back
     * to the config.
     */
    private static int cardOffsetY = ModConfig.get().cardOffsetY;
    /**
     * Card scale, kept between 0.6 and 1.5 by Ctrl+scroll and set back to 1.0 by R.
     */
    private static float uiScale = ModConfig.get().uiScale;

    // Drag-and-Drop state
    private boolean isDragging = false;
    /**
     * Left-button state from the previous frame; a press counts as new only when this was false,
     * and only then may a drag start.
     */
    private boolean wasMouseDown = false;
    /**
     * Mouse position minus the card offset when the drag began, so later frames set offset = mouse
     * - grab and the card keeps its place under the cursor.
     */
    private double dragGrabX = 0;
    private double dragGrabY = 0;

    /**
     * Lore scroll in local pixels; maxScroll is recomputed every frame from the lore height, and
     * the offset resets whenever the shown item changes.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    /**
     * Card size in local, unscaled pixels; every layout number in the render methods is measured
     * against these.
     */
    private final int panelWidth = 330;
    private final int panelHeight = 220;

    /**
     * Created in init, so it is null before the screen is initialised; every use checks for null.
     */
    private EditBox searchBox;

    // Id of the last item whose raw data was printed to stdout
    private String lastLoggedId = "";

    // Crate drawer state
    public enum CrateTab { SEASONAL("Seasonal"), SIDE("Side"), MISC("Misc"); private final String label; CrateTab(String l){label=l;} public String label(){return label;} }

    /**
     * Labels are matched against MiscGroupEntry.groupType ignoring case, except UNSORTED, which
     * also takes groups with a null, blank, "None" or "null" type.
     */
    public enum MiscTab { UNSORTED("Unsorted"), VOUCHER("Voucher"), EVENT("Event"), FURNITURE("Furniture"); private final String label; MiscTab(String l){label=l;} public String label(){return label;} }
    private MiscTab selectedMiscTab = MiscTab.UNSORTED;
    /**
     * -1 means no group is open; each tree holds a single id, so at most one misc group, crate or
     * collection crate is open at a time.
     */
    private int expandedMiscGroupId = -1;

    /**
     * Decides which items updateItemList keeps in COLLECTION mode and which rows the collection
     * tree shows, by CollectionManager.isOwned.
     */
    public enum CollectionFilter { ALL("All"), OWNED("Owned"), MISSING("Missing"); private final String label; CollectionFilter(String l){label=l;} public String label(){return label;} }
    private CollectionFilter collectionFilter = CollectionFilter.ALL;
    /**
     * Toggled by C; while false, renderCrateDrawer returns at once and mouseClicked ignores
     * drawerClickables.
     */
    private boolean isDrawerOpen = false;
    /**
     * Compared ignoring case with CrateEntry.crateType to pick the crates listed.
     */
    private CrateTab selectedTab = CrateTab.SEASONAL;
    private int expandedCrateId = -1;
    private int expandedCollectionCrateId = -1;

    /**
     * Drawer list scroll in local pixels; reset to 0 when a mode, tab, filter or tag category
     * changes and whenever the search text changes.
     */
    private int drawerScrollOffset = 0;
    /**
     * Set each frame from the measured tree height; mouseScrolled clamps drawerScrollOffset to it.
     */
    private int drawerMaxScroll = 0;
    /**
     * The drawer spans local x from -204 to -4 (drawerX = -drawerWidth - 4), leaving a 4-pixel gap
     * before the card.
     */
    private final int drawerWidth = 200;

    /**
     * Tag category whose tags are listed; the single category button cycles through
     * TagCategory.values() in order.
     */
    private TagCategory selectedTagCategory = TagCategory.TOOLS;
    /**
     * Name of the open tag row, compared ignoring case; null means none is open.
     */
    private String expandedTagName = null;

    /**
     * Stores click targets in the drawer local-space for mouse hit detection.
     * Populated each frame by renderCrateDrawer.
     */
    private record ClickableRow(int x, int y, int w, int h, Runnable action) {}
    /**
     * Order matters: mouseClicked runs the first row that contains the point, so rows added
     * earlier win over later overlapping ones.
     */
    private final List<ClickableRow> drawerClickables = new ArrayList<>();

    /**
     * Opens on MISC when the initial item is not a crate item, builds the list, then points
     * currentIndex at the entry with the same id; if none matches, or initialItem is null, index 0
     * is shown.
     */
    public ItemDatabaseScreen(ItemEntry initialItem) {
        super(Component.literal("Item Database Viewer"));
        if (initialItem != null && !initialItem.isCrateItem()) {
            currentCategory = ViewCategory.MISC;
        }
        updateItemList();
        if (initialItem != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id().equals(initialItem.id())) { currentIndex = i; break; }
            }
        }
    }

    /**
     * Copies the current category's items out of DatabaseManager into items in map value order;
     * TAGS takes crate items then misc items, and COLLECTION takes the same union filtered by
     * ownership.
     */
    private void updateItemList() {
        items.clear();
        if (currentCategory == ViewCategory.CRATES) {
            items.addAll(DatabaseManager.CRATE_ITEMS.values());
        } else if (currentCategory == ViewCategory.MISC) {
            items.addAll(DatabaseManager.MISC_ITEMS.values());
        } else if (currentCategory == ViewCategory.TAGS) {
            items.addAll(DatabaseManager.CRATE_ITEMS.values());
            items.addAll(DatabaseManager.MISC_ITEMS.values());
        } else if (currentCategory == ViewCategory.COLLECTION) {
            List<ItemEntry> combined = new ArrayList<>();
            combined.addAll(DatabaseManager.CRATE_ITEMS.values());
            combined.addAll(DatabaseManager.MISC_ITEMS.values());
            for (ItemEntry it : combined) {
                boolean owned = CollectionManager.isOwned(it.id());
                // With filter ALL every item is kept; OWNED and MISSING keep only the side that
                // isOwned reports.
                if (collectionFilter == CollectionFilter.ALL) items.add(it);
                else if (collectionFilter == CollectionFilter.OWNED && owned) items.add(it);
                else if (collectionFilter == CollectionFilter.MISSING && !owned) items.add(it);
            }
        }
        // Called on every rebuild, but only once both crates and crate items are present.
        if (!DatabaseManager.CRATES.isEmpty() && !DatabaseManager.CRATE_ITEMS.isEmpty()) {
            DatabaseManager.mapItemsToCrates();
        }
        // currentIndex is kept while still in range so the view stays on the same position; an
        // empty list leaves it untouched, and getCurrentItem handles that case.
        if (!items.isEmpty() && currentIndex >= items.size()) currentIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Retries the rebuild while items is empty, so data that reaches DatabaseManager after the
     * screen opened is picked up on a later frame; returns null only while the maps are still
     * empty.
     */
    public ItemEntry getCurrentItem() {
        if (items.isEmpty()) updateItemList();
        if (items.isEmpty()) return null;
        if (currentIndex >= items.size()) currentIndex = 0;
        return items.get(currentIndex);
    }

    /**
     * Returns false so the game keeps running while the viewer is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Ctrl+wheel rescales the card; a plain wheel scrolls whichever list lies under the cursor,
     * the drawer or the lore, tested in local coordinates.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Ctrl is polled from GLFW because this scroll callback receives no modifier state.
        long windowHandle = this.minecraft.getWindow().handle();
        boolean isCtrlDown = GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS ||
                GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;

        if (isCtrlDown) {
            if (verticalAmount > 0) {
                // Each notch moves the scale by 0.05: from 1.0 one notch up gives 1.05, and the
                // bounds stop it at 1.5 and 0.6.
                uiScale = Math.min(1.5f, uiScale + 0.05f);
            } else if (verticalAmount < 0) {
                uiScale = Math.max(0.6f, uiScale - 0.05f);
            }
            // Every Ctrl+scroll step is written to ModConfig and saved at once.
            ModConfig.get().uiScale = uiScale;
            ModConfig.get().save();
            return true;
        } else {
            float centerX = this.width / 2.0f + cardOffsetX;
            float centerY = this.height / 2.0f + cardOffsetY;
            // Inverse of the render transform: on a screen 800 wide, with no offset and uiScale
            // 1.5, mouseX 647.5 gives (647.5 - 400) / 1.5 + 165 = 330, the card's right edge.
            float localMouseX = (float) ((mouseX - centerX) / uiScale + (panelWidth / 2.0f));
            float localMouseY = (float) ((mouseY - centerY) / uiScale + (panelHeight / 2.0f));

            // Covers local x from -206 up to just below 0, the drawer plus its gap; because of the
            // else-if, a scroll here never moves the lore, even when the drawer has nothing to
            // scroll.
            if (isDrawerOpen && localMouseX < 0 && localMouseX >= -drawerWidth - 6 && localMouseY >= 0 && localMouseY <= panelHeight) {
                if (drawerMaxScroll > 0) {
                    // A notch of 1.0 moves 14 pixels; wheel up lowers the offset, and the clamp
                    // keeps it in 0..drawerMaxScroll.
                    drawerScrollOffset = Mth.clamp(drawerScrollOffset - (int) (verticalAmount * 14), 0, drawerMaxScroll);
                    return true;
                }
            } else if (localMouseX >= 0 && localMouseX <= panelWidth && localMouseY >= 0 && localMouseY <= panelHeight) {
                if (maxScroll > 0) {
                    scrollOffset = Mth.clamp(scrollOffset - (int) (verticalAmount * 14), 0, maxScroll);
                    return true;
                }
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
    }

    /**
     * Acts only while the drawer is open: it maps the click into panel space, sets the search box
     * focus, then runs the first matching drawerClickables action.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (isDrawerOpen) {
            double mouseX = event.x();
            double mouseY = event.y();
            float centerX = this.width / 2.0f + cardOffsetX;
            float centerY = this.height / 2.0f + cardOffsetY;
            float localMouseX = (float) ((mouseX - centerX) / uiScale + (panelWidth / 2.0f));
            float localMouseY = (float) ((mouseY - centerY) / uiScale + (panelHeight / 2.0f));

            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && searchBox != null) {
                // Same geometry renderCrateDrawer gives the search field: local x -198 to -10 and
                // y 20 to 34.
                int drawerX = -drawerWidth - 4;
                int searchX = drawerX + 6;
                int searchY = 20;
                int searchW = drawerWidth - 12;
                int searchH = 14;
                if (localMouseX >= searchX && localMouseX <= searchX + searchW &&
                        localMouseY >= searchY && localMouseY <= searchY + searchH) {
                    searchBox.setFocused(true);
                    return true;
                }
                // A left click anywhere outside the box drops its focus, so the keys go back to
                // navigation.
                searchBox.setFocused(false);
            }

            // Rows are tested in the order they were added: mode buttons, then tabs, then list
            // rows. The first hit wins. List rows are cut to the scissor area, so a row scrolled
            // outside it takes no click.
            for (ClickableRow row : drawerClickables) {
                if (localMouseX >= row.x && localMouseX <= row.x + row.w && localMouseY >= row.y && localMouseY <= row.y + row.h) {
                    row.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Search focus comes first; otherwise keys drive paging, category, reset, the drawer and
     * ownership, and any other key reaches the Screen default.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus it takes every key, so typing A, D, C, R or Space never
        // triggers navigation. Escape here only drops focus instead of closing the screen.
        if (searchBox != null && searchBox.isFocused()) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) { searchBox.setFocused(false); return true; }
            searchBox.keyPressed(event);
            return true;
        }

        int keyCode = event.key();
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // From TAGS or COLLECTION, Tab goes to CRATES.
            currentCategory = (currentCategory == ViewCategory.CRATES) ? ViewCategory.MISC : ViewCategory.CRATES;
            // currentIndex is zeroed before the rebuild, so after Tab the list always starts at
            // its first item.
            currentIndex = 0; scrollOffset = 0; updateItemList();
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_D) {
            // Wraps around: with 5 items, index 4 goes to 0.
            if (!items.isEmpty()) { currentIndex = (currentIndex + 1) % items.size(); scrollOffset = 0; return true; }
        } else if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_A) {
            // Adding size before the modulo keeps the result non-negative: with 5 items, index 0
            // goes to (0 - 1 + 5) % 5 = 4.
            if (!items.isEmpty()) { currentIndex = (currentIndex - 1 + items.size()) % items.size(); scrollOffset = 0; return true; }
        } else if (keyCode == GLFW.GLFW_KEY_R) {
            // Resets both the live static fields and ModConfig, then saves, so the reset holds for
            // later screens.
            cardOffsetX = 0; cardOffsetY = 0; uiScale = 1.0f;
            ModConfig.get().cardOffsetX = 0; ModConfig.get().cardOffsetY = 0; ModConfig.get().uiScale = 1.0f;
            ModConfig.get().save();
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_C) {
            isDrawerOpen = !isDrawerOpen;
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_SPACE) {
            ItemEntry current = getCurrentItem();
            if (current != null) {
                CollectionManager.toggleOwned(current.id());
                // With OWNED or MISSING active the toggled item no longer fits the filter, so the
                // list is rebuilt and the item drops out; the index is kept when still in range,
                // so the next item takes its place, or becomes 0 past the end.
                if (currentCategory == ViewCategory.COLLECTION && collectionFilter != CollectionFilter.ALL) {
                    updateItemList();
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Typed characters go to the search box only while it has focus.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (searchBox != null && searchBox.isFocused()) return searchBox.charTyped(event);
        return super.charTyped(event);
    }

    /**
     * Runs every frame: it tracks the drag from raw GLFW button state, then draws the drawer and
     * the card under one pose, the drawer first.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        long windowHandle = this.minecraft.getWindow().handle();
        // The button is polled rather than taken from click events, and compared with wasMouseDown
        // to find the frame a press starts.
        boolean isMouseDown = GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

        float centerX = this.width / 2.0f + cardOffsetX;
        float centerY = this.height / 2.0f + cardOffsetY;
        // Card bounds on screen after scaling: with uiScale 1.0 on a screen 800 wide the card
        // spans x 235 to 565.
        float halfW = (panelWidth * uiScale) / 2.0f;
        float halfH = (panelHeight * uiScale) / 2.0f;
        float cardLeft = centerX - halfW;
        float cardRight = centerX + halfW;
        float cardTop = centerY - halfH;
        float cardBottom = centerY + halfH;

        if (isMouseDown) {
            if (!wasMouseDown) {
                // A drag starts only when the press begins on the card itself; presses on the
                // drawer never start one.
                if (mouseX >= cardLeft && mouseX <= cardRight && mouseY >= cardTop && mouseY <= cardBottom) {
                    isDragging = true; dragGrabX = mouseX - cardOffsetX; dragGrabY = mouseY - cardOffsetY;
                }
            } else if (isDragging) {
                cardOffsetX = (int) (mouseX - dragGrabX); cardOffsetY = (int) (mouseY - dragGrabY);
                // The card's center may come within 20 pixels of any screen edge: on a screen 800
                // wide the x offset stays in -380..380.
                int maxOffsetX = (this.width / 2) - 20; int maxOffsetY = (this.height / 2) - 20;
                cardOffsetX = Mth.clamp(cardOffsetX, -maxOffsetX, maxOffsetX); cardOffsetY = Mth.clamp(cardOffsetY, -maxOffsetY, maxOffsetY);
            }
        } else {
            // The new offset is saved once, on release, not on every frame of the drag.
            if (isDragging) { ModConfig.get().cardOffsetX = cardOffsetX; ModConfig.get().cardOffsetY = cardOffsetY; ModConfig.get().save(); }
            isDragging = false;
        }
        wasMouseDown = isMouseDown;

        ItemEntry item = getCurrentItem();
        // Same inverse transform as the input handlers, passed to the drawer for its hover tests.
        float localMouseX = (mouseX - centerX) / uiScale + (panelWidth / 2.0f);
        float localMouseY = (mouseY - centerY) / uiScale + (panelHeight / 2.0f);

        g.pose().pushMatrix();
        // Moves the origin to the card center, scales, then shifts back by half the panel so local
        // (0,0) is the card's top-left corner; popMatrix at the end restores the pose.
        g.pose().translate(centerX, centerY);
        g.pose().scale(uiScale, uiScale);
        g.pose().translate(-panelWidth / 2.0f, -panelHeight / 2.0f);

        // Drawn before the card background; it also refills drawerClickables for the next click.
        renderCrateDrawer(g, localMouseX, localMouseY);

        int startX = 0; int startY = 0;
        g.fill(startX, startY, startX + panelWidth, startY + panelHeight, 0xFF180A22);
        g.outline(startX, startY, panelWidth, panelHeight, isDragging ? 0xFFBA68C8 : 0xFF692A82);

        int artBoxX = startX + 10; int artBoxY = startY + 10; int artBoxSize = 110;
        g.fill(artBoxX, artBoxY, artBoxX + artBoxSize, artBoxY + artBoxSize, 0xFF08040C);
        g.outline(artBoxX, artBoxY, artBoxSize, artBoxSize, 0xFF3D1E4E);

        if (item != null) {
            // Dump the raw name and description to stdout once per item
            if (!item.id().equals(lastLoggedId)) {
                // Storing the id first means the block prints once per item shown, not once per
                // frame.
                lastLoggedId = item.id();
                System.out.println("=== RAW ITEM INSPECTION ===");
                System.out.println("RAW ITEM NAME: " + item.itemName());
                System.out.println("RAW DESC/LORE: " + item.itemHuman());
                System.out.println("===========================");
            }

            // The prefix keeps crate and misc textures apart in the cache when the two kinds share
            // an id.
            String cacheKey = (item.isCrateItem() ? "crate_" : "misc_") + item.id();
            Identifier spriteLoc = TextureDownloader.getOrLoadTexture(item.iconUrl(), cacheKey);
            AnimatedTexture anim = TextureDownloader.getTextureInfo(cacheKey);

            if (spriteLoc != null) {
                int maxDim = 96;
                // Without size info the image is treated as 96 by 96.
                int imgW = (anim != null && anim.width() > 0) ? anim.width() : maxDim;
                int imgH = (anim != null && anim.height() > 0) ? anim.height() : maxDim;
                // Fits the image into 96 pixels, keeping its aspect: a 64 by 32 image gets scale
                // min(1.5, 3) = 1.5, is drawn 96 by 48, and is centered at offset 7, 31 in the
                // 110-pixel box.
                float scale = Math.min((float) maxDim / imgW, (float) maxDim / imgH);
                int renderW = Math.max(1, Math.round(imgW * scale));
                int renderH = Math.max(1, Math.round(imgH * scale));
                int spriteX = artBoxX + (artBoxSize - renderW) / 2;
                int spriteY = artBoxY + (artBoxSize - renderH) / 2;

                g.blit(RenderPipelines.GUI_TEXTURED, spriteLoc, spriteX, spriteY, 0.0f, 0.0f, renderW, renderH, renderW, renderH);
            } else {
                // Shown while getOrLoadTexture has no identifier for this item yet; later frames
                // call it again.
                g.centeredText(this.font, Component.literal("§7[ Loading... ]"), artBoxX + (artBoxSize / 2), artBoxY + 50, 0xFFFFFFFF);
            }

            int metaY = artBoxY + artBoxSize + 6;

            if (item.isCrateItem()) {
                g.text(this.font, Component.literal("§6Win Chance: §e" + item.winPercentage() + "%"), artBoxX, metaY, 0xFFFFFFFF);
            } else {
                // Only misc items show a group; an empty groupId reads as None.
                String groupLabel = item.groupId().isEmpty() ? "None" : item.groupId();
                g.text(this.font, Component.literal("§dGroup: §f" + groupLabel), artBoxX, metaY, 0xFFFFFFFF);
            }

            metaY += 10;
            g.text(this.font, Component.literal("§8Type: " + item.imageType()), artBoxX, metaY, 0xFFFFFFFF);

            metaY += 10;
            g.text(this.font, Component.literal("§8ID: " + item.id()), artBoxX, metaY, 0xFFFFFFFF);

            metaY += 10;
            // The base item line appears only when the description names a minecraft: id;
            // otherwise the rows below sit 10 pixels higher.
            String baseItem = extractBaseMinecraftItem(item.itemHuman());
            if (!baseItem.isEmpty()) {
                g.text(this.font, Component.literal("§8Item: §7" + baseItem), artBoxX, metaY, 0xFFFFFFFF);
                metaY += 10;
            }

            // The badge only shows the state; Space toggles it.
            boolean isOwned = CollectionManager.isOwned(item.id());
            int badgeBoxX = artBoxX; int badgeBoxY = metaY; int badgeBoxW = artBoxSize; int badgeBoxH = 13;
            int badgeBg = isOwned ? 0xDD2E7D32 : 0xB01C0826;
            int badgeBorder = isOwned ? 0xFFA5D6A7 : 0xFF5C2974;
            g.fill(badgeBoxX, badgeBoxY, badgeBoxX + badgeBoxW, badgeBoxY + badgeBoxH, badgeBg);
            g.outline(badgeBoxX, badgeBoxY, badgeBoxW, badgeBoxH, badgeBorder);
            String badgeText = isOwned ? "§a✔ OWNED §7[Space]" : "§7☐ Unowned §8[Space]";
            g.centeredText(this.font, Component.literal(badgeText), badgeBoxX + (badgeBoxW / 2), badgeBoxY + 3, 0xFFFFFFFF);
            metaY += 16;

            // The cooldown badge is the last row under the art, so metaY needs no further step.
            if (item.hasCooldown()) {
                String cdText = "⏱ " + item.getCooldown();
                int cdWidth = this.font.width(cdText);
                int badgeX = artBoxX + 1; int badgeY = metaY;
                g.fill(badgeX - 2, badgeY - 1, badgeX + cdWidth + 4, badgeY + 11, 0xD012061A);
                g.outline(badgeX - 2, badgeY - 1, cdWidth + 6, 12, 0xFFAB47BC);
                g.text(this.font, Component.literal("§a" + cdText), badgeX + 1, badgeY + 1, 0xFFFFFFFF);
            }

        } else {
            // Drawn when getCurrentItem returns null, which means the DatabaseManager maps are
            // still empty.
            g.centeredText(this.font, Component.literal("§eLoading Database..."), artBoxX + (artBoxSize / 2), artBoxY + 50, 0xFFFFFFFF);
        }

        int textX = startX + 130;
        int lineY = startY + 10;

        if (item != null) {
            // Prefer the name parsed from raw data when it is available
            Component titleComp;
            // When rawData is present it supplies a styled name; otherwise & in itemName becomes §
            // so the name keeps its formatting codes.
            if (item.rawData() != null && !item.rawData().isBlank()) {
                titleComp = RawDataParser.parseCustomName(item.rawData(), item.itemName());
            } else {
                String safeSanitizedName = item.itemName().replace('&', '§').trim();
                titleComp = Component.literal(safeSanitizedName);
            }

            int maxHeaderPixelWidth = 180;
            // Titles wider than 180 pixels are cut to 170 and given "...", so from x 130 they end
            // before the rule that stops 10 pixels short of the right edge.
            if (this.font.width(titleComp) > maxHeaderPixelWidth) {
                String clipped = this.font.substrByWidth(titleComp, maxHeaderPixelWidth - 10).getString();
                titleComp = Component.literal(clipped + "...");
            }

            g.text(this.font, titleComp, textX, lineY, 0xFFFFFFFF);
            lineY += 13;
            g.horizontalLine(textX, startX + panelWidth - 10, lineY, 0xFF555555);
            lineY += 6;

            if (item.isCrateItem()) {
                g.text(this.font, Component.literal("§7Rarity: §d" + item.rarityHuman()), textX, lineY, 0xFFFFFFFF);
            } else {
                g.text(this.font, Component.literal("§7Category: §b" + item.rarityHuman()), textX, lineY, 0xFFFFFFFF);
            }
            lineY += 12;

            // The lore view runs from viewTop (41 after the rows above) to 188, leaving the bottom
            // of the card for the key hints.
            int viewTop = lineY; int viewBottom = startY + panelHeight - 32; int viewHeight = viewBottom - viewTop;
            int maxTextWidth = 184;
            List<FormattedCharSequence> renderedLines = new ArrayList<>();

            // Raw lore from rawData wins; the parsed description is used only when rawData yields
            // no lines.
            List<Component> rawLoreComponents = (item.rawData() != null && !item.rawData().isBlank()) ? RawDataParser.parseLore(item.rawData()) : List.of();

            if (!rawLoreComponents.isEmpty()) {
                for (Component loreLine : rawLoreComponents) {
                    String plain = loreLine.getString().trim();
                    // Blank lines, divider-only lines and minecraft: id lines are dropped from the
                    // lore list.
                    if (plain.isEmpty() || plain.matches("^[═─=-]+$") || plain.toLowerCase().startsWith("minecraft:") || plain.toLowerCase().startsWith("item: minecraft:")) continue;
                    renderedLines.addAll(this.font.split(loreLine, maxTextWidth));
                }
            } else {
                String rawDesc = item.itemHuman();
                if (rawDesc != null && !rawDesc.isBlank()) {
                    // Removes § formatting codes so the text below is matched and split as plain
                    // characters.
                    String cleanDesc = rawDesc.replaceAll("(?i)§[0-9a-fk-or]", "");
                    // Turns literal backslash-n sequences, br tags and divider runs into line
                    // breaks, and forces breaks before Season N:, Rarity:, Unbreakable,
                    // Unmodifiable, minecraft: ids and a capitalised word after a digit: "Win 5
                    // Extra" becomes "Win 5" and "Extra".
                    String normalized = cleanDesc.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\r", "")
                            .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("[═─=-]{2,}", "\n")
                            .replaceAll("\\s*>\\s*", "\n> ").replaceAll("(?i)(Season \\d+:)", "\n$1")
                            .replaceAll("(?i)(Rarity:)", "\n$1").replaceAll("(?i)(Unbreakable)", "\n$1")
                            .replaceAll("(?i)(Unmodifiable)", "\n$1").replaceAll("(?i)(minecraft:[a-z0-9_]+)", "\n$1")
                            .replaceAll("(?<=\\d)\\s+(?=[A-Z][a-z])", "\n").replaceAll("(?<=\\d)(?=[A-Z])", "\n");
                    // Splits on line breaks and on runs of bullet or divider glyphs together with
                    // the spaces around them.
                    String[] rawTokens = normalized.split("[\n\r]+|\\s*[═─◆◇✦✧•■❈✿⋮►◄]+\\s*");
                    // Reduced to lowercase letters and digits, so a token repeating the item name
                    // is skipped even with other spacing or punctuation: "Frost Blade!" and "frost
                    // blade" both give frostblade.
                    String canonicalItemName = item.itemName().replaceAll("[^a-zA-Z0-9]", "").toLowerCase();

                    for (String token : rawTokens) {
                        String clean = token.replaceAll("\\s+", " ").trim();
                        if (clean.isEmpty()) continue;
                        String tokenKey = clean.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
                        // Rarity lines are skipped because the Rarity/Category row above already
                        // shows it.
                        if (tokenKey.equals(canonicalItemName) || clean.matches("^[═─=-]+$") || clean.toLowerCase().startsWith("rarity:") || clean.toLowerCase().startsWith("minecraft:") || clean.toLowerCase().startsWith("item: minecraft:")) continue;

                        String lower = clean.toLowerCase();
                        Component lineComponent;
                        // Branch order decides the style: a token such as "Season 3: Blossom
                        // Crate" contains crate and so gets the crate arrows, not the season
                        // flowers.
                        if (clean.startsWith(">")) {
                            lineComponent = Component.literal("  §8> §7" + clean.substring(1).trim());
                        } else if (lower.contains("crate")) {
                            String stripped = clean.replaceAll("[▶◀►◄]", "").trim();
                            String crateStyled = stripped.replaceAll("(?i)blossom", "§dBlossom").replaceAll("(?i)crate", "§bCrate");
                            lineComponent = Component.literal("§7▶ " + crateStyled + " §7◀");
                        } else if (lower.startsWith("season")) {
                            // Rewrites the leading "Season N", colon optional, to "Season N: "
                            // plus a flower and yellow text, and closes the line with another
                            // flower.
                            lineComponent = Component.literal("§7" + clean.replaceFirst("(?i)season\\s*(\\d+):?", "Season $1: §6❀ §e") + " §6❀");
                        } else if (clean.equalsIgnoreCase("unmodifiable") || clean.equalsIgnoreCase("unbreakable")) {
                            lineComponent = Component.literal("§6✦ §e" + clean);
                        } else {
                            lineComponent = Component.literal("§b• §f" + clean);
                        }
                        renderedLines.addAll(this.font.split(lineComponent, maxTextWidth));
                    }
                }
            }

            // Notes are shown only for misc items, after the lore.
            if (!item.isCrateItem() && !item.notes().isBlank()) {
                renderedLines.addAll(this.font.split(Component.literal("§eNote: §7" + item.notes()), maxTextWidth));
            }

            // Each wrapped line is 10 pixels: 20 lines give 200, and against a 147-pixel view
            // maxScroll becomes 53.
            int totalContentHeight = renderedLines.size() * 10;
            maxScroll = Math.max(0, totalContentHeight - viewHeight);

            // The scissor hides lines scrolled out of the view; the check inside the loop also
            // skips drawing lines wholly outside it.
            g.enableScissor(textX, viewTop, startX + panelWidth - 14, viewBottom);
            int drawY = viewTop - scrollOffset;
            for (FormattedCharSequence line : renderedLines) {
                if (drawY + 10 >= viewTop && drawY <= viewBottom) g.text(this.font, line, textX, drawY, 0xFFFFFFFF);
                drawY += 10;
            }
            g.disableScissor();

            if (maxScroll > 0) {
                // Thumb height is view/content times view, at least 12: for 200 pixels of content
                // in a 147 view it is 108, and it travels 39 pixels as scrollOffset goes from 0 to
                // 53.
                int barX = startX + panelWidth - 12; int barHeight = Math.max(12, (int) ((float) viewHeight / totalContentHeight * viewHeight));
                int barY = viewTop + (int) ((float) scrollOffset / maxScroll * (viewHeight - barHeight));
                g.fill(barX, viewTop, barX + 3, viewBottom, 0xFF2A153A); g.fill(barX, barY, barX + 3, barY + barHeight, 0xFFAB47BC);
            }

            int navY = startY + panelHeight - 24;
            g.horizontalLine(startX + 10, startX + panelWidth - 10, navY, 0xFF3D1E4E);
            // Shows Crates in every mode except CRATES, which matches where Tab leads.
            String catLabel = (currentCategory == ViewCategory.CRATES) ? "§6[Tab] §7Misc" : "§6[Tab] §7Crates";
            String drawerLabel = isDrawerOpen ? "§b[C] §7Close Tree" : "§b[C] §7Open Tree";
            g.centeredText(this.font, Component.literal("§e[A/D] §7Item   " + catLabel + "   §e[Drag] §7Move"), startX + (panelWidth / 2), navY + 3, 0xFFFFFFFF);
            g.centeredText(this.font, Component.literal(drawerLabel + "   §e[Ctrl+Scroll] §7Scale   §e[Scroll] §7Lore   §e[R] §7Reset"), startX + (panelWidth / 2), navY + 12, 0xFF888888);
        }
        g.pose().popMatrix();
    }

    // Returns the id after the first "minecraft:" in the description, or "" if none
    private String extractBaseMinecraftItem(String rawDesc) {
        // Matching ignores case and returns the id as written: "Base: minecraft:DIAMOND_SWORD"
        // gives "DIAMOND_SWORD".
        if (rawDesc == null || rawDesc.isBlank()) return "";
        Matcher m = Pattern.compile("(?i)minecraft:([a-z0-9_]+)").matcher(rawDesc);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Draws the drawer at negative local x and rebuilds drawerClickables; each tree mode runs two
     * passes over the same rows, one summing heights to set drawerMaxScroll and one drawing, so
     * both passes must filter and expand alike.
     */
    private void renderCrateDrawer(GuiGraphicsExtractor g, float localMouseX, float localMouseY) {
        if (!isDrawerOpen) return;
        // Rebuilt from scratch each frame, so every row's action captures the state it was drawn
        // with.
        drawerClickables.clear();

        int drawerX = -drawerWidth - 4;
        int drawerY = 0;
        g.fill(drawerX, drawerY, drawerX + drawerWidth, drawerY + panelHeight, 0xFF14071D);
        g.outline(drawerX, drawerY, drawerWidth, panelHeight, 0xFF4A1A5E);

        // This geometry is repeated in mouseClicked's search-box test; change both together.
        int searchX = drawerX + 6; int searchY = 20;
        int searchW = drawerWidth - 12; int searchH = 14;
        if (searchBox != null) {
            searchBox.setPosition(searchX, searchY); searchBox.setWidth(searchW);
            // The mouse is passed as 0,0, so the field shows no hover from the real cursor.
            searchBox.extractRenderState(g, 0, 0, 0);
        }

        // Matched against lowercased item names and against ids as stored, so an id containing
        // capitals never matches.
        String filterQuery = (searchBox != null) ? searchBox.getValue().trim().toLowerCase() : "";
        boolean isFiltering = !filterQuery.isEmpty();

        int modeY = searchY + 18;
        // Four modes over 192 pixels give 48-pixel buttons; with other counts, integer division
        // can leave a few pixels unused at the right.
        ViewCategory[] modes = ViewCategory.values(); int modeW = (drawerWidth - 8) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            ViewCategory mode = modes[i]; int mx = drawerX + 4 + i * modeW; boolean isSelected = (currentCategory == mode);
            int bg = isSelected ? 0xFF692A82 : 0xFF220D30;
            g.fill(mx, modeY, mx + modeW - 1, modeY + 13, bg); g.outline(mx, modeY, modeW - 1, 13, isSelected ? 0xFFBA68C8 : 0xFF3D1650);
            String color = isSelected ? "§f§l" : "§7";
            String label = switch (mode) { case CRATES -> "Crates"; case MISC -> "Misc"; case TAGS -> "Tags"; case COLLECTION -> "Collect"; };
            g.centeredText(this.font, Component.literal(color + label), mx + modeW / 2, modeY + 3, 0xFFFFFFFF);
            // Switching mode resets the drawer scroll and rebuilds items for the new category.
            drawerClickables.add(new ClickableRow(mx, modeY, modeW, 13, () -> { currentCategory = mode; drawerScrollOffset = 0; updateItemList(); }));
        }

        int tabY = modeY + 16;
        // Local y layout: search at 20, modes at 38, tabs at 54, list from 74 to 214, so the list
        // view is 140 pixels tall.
        int viewTop = tabY + 20; int viewBottom = panelHeight - 6; int viewHeight = viewBottom - viewTop;
        int totalHeight = 0; int currentY = viewTop - drawerScrollOffset;

        if (currentCategory == ViewCategory.CRATES) {
            CrateTab[] tabs = CrateTab.values(); int tabW = (drawerWidth - 8) / tabs.length;
            for (int i = 0; i < tabs.length; i++) {
                CrateTab tab = tabs[i]; int tx = drawerX + 4 + i * tabW; boolean isSelected = (selectedTab == tab);
                int tabBg = isSelected ? 0xFF692A82 : 0xFF220D30;
                g.fill(tx, tabY, tx + tabW - 1, tabY + 14, tabBg); g.outline(tx, tabY, tabW - 1, 14, isSelected ? 0xFFBA68C8 : 0xFF3D1650);
                String color = isSelected ? "§f" : "§7"; g.centeredText(this.font, Component.literal(color + tab.label()), tx + tabW / 2, tabY + 3, 0xFFFFFFFF);
                // A tab click keeps expandedCrateId, so a crate left open is still open when its
                // tab is shown again.
                drawerClickables.add(new ClickableRow(tx, tabY, tabW, 14, () -> { selectedTab = tab; drawerScrollOffset = 0; }));
            }
            g.horizontalLine(drawerX + 4, drawerX + drawerWidth - 4, tabY + 16, 0xFF3D1650);

            // Crates whose crateType matches no tab label appear on no tab.
            List<CrateEntry> filteredCrates = DatabaseManager.CRATES.values().stream().filter(c -> c.crateType().equalsIgnoreCase(selectedTab.label())).toList();
            for (CrateEntry crate : filteredCrates) {
                // While a query is set, a crate is kept when any item name or id matches or its
                // own name matches, in which case it may list no items, and every kept crate is
                // forced open.
                List<ItemEntry> visibleItems = isFiltering ? crate.items().stream().filter(it -> it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList() : crate.items();
                if (isFiltering && visibleItems.isEmpty() && !crate.name().toLowerCase().contains(filterQuery)) continue;
                boolean isExpanded = isFiltering || crate.id() == expandedCrateId;
                // 12 pixels per header plus 10 per shown item: two crates, one open with 5 items,
                // give 12 + 12 + 50 = 74.
                totalHeight += 12; if (isExpanded) totalHeight += visibleItems.size() * 10;
            }
            drawerMaxScroll = Math.max(0, totalHeight - viewHeight);
            g.enableScissor(drawerX + 4, viewTop, drawerX + drawerWidth - 4, viewBottom);
            for (CrateEntry crate : filteredCrates) {
                List<ItemEntry> visibleItems = isFiltering ? crate.items().stream().filter(it -> it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList() : crate.items();
                if (isFiltering && visibleItems.isEmpty() && !crate.name().toLowerCase().contains(filterQuery)) continue;
                boolean isExpanded = isFiltering || crate.id() == expandedCrateId;
                Component baseHeader = crate.getFormattedHeader(isExpanded); int count = visibleItems.size(); Component countComp = Component.literal(" §8(" + count + ")");

                int maxHeaderWidth = 180; MutableComponent crateHeaderComp = Component.empty();
                // Width is measured on the plain text plus the count; when over 180, only the
                // header is cut, so the count always stays visible.
                if (this.font.width(baseHeader.getString() + " (" + count + ")") > maxHeaderWidth) {
                    int available = maxHeaderWidth - this.font.width(countComp); crateHeaderComp.append(truncateComponent(baseHeader, available)).append(countComp);
                } else { crateHeaderComp.append(baseHeader).append(countComp); }

                // A row is drawn only when at least part of it lies inside 74..214 in local y; the
                // scissor trims the rest.
                if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                    g.text(this.font, crateHeaderComp, drawerX + 6, currentY, 0xFFFFFFFF);
                }
                // Header clicks toggle only when no query is set, since a query forces every crate
                // open.
                addListRow(drawerX + 4, currentY, drawerWidth - 8, 12, viewTop, viewBottom, () -> { if(!isFiltering) expandedCrateId = expandedCrateId == crate.id() ? -1 : crate.id(); });
                currentY += 12;

                if (isExpanded) {
                    for (ItemEntry item : visibleItems) {
                        if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                            // Marks the row whose id matches the item on the card.
                            boolean isCurrent = !items.isEmpty() && currentIndex < items.size() && items.get(currentIndex).id().equals(item.id());
                            // localMouseY is in the same local space as currentY, which already
                            // includes the scroll, so the hover test needs no extra correction.
                            boolean isHovered = localMouseX >= drawerX + 4 && localMouseX <= drawerX + drawerWidth - 4 && localMouseY >= currentY - 1 && localMouseY < currentY + 10;
                            if (isCurrent) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x55BA68C8); }
                            else if (isHovered) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x35FFFFFF); }

                            boolean owned = CollectionManager.isOwned(item.id());
                            String statusIcon = owned ? "§a✔ " : "§8• ";
                            String prefix = isCurrent ? "  §e▶ " : "  " + statusIcon;

                            Component nameComp = (item.rawData() != null && !item.rawData().isBlank()) ? RawDataParser.parseCustomName(item.rawData(), item.itemName()) : Component.literal(getRarityColor(item.rarityHuman()) + item.itemName());
                            // The current row drops its parsed styling and is drawn as bold white
                            // plain text.
                            if (isCurrent) { nameComp = Component.literal("§f§l" + nameComp.getString()); }

                            MutableComponent itemRowComp = Component.literal(prefix).append(nameComp);
                            int availableTextWidth = drawerWidth - 24;
                            // Rows wider than 176 pixels are cut to 168 and given "..".
                            if (this.font.width(itemRowComp) > availableTextWidth) {
                                String clipped = this.font.substrByWidth(itemRowComp, availableTextWidth - 8).getString();
                                g.text(this.font, Component.literal(clipped + ".."), drawerX + 8, currentY, 0xFFFFFFFF);
                            } else {
                                g.text(this.font, itemRowComp, drawerX + 8, currentY, 0xFFFFFFFF);
                            }
                        }
                        // The click area is cut to the list's view, like the drawing, so a row
                        // scrolled out of it takes no click.
                        addListRow(drawerX + 8, currentY, drawerWidth - 12, 10, viewTop, viewBottom, () -> {
                            // Picking a crate item moves the card to CRATES and finds the item by
                            // id; if it is not found, currentIndex keeps whatever value the
                            // rebuild left.
                            currentCategory = ViewCategory.CRATES; updateItemList();
                            for (int idx = 0; idx < items.size(); idx++) { if (items.get(idx).id().equals(item.id())) { currentIndex = idx; scrollOffset = 0; break; } }
                        });
                        currentY += 10;
                    }
                }
            }
            g.disableScissor();
        } else if (currentCategory == ViewCategory.MISC) {
            MiscTab[] tabs = MiscTab.values(); int tabW = (drawerWidth - 8) / tabs.length;
            for (int i = 0; i < tabs.length; i++) {
                MiscTab tab = tabs[i]; int tx = drawerX + 4 + i * tabW; boolean isSelected = (selectedMiscTab == tab);
                int tabBg = isSelected ? 0xFF692A82 : 0xFF220D30;
                g.fill(tx, tabY, tx + tabW - 1, tabY + 14, tabBg); g.outline(tx, tabY, tabW - 1, 14, isSelected ? 0xFFBA68C8 : 0xFF3D1650);
                String color = isSelected ? "§f" : "§7"; g.centeredText(this.font, Component.literal(color + tab.label()), tx + tabW / 2, tabY + 3, 0xFFFFFFFF);
                drawerClickables.add(new ClickableRow(tx, tabY, tabW, 14, () -> { selectedMiscTab = tab; drawerScrollOffset = 0; }));
            }
            g.horizontalLine(drawerX + 4, drawerX + drawerWidth - 4, tabY + 16, 0xFF3D1650);

            List<MiscGroupEntry> filteredGroups = DatabaseManager.MISC_GROUPS.values().stream().filter(entry -> {
                // Groups without a usable groupType land on Unsorted.
                if (selectedMiscTab == MiscTab.UNSORTED) { return entry.groupType() == null || entry.groupType().isBlank() || entry.groupType().equalsIgnoreCase("Unsorted") || entry.groupType().equalsIgnoreCase("None") || entry.groupType().equalsIgnoreCase("null"); }
                // Any other groupType that matches no tab label shows on no tab.
                return selectedMiscTab.label().equalsIgnoreCase(entry.groupType());
            }).toList();

            for (MiscGroupEntry group : filteredGroups) {
                List<ItemEntry> visibleItems = isFiltering ? group.items().stream().filter(it -> it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList() : group.items();
                if (isFiltering && visibleItems.isEmpty() && !group.name().toLowerCase().contains(filterQuery)) continue;
                boolean isExpanded = isFiltering || group.id() == expandedMiscGroupId;
                totalHeight += 12; if (isExpanded) totalHeight += visibleItems.size() * 10;
            }
            drawerMaxScroll = Math.max(0, totalHeight - viewHeight);
            g.enableScissor(drawerX + 4, viewTop, drawerX + drawerWidth - 4, viewBottom);
            for (MiscGroupEntry group : filteredGroups) {
                List<ItemEntry> visibleItems = isFiltering ? group.items().stream().filter(it -> it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList() : group.items();
                if (isFiltering && visibleItems.isEmpty() && !group.name().toLowerCase().contains(filterQuery)) continue;
                boolean isExpanded = isFiltering || group.id() == expandedMiscGroupId;
                Component arrowComp = Component.literal(isExpanded ? "§d▼ " : "§8▶ ");
                Component baseHeader = group.getFormattedHeader(); int count = visibleItems.size(); Component countComp = Component.literal(" §8(" + count + ")");
                // The title gets whatever is left of 180 pixels after the arrow and the count, so
                // the count always fits.
                int maxTitleWidth = 180 - this.font.width(arrowComp) - this.font.width(countComp);
                MutableComponent groupRowComp = Component.empty(); groupRowComp.append(arrowComp);
                if (this.font.width(baseHeader) > maxTitleWidth) { groupRowComp.append(truncateComponent(baseHeader, maxTitleWidth)); } else { groupRowComp.append(baseHeader); }
                groupRowComp.append(countComp);

                if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                    g.text(this.font, groupRowComp, drawerX + 6, currentY, 0xFFFFFFFF);
                }
                // As with crates, header clicks do nothing while a query is set.
                addListRow(drawerX + 4, currentY, drawerWidth - 8, 12, viewTop, viewBottom, () -> { if(!isFiltering) expandedMiscGroupId = expandedMiscGroupId == group.id() ? -1 : group.id(); });
                currentY += 12;

                if (isExpanded) {
                    for (ItemEntry item : visibleItems) {
                        if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                            boolean isCurrent = !items.isEmpty() && currentIndex < items.size() && items.get(currentIndex).id().equals(item.id());
                            boolean isHovered = localMouseX >= drawerX + 4 && localMouseX <= drawerX + drawerWidth - 4 && localMouseY >= currentY - 1 && localMouseY < currentY + 10;
                            if (isCurrent) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x55BA68C8); }
                            else if (isHovered) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x35FFFFFF); }

                            boolean owned = CollectionManager.isOwned(item.id());
                            String statusIcon = owned ? "§a✔ " : "§8• ";
                            String prefix = isCurrent ? "  §e▶ " : "  " + statusIcon;

                            Component miscNameComp = (item.rawData() != null && !item.rawData().isBlank())
                                    ? RawDataParser.parseCustomName(item.rawData(), item.itemName())
                                    : Component.literal(getRarityColor(item.rarityHuman()) + item.itemName());
                            if (isCurrent) miscNameComp = Component.literal("§f§l" + miscNameComp.getString());

                            MutableComponent miscRowComp = Component.literal(prefix).append(miscNameComp);
                            int availableTextWidth = drawerWidth - 24;

                            if (this.font.width(miscRowComp) > availableTextWidth) {
                                String clipped = this.font.substrByWidth(miscRowComp, availableTextWidth - 8).getString();
                                g.text(this.font, Component.literal(clipped + ".."), drawerX + 8, currentY, 0xFFFFFFFF);
                            } else {
                                g.text(this.font, miscRowComp, drawerX + 8, currentY, 0xFFFFFFFF);
                            }
                        }
                        addListRow(drawerX + 8, currentY, drawerWidth - 12, 10, viewTop, viewBottom, () -> {
                            // Same lookup as for crates, but switching the card to MISC.
                            currentCategory = ViewCategory.MISC; updateItemList();
                            for (int idx = 0; idx < items.size(); idx++) { if (items.get(idx).id().equals(item.id())) { currentIndex = idx; scrollOffset = 0; break; } }
                        });
                        currentY += 10;
                    }
                }
            }
            g.disableScissor();
        } else if (currentCategory == ViewCategory.TAGS) {
            TagCategory[] tagCats = TagCategory.values();
            // One full-width button: each click moves to the next category by ordinal, wrapping to
            // the first, and closes any open tag.
            int catBtnW = drawerWidth - 8;
            g.fill(drawerX + 4, tabY, drawerX + 4 + catBtnW, tabY + 14, 0xFF692A82); g.outline(drawerX + 4, tabY, catBtnW, 14, 0xFFBA68C8);
            g.centeredText(this.font, Component.literal("§e◀ §f" + selectedTagCategory.label() + " §e▶"), drawerX + 4 + catBtnW / 2, tabY + 3, 0xFFFFFFFF);
            drawerClickables.add(new ClickableRow(drawerX + 4, tabY, catBtnW, 14, () -> {
                int nextIdx = (selectedTagCategory.ordinal() + 1) % tagCats.length;
                selectedTagCategory = tagCats[nextIdx]; expandedTagName = null; drawerScrollOffset = 0;
            }));
            g.horizontalLine(drawerX + 4, drawerX + drawerWidth - 4, tabY + 16, 0xFF3D1650);

            // Tag rows search crate and misc items together, in the same order updateItemList uses
            // for TAGS.
            List<ItemEntry> allItems = new ArrayList<>(); allItems.addAll(DatabaseManager.CRATE_ITEMS.values()); allItems.addAll(DatabaseManager.MISC_ITEMS.values());
            for (String tag : selectedTagCategory.tags()) {
                // Only items carrying the tag are listed, narrowed further by any query; while a
                // query is set, tags with no matching item are hidden, and a tag is never kept for
                // its own name.
                List<ItemEntry> matching = allItems.stream().filter(it -> it.hasTag(tag)).filter(it -> !isFiltering || it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList();
                if (isFiltering && matching.isEmpty()) continue;
                boolean isExpanded = isFiltering || tag.equalsIgnoreCase(expandedTagName);
                totalHeight += 12; if (isExpanded) totalHeight += matching.size() * 10;
            }
            drawerMaxScroll = Math.max(0, totalHeight - viewHeight);
            g.enableScissor(drawerX + 4, viewTop, drawerX + drawerWidth - 4, viewBottom);
            for (String tag : selectedTagCategory.tags()) {
                List<ItemEntry> matching = allItems.stream().filter(it -> it.hasTag(tag)).filter(it -> !isFiltering || it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery)).toList();
                if (isFiltering && matching.isEmpty()) continue;
                boolean isExpanded = isFiltering || tag.equalsIgnoreCase(expandedTagName);
                String arrow = isExpanded ? "§d▼ " : "§8▶ ";
                // Tag rows are plain text and are not truncated.
                String rowText = arrow + "§b" + tag + " §8(" + matching.size() + ")";
                if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                    g.text(this.font, Component.literal(rowText), drawerX + 6, currentY, 0xFFFFFFFF);
                }
                addListRow(drawerX + 4, currentY, drawerWidth - 8, 12, viewTop, viewBottom, () -> { if(!isFiltering) expandedTagName = tag.equalsIgnoreCase(expandedTagName) ? null : tag; });
                currentY += 12;
                if (isExpanded) {
                    for (ItemEntry item : matching) {
                        if (currentY + 10 >= viewTop && currentY <= viewBottom) {
                            boolean isCurrent = !items.isEmpty() && currentIndex < items.size() && items.get(currentIndex).id().equals(item.id());
                            boolean isHovered = localMouseX >= drawerX + 4 && localMouseX <= drawerX + drawerWidth - 4 && localMouseY >= currentY - 1 && localMouseY < currentY + 10;
                            if (isCurrent) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x55BA68C8); }
                            else if (isHovered) { g.fill(drawerX + 6, currentY - 1, drawerX + drawerWidth - 6, currentY + 10, 0x35FFFFFF); }
                            // § codes are stripped from the name, then one rarity colour is
                            // applied to all of it.
                            String cleanName = item.itemName().replaceAll("(?i)§[0-9a-fk-or]", "").trim();
                            String rarityColor = getRarityColor(item.rarityHuman());
                            boolean owned = CollectionManager.isOwned(item.id());
                            String statusIcon = owned ? "§a✔ " : "§8• ";
                            String prefix = isCurrent ? "  §e▶ " : "  " + statusIcon;
                            String textFormat = isCurrent ? "§f§l" : rarityColor;

                            int availableTextWidth = drawerWidth - 24;
                            if (this.font.width(prefix + textFormat + cleanName) > availableTextWidth) {
                                // Drops one character at a time until name plus ".." fits in 176
                                // pixels, but keeps at least 3 characters even if still too wide.
                                while (cleanName.length() > 3 && this.font.width(prefix + textFormat + cleanName + "..") > availableTextWidth) { cleanName = cleanName.substring(0, cleanName.length() - 1); }
                                cleanName += "..";
                            }
                            g.text(this.font, Component.literal(prefix + textFormat + cleanName), drawerX + 8, currentY, 0xFFFFFFFF);
                        }
                        addListRow(drawerX + 8, currentY, drawerWidth - 12, 10, viewTop, viewBottom, () -> {
                            // Replaces items with every crate and misc item without a rebuild, so
                            // the lookup below always finds the clicked item; currentCategory
                            // stays TAGS.
                            items.clear(); items.addAll(allItems);
                            for (int idx = 0; idx < items.size(); idx++) { if (items.get(idx).id().equals(item.id())) { currentIndex = idx; scrollOffset = 0; break; } }
                        });
                        currentY += 10;
                    }
                }
            }
            g.disableScissor();
        } else if (currentCategory == ViewCategory.COLLECTION) {
            // The progress bar counts every crate and misc item, while the list below shows only
            // crates and their items.
            List<ItemEntry> allItems = new ArrayList<>(); allItems.addAll(DatabaseManager.CRATE_ITEMS.values()); allItems.addAll(DatabaseManager.MISC_ITEMS.values());
            int totalCount = allItems.size(); int ownedCount = 0; for (ItemEntry it : allItems) { if (CollectionManager.isOwned(it.id())) ownedCount++; }
            // The percentage is truncated: 50 owned of 200 gives 25, and 1 of 3 gives 33.
            int percent = totalCount > 0 ? (int) ((float) ownedCount / totalCount * 100) : 0;

            g.fill(drawerX + 4, tabY, drawerX + drawerWidth - 4, tabY + 14, 0xFF220D30); g.outline(drawerX + 4, tabY, drawerWidth - 8, 14, 0xFF4A1A5E);
            // Fills the 188-pixel inner width in proportion, so 50 of 200 gives 47 pixels;
            // Math.max keeps an empty database from dividing by zero.
            int barWidth = (int) ((float) ((drawerWidth - 12) * ownedCount) / Math.max(1, totalCount));
            if (barWidth > 0) g.fill(drawerX + 6, tabY + 2, drawerX + 6 + barWidth, tabY + 12, 0xAA8E24AA);
            g.centeredText(this.font, Component.literal("§6" + ownedCount + "§7/§f" + totalCount + " §e(" + percent + "%)"), drawerX + drawerWidth / 2, tabY + 3, 0xFFFFFFFF);

            int filterY = tabY + 17;
            CollectionFilter[] filters = CollectionFilter.values(); int filterW = (drawerWidth - 8) / filters.length;
            for (int i = 0; i < filters.length; i++) {
                CollectionFilter f = filters[i]; int fx = drawerX + 4 + i * filterW; boolean isSelected = (collectionFilter == f);
                int fBg = isSelected ? 0xFF692A82 : 0xFF220D30;
                g.fill(fx, filterY, fx + filterW - 1, filterY + 13, fBg); g.outline(fx, filterY, filterW - 1, 13, isSelected ? 0xFFBA68C8 : 0xFF3D1650);
                String color = isSelected ? "§f§l" : "§7"; g.centeredText(this.font, Component.literal(color + f.label()), fx + filterW / 2, filterY + 3, 0xFFFFFFFF);
                // Changing the filter also rebuilds items, so A/D paging follows the same owned or
                // missing subset.
                drawerClickables.add(new ClickableRow(fx, filterY, filterW, 13, () -> { collectionFilter = f; drawerScrollOffset = 0; updateItemList(); }));
            }

            // The list starts at local y 87, below the filter row, so this view is 127 pixels tall
            // instead of 140.
            int collViewTop = filterY + 16; int collViewHeight = viewBottom - collViewTop;

            List<CrateEntry> allCrates = new ArrayList<>(DatabaseManager.CRATES.values());

            for (CrateEntry crate : allCrates) {
                List<ItemEntry> crateMatching = crate.items().stream().filter(it -> {
                    boolean owned = CollectionManager.isOwned(it.id());
                    if (collectionFilter == CollectionFilter.OWNED && !owned) return false;
                    if (collectionFilter == CollectionFilter.MISSING && owned) return false;
                    return !isFiltering || it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery);
                }).toList();
                // With no query and filter ALL, crates with no items still show; otherwise empty
                // ones are hidden.
                if (crateMatching.isEmpty() && (isFiltering || collectionFilter != CollectionFilter.ALL)) continue;
                boolean isExpanded = isFiltering || crate.id() == expandedCollectionCrateId;
                totalHeight += 12; if (isExpanded) totalHeight += crateMatching.size() * 10;
            }
            drawerMaxScroll = Math.max(0, totalHeight - collViewHeight);
            g.enableScissor(drawerX + 4, collViewTop, drawerX + drawerWidth - 4, viewBottom);
            int currentDrawY = collViewTop - drawerScrollOffset;
            for (CrateEntry crate : allCrates) {
                // The header count covers all of the crate's items, not only the filtered ones.
                int crateOwned = 0; for (ItemEntry it : crate.items()) if (CollectionManager.isOwned(it.id())) crateOwned++;
                List<ItemEntry> crateMatching = crate.items().stream().filter(it -> {
                    boolean owned = CollectionManager.isOwned(it.id());
                    if (collectionFilter == CollectionFilter.OWNED && !owned) return false;
                    if (collectionFilter == CollectionFilter.MISSING && owned) return false;
                    return !isFiltering || it.itemName().toLowerCase().contains(filterQuery) || it.id().contains(filterQuery);
                }).toList();
                if (crateMatching.isEmpty() && (isFiltering || collectionFilter != CollectionFilter.ALL)) continue;
                boolean isExpanded = isFiltering || crate.id() == expandedCollectionCrateId;
                String arrow = isExpanded ? "§d▼ " : "§8▶ ";
                // Green only when every item is owned and the crate has at least one.
                String compColor = (crateOwned == crate.items().size() && !crate.items().isEmpty()) ? "§a" : "§e";
                String crateHeader = arrow + "§f" + crate.name() + " " + compColor + "(" + crateOwned + "/" + crate.items().size() + ")";
                // Removes one character at a time until the header plus "..." fits in 180 pixels,
                // keeping at least 5.
                if (this.font.width(crateHeader) > 180) { while (crateHeader.length() > 5 && this.font.width(crateHeader + "...") > 180) crateHeader = crateHeader.substring(0, crateHeader.length() - 1); crateHeader += "..."; }

                if (currentDrawY + 10 >= collViewTop && currentDrawY <= viewBottom) {
                    g.text(this.font, Component.literal(crateHeader), drawerX + 6, currentDrawY, 0xFFFFFFFF);
                }
                addListRow(drawerX + 4, currentDrawY, drawerWidth - 8, 12, collViewTop, viewBottom, () -> { if (!isFiltering) expandedCollectionCrateId = expandedCollectionCrateId == crate.id() ? -1 : crate.id(); });
                currentDrawY += 12;

                if (isExpanded) {
                    for (ItemEntry item : crateMatching) {
                        if (currentDrawY + 10 >= collViewTop && currentDrawY <= viewBottom) {
                            boolean isCurrent = !items.isEmpty() && currentIndex < items.size() && items.get(currentIndex).id().equals(item.id());
                            boolean isHovered = localMouseX >= drawerX + 4 && localMouseX <= drawerX + drawerWidth - 4 && localMouseY >= currentDrawY - 1 && localMouseY < currentDrawY + 10;
                            if (isCurrent) { g.fill(drawerX + 6, currentDrawY - 1, drawerX + drawerWidth - 6, currentDrawY + 10, 0x55BA68C8); }
                            else if (isHovered) { g.fill(drawerX + 6, currentDrawY - 1, drawerX + drawerWidth - 6, currentDrawY + 10, 0x35FFFFFF); }
                            boolean owned = CollectionManager.isOwned(item.id());
                            String statusIcon = owned ? "§a✔ " : "§8• ";
                            String prefix = isCurrent ? "  §e▶ " : "  " + statusIcon;
                            String textFormat = isCurrent ? "§f§l" : getRarityColor(item.rarityHuman());
                            String cleanName = item.itemName().replaceAll("(?i)§[0-9a-fk-or]", "").trim();
                            int availableTextWidth = drawerWidth - 24;
                            if (this.font.width(prefix + textFormat + cleanName) > availableTextWidth) { while (cleanName.length() > 3 && this.font.width(prefix + textFormat + cleanName + "..") > availableTextWidth) { cleanName = cleanName.substring(0, cleanName.length() - 1); } cleanName += ".."; }
                            g.text(this.font, Component.literal(prefix + textFormat + cleanName), drawerX + 8, currentDrawY, 0xFFFFFFFF);
                        }
                        addListRow(drawerX + 8, currentDrawY, drawerWidth - 12, 10, collViewTop, viewBottom, () -> {
                            // No category change and no rebuild: the row's item already passed the
                            // same owned filter as items, so the lookup finds it.
                            for (int idx = 0; idx < items.size(); idx++) { if (items.get(idx).id().equals(item.id())) { currentIndex = idx; scrollOffset = 0; break; } }
                        });
                        currentDrawY += 10;
                    }
                }
            }
            g.disableScissor();
            // Points the scrollbar below at the collection view's top and height.
            viewTop = collViewTop; viewHeight = collViewHeight;
        }

        if (drawerMaxScroll > 0) {
            // Drawer thumb: proportional, at least 10 tall, sized against the list's view (the
            // collection's starts below its filter row).
            int barX = drawerX + drawerWidth - 3; int barHeight = Math.max(10, (int) ((float) viewHeight / totalHeight * viewHeight));
            // The thumb sits at the scroll fraction of the free track: offset 30 of max 60, in a
            // 140 view with a 40-pixel thumb, puts it 50 pixels down.
            int barY = viewTop + (int) ((float) drawerScrollOffset / drawerMaxScroll * (viewHeight - barHeight));
            g.fill(barX, viewTop, barX + 2, viewBottom, 0xFF220D30); g.fill(barX, barY, barX + 2, barY + barHeight, 0xFF8E24AA);
        }
    }

    /** Records a list row's click area, cut to the part of it inside the list's clipped view. */
    private void addListRow(int x, int y, int w, int h, int viewTop, int viewBottom, Runnable action) {
        // Clips the row to the view: a 12-pixel header at y 70 with viewTop 74 becomes y 74 with
        // height 8; rows wholly outside add nothing.
        int top = Math.max(y, viewTop); int bottom = Math.min(y + h, viewBottom);
        if (top < bottom) drawerClickables.add(new ClickableRow(x, top, w, bottom - top, action));
    }

    /**
     * The box is registered as a widget for input, while renderCrateDrawer positions it in drawer
     * space and draws it each frame.
     */
    @Override
    protected void init() {
        super.init();
        this.searchBox = new EditBox(this.font, 0, 0, drawerWidth - 12, 14, Component.literal("Search..."));
        this.searchBox.setHint(Component.literal("§8Search items..."));
        // Limits the query to 32 characters.
        this.searchBox.setMaxLength(32);
        // Any change to the text resets the drawer scroll, since the filtered tree's height
        // changes.
        this.searchBox.setResponder((s) -> { drawerScrollOffset = 0; });
        this.addWidget(this.searchBox);
    }

    /**
     * Maps a rarity name, ignoring case and surrounding spaces, to a formatting code; unknown
     * names get §e and null gets §7.
     */
    private String getRarityColor(String rarity) {
        if (rarity == null) return "§7";
        return switch (rarity.trim().toUpperCase()) {
            case "EXOTIC" -> "§c"; case "LEGENDARY" -> "§6"; case "MYTHIC" -> "§d";
            case "EPIC" -> "§5"; case "RARE" -> "§b"; case "UNCOMMON" -> "§a"; case "COMMON" -> "§f"; default -> "§e";
        };
    }

    private static String formatColors(String text) {
        if (text == null) return "";
        return text.replace('&', '§');
    }

    /**
     * Cuts a styled component to fit maxWidth including two trailing dots, keeping each piece's
     * style; if even the dots do not fit, the component is returned uncut.
     */
    private Component truncateComponent(Component comp, int maxWidth) {
        if (this.font.width(comp) <= maxWidth) return comp;
        int targetWidth = maxWidth - this.font.width("..");
        if (targetWidth <= 0) return comp;
        MutableComponent truncated = Component.empty();
        comp.visit((style, text) -> {
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // A § and the character after it are copied as one piece and never measured alone,
                // so a format code is never split.
                if (chars[i] == '§' && i + 1 < chars.length) { truncated.append(Component.literal("§" + chars[i+1])); i++; }
                else {
                    String ch = String.valueOf(chars[i]);
                    // Measures the plain text so far plus this character; returning a value stops
                    // the visit at the first character that would overflow.
                    if (this.font.width(truncated.getString() + ch) > targetWidth) return Optional.of(true);
                    truncated.append(Component.literal(ch).setStyle(style));
                }
            }
            return Optional.empty();
        }, Style.EMPTY);
        return truncated.append(Component.literal(".."));
    }
}
