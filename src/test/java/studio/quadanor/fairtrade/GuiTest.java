/*
 * Clicks through the admin menus as an opped player and checks what each screen shows and what
 * each click changes. The screens covered are the group list, a paged group screen, the
 * single-trade editor and the bulk screen. Every test starts from the main menu with one farmer
 * offer of 20 wheat for an emerald catalogued. The helpers read the open top inventory and its
 * GuiHolder, whose type, bucket, page and entry key tell which screen is showing. The store entry
 * is read again after clicks to see what was saved.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.quadanor.fairtrade.gui.GuiHolder;
import studio.quadanor.fairtrade.trade.TradeEntry;

class GuiTest extends PluginHarness {

    private Player admin;
    private Villager farmer;

    @BeforeEach
    void openMenu() {
        farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        admin = server.addPlayer("Admin", true);
        run(admin, "fairtrade");
    }

    private Inventory menu() {
        return admin.getOpenInventory().getTopInventory();
    }

    private GuiHolder holder() {
        return (GuiHolder) menu().getHolder();
    }

    /**
     * The item's name comes first, then its lore lines, all as plain text.
     */
    private List<String> slot(int slot) {
        return text(menu().getItem(slot));
    }

    private TradeEntry entry() {
        return plugin.getStore().list("farmer").get(0);
    }

    @Test
    void groupsScreenShowsEveryGroupTheInfoBookAndApply() {
        List<String> names = new ArrayList<>();
        // Two rows of seven slots, skipping the border columns.
        for (int slot : new int[] {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25}) {
            names.add(slot(slot).get(0));
        }
        // Professions come in alphabetical order with the wandering trader last, which puts Farmer
        // in slot 14.
        assertEquals(List.of("Armorer", "Butcher", "Cartographer", "Cleric", "Farmer", "Fisherman", "Fletcher",
                "Leatherworker", "Librarian", "Mason", "Shepherd", "Toolsmith", "Weaponsmith", "Wandering Trader"), names);
        assertEquals(List.of("Farmer", "1 trades catalogued", "0 rules active", "", "Click to view trades"), slot(14));
        // Slot 48 holds the info book; its lore lines after the title are the totals and the
        // premium state.
        assertEquals(List.of("1 trades catalogued in total", "0 rules active", "Premium features: ON"),
                slot(48).subList(1, 4));

        entry().setPriceMultiplier(1.5);
        // Slot 50 applies the rules on loaded traders: 20 wheat times 1.5 gives 30.
        admin.click(50, true, false);
        assertEquals(List.of("Applied rules: 1 offers updated on loaded traders."), admin.getMessages());
        assertEquals(30, wants(farmer.getRecipes().get(0)));
        // Slot 20 holds the ninth group, so clicking it opens the librarian screen.
        admin.click(20, true, false);
        assertEquals(GuiHolder.Type.BUCKET, holder().getType());
        assertEquals("librarian", holder().getBucket());
    }

    @Test
    void groupScreenPagesSortedTradesAndNavigates() {
        // 45 bread offers, each with its own name, plus the wheat offer make 46 trades, so a
        // second page is needed.
        for (int i = 0; i < 45; i++) {
            MerchantRecipe named = recipe(Material.BREAD, Material.EMERALD, 1);
            Component name = Component.text("Bread " + i);
            named.getResult().editMeta(meta -> meta.displayName(name));
            farmer.acquireTrade(named);
        }
        // Trades are listed sorted by key, which is how the expected key for a slot is found.
        List<String> keys = plugin.getStore().list("farmer").stream().map(TradeEntry::getKey).sorted().toList();
        admin.click(14, true, false);
        assertEquals(0, holder().getPage());
        // Page 0 has no previous-page button in slot 45.
        assertNull(menu().getItem(45));
        assertEquals("Next page", slot(53).get(0));
        admin.click(53, true, false);
        assertEquals(1, holder().getPage());
        assertEquals("Previous page", slot(45).get(0));
        // The last page has no next button, and with 45 trades per page it holds only the 46th
        // trade, in slot 0.
        assertNull(menu().getItem(53));
        assertNull(menu().getItem(1));
        // Clicking the empty next slot on the last page leaves the page as it is.
        admin.click(53, true, false);
        assertEquals(1, holder().getPage());
        admin.click(0, true, false);
        assertEquals(GuiHolder.Type.DETAIL, holder().getType());
        assertEquals(keys.get(45), holder().getEntryKey());

        // From the editor, slot 26 goes back to the group screen, and slot 45 then goes back a
        // page.
        admin.click(26, true, false);
        admin.click(45, true, false);
        assertEquals(0, holder().getPage());
        // Slot 50 on the group screen opens the bulk screen; slot 26 leaves it, and the following
        // click on slot 48 reaches the main menu.
        admin.click(50, true, false);
        assertEquals(GuiHolder.Type.BULK, holder().getType());
        admin.click(26, true, false);
        admin.click(48, true, false);
        assertEquals(GuiHolder.Type.MAIN, holder().getType());
    }

    @Test
    void tradeEditorEditsSavesAndShowsEachRule() {
        // Slot 14 opens the farmer group, and slot 0 opens its only trade in the editor.
        admin.click(14, true, false);
        admin.click(0, true, false);
        // A plain click and then a shift click on slot 14 raise the price from x1.0 to x1.6.
        admin.click(14, true, false);
        admin.click(14, true, true);
        assertEquals("Price x1.6", slot(13).get(0));
        // Further raises stop at x10.0, and lowering on slot 12 stops at x0.1.
        for (int i = 0; i < 25; i++) {
            admin.click(14, true, true);
        }
        assertEquals("Price x10.0", slot(13).get(0));
        for (int i = 0; i < 25; i++) {
            admin.click(12, true, true);
        }
        admin.click(12, true, false);
        assertEquals("Price x0.1", slot(13).get(0));

        // These three clicks on slot 15 end on a stock of 1 use, and the four clicks on slot 16
        // end on a 20 minute restock.
        admin.click(15, true, false);
        admin.click(15, true, true);
        admin.click(15, false, false);
        assertEquals("Stock: 1 uses", slot(15).get(0));
        admin.click(16, true, true);
        admin.click(16, true, false);
        admin.click(16, true, true);
        admin.click(16, false, false);
        assertEquals("Restock: 20m", slot(16).get(0));
        // Slot 10 toggles the trade off; the summary item in slot 4 then lists every rule.
        admin.click(10, true, false);
        assertEquals("Trade is DISABLED", slot(10).get(0));
        assertEquals(List.of("EMERALD", "Wants: 20xWheat", "Villager levels: [1]", "", "DISABLED", "Price x0.1",
                "Stock limit: 1 uses", "Restock timer: 20m", "", "Click to edit"), slot(4));
        // The restock is saved as 1200 seconds, which is the 20 minutes shown.
        assertEquals(1200L, savedTrades().getLong("trades.farmer." + entry().getKey() + ".restockSeconds", 0));

        // Slot 22 resets every rule, leaving the entry with none.
        admin.click(22, true, false);
        assertEquals(List.of("Price x1.0", "Stock: natural", "Restock: natural", "Trade is enabled"),
                List.of(slot(13).get(0), slot(15).get(0), slot(16).get(0), slot(10).get(0)));
        assertFalse(entry().hasRule());
        admin.click(26, true, false);
        assertEquals(GuiHolder.Type.BUCKET, holder().getType());
    }

    @Test
    void bulkScreenDisablesEnablesAndReprices() {
        admin.click(14, true, false);
        // Slot 50 opens the farmer bulk screen. There, slot 10 disables every trade in the group
        // and removes the live offer, and slot 11 enables them again.
        admin.click(50, true, false);
        admin.click(10, true, false);
        assertTrue(entry().isDisabled());
        assertEquals(List.of(), farmer.getRecipes());
        admin.click(11, true, false);
        assertFalse(entry().isDisabled());

        // The removed offer is acquired again so that the price change has a live offer to update.
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // Two clicks on slot 16 and one on slot 14 leave the pending price at x1.1, shown on slot
        // 15.
        admin.click(16, true, false);
        admin.click(16, true, false);
        admin.click(14, true, false);
        assertEquals("Set all prices to x1.1", slot(15).get(0));
        // Slot 22 confirms the change: 20 wheat times 1.1 is 22, and the menu returns to the group
        // screen.
        admin.click(22, true, false);
        assertEquals(List.of("Set all Farmer prices to x1.1 (1 offers updated)."), admin.getMessages());
        assertEquals(22, wants(farmer.getRecipes().get(0)));
        assertEquals(GuiHolder.Type.BUCKET, holder().getType());
    }

    @Test
    void clicksAndDragsMoveNoItems() {
        ItemStack own = new ItemStack(Material.EMERALD, 5);
        admin.getInventory().setItem(0, own);
        // Each click returns false, so it was cancelled: the first is on the info book, the second
        // is a shift click on slot 54, which lies past the 54-slot menu in the player's inventory.
        assertFalse(admin.click(48, true, false));
        assertFalse(admin.click(54, true, true));
        // A drag over one menu slot and one player slot is cancelled too.
        assertFalse(admin.drag(new ItemStack(Material.WHEAT), 1, 55));
        // Nothing moved: the book stays, the player's emeralds stay put, and neither slot the drag
        // covered got an item.
        assertEquals(Material.BOOK, menu().getItem(48).getType());
        assertEquals(own, admin.getInventory().getItem(0));
        assertNull(menu().getItem(1));
        assertNull(admin.getInventory().getItem(1));
    }
}
