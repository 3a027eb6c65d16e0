/*
 * Draws the four admin screens as chest inventories, each tagged with a new GuiHolder that records
 * screen, group, trade key and page for the click handler. Every screen is rebuilt from the
 * TradeStore when it opens, so navigation and edits show current data. GuiListener mirrors the
 * slot positions and the key sort order used here. The main screen lists the fixed groups with
 * counts, the group screen pages sorted trades 45 at a time, the detail screen shows one trade's
 * rule controls, and the bulk screen holds group actions with a pending multiplier.
 */
package studio.quadanor.fairtrade.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studio.quadanor.fairtrade.FairTradePlugin;
import studio.quadanor.fairtrade.trade.TradeEntry;
import studio.quadanor.fairtrade.trade.TradeStore;

/**
 * Builds the admin menus. Four screens, all drill-downs from the trade groups:
 *
 * <ol>
 *   <li>Trade groups</li>
 *   <li>All trades in a group, paged</li>
 *   <li>One trade: toggle, price, stock limit, restock timer</li>
 *   <li>Bulk actions for a whole group</li>
 * </ol>
 */
public final class GuiManager {

    /**
     * GuiListener uses it too when turning a page and a slot into an entry index.
     */
    static final int PAGE_SIZE = 45; // slots 0-44, slots 45-53 are controls

    /** Supported trade groups with a representative item for the menu. */
    private static final Map<String, Material> BUCKETS = new LinkedHashMap<>();

    static {
        BUCKETS.put("armorer", Material.IRON_CHESTPLATE);
        BUCKETS.put("butcher", Material.COOKED_PORKCHOP);
        BUCKETS.put("cartographer", Material.MAP);
        BUCKETS.put("cleric", Material.REDSTONE);
        BUCKETS.put("farmer", Material.WHEAT);
        BUCKETS.put("fisherman", Material.FISHING_ROD);
        BUCKETS.put("fletcher", Material.ARROW);
        BUCKETS.put("leatherworker", Material.LEATHER);
        BUCKETS.put("librarian", Material.BOOK);
        BUCKETS.put("mason", Material.BRICK);
        BUCKETS.put("shepherd", Material.WHITE_WOOL);
        BUCKETS.put("toolsmith", Material.IRON_PICKAXE);
        BUCKETS.put("weaponsmith", Material.IRON_SWORD);
        BUCKETS.put("wandering_trader", Material.LLAMA_SPAWN_EGG);
    }

    private final FairTradePlugin plugin;
    private final TradeStore store;

    public GuiManager(FairTradePlugin plugin, TradeStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** Supported trade-group names, in menu order. */
    public static List<String> bucketNames() {
        // Returns an unmodifiable copy in the map's order, so callers cannot alter the group
        // table.
        return List.copyOf(BUCKETS.keySet());
    }

    /** Capitalized display name for a group, e.g. "wandering_trader" -> "Wandering Trader". */
    public static String pretty(String bucket) {
        StringBuilder sb = new StringBuilder();
        // Each underscore-separated part gets its first letter upper-cased, and the rest of the
        // part is kept as it is.
        for (String part : bucket.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Passing the holder to createInventory ties it to the inventory, and storing the inventory
     * back lets getInventory return it. Every screen opens through here.
     */
    private Inventory create(GuiHolder holder, int size, String title) {
        Inventory inv = Bukkit.createInventory(holder, size,
                Items.text(title, NamedTextColor.DARK_GREEN));
        holder.setInventory(inv);
        return inv;
    }

    // --- Main menu: trade groups ---

    public void openMain(Player player) {
        // The main screen has no group, trade or page, so those are null and 0.
        GuiHolder holder = new GuiHolder(GuiHolder.Type.MAIN, null, null, 0);
        Inventory inv = create(holder, 54, "FairTrade - Trade Groups");

        int slot = 10;
        for (Map.Entry<String, Material> bucket : BUCKETS.entrySet()) {
            String name = bucket.getKey();
            // Counts are read from the store on every open, so reopening after Apply shows fresh
            // numbers.
            int catalogued = store.list(name).size();
            int rules = store.ruleCount(name);
            inv.setItem(slot, Items.button(bucket.getValue(), pretty(name), NamedTextColor.YELLOW, List.of(
                    catalogued + " trades catalogued",
                    rules + " rules active",
                    "",
                    "Click to view trades")));
            // For the 14 groups, slots run 10 to 16, then 17 % 9 == 8 jumps to 19, giving 19 to
            // 25.
            if (++slot % 9 == 8) slot += 2; // skip the border cells between rows
        }

        inv.setItem(48, Items.button(Material.BOOK,
                "FairTrade " + plugin.getDescription().getVersion(),
                NamedTextColor.AQUA, List.of(
                        store.entryCount() + " trades catalogued in total",
                        store.ruleCount() + " rules active",
                        plugin.isPremium() ? "Premium features: ON" : "Premium features: OFF (lite)")));

        inv.setItem(50, Items.button(Material.ANVIL, "Apply rules now", NamedTextColor.GOLD, List.of(
                "Reapplies every rule to all loaded",
                "villagers and wandering traders.")));

        player.openInventory(inv);
    }

    // --- Screen 2: trades within a group ---

    public void openBucket(Player player, String bucket, int page) {
        // Sorting by key keeps slot positions stable between redraws and matches the lookup in
        // handleBucket.
        List<TradeEntry> entries = new ArrayList<>(store.list(bucket));
        entries.sort((a, b) -> a.getKey().compareTo(b.getKey()));

        // Gives the last page index. With 0 trades, (-1)/45 truncates to 0; 45 trades also give 0,
        // and 46 give 1.
        int maxPage = Math.max(0, (entries.size() - 1) / PAGE_SIZE);
        // Out-of-range pages from the arrow buttons are clamped here, so page -1 becomes 0 and
        // anything past the end becomes maxPage.
        page = Math.max(0, Math.min(page, maxPage));

        GuiHolder holder = new GuiHolder(GuiHolder.Type.BUCKET, bucket, null, page);
        Inventory inv = create(holder, 54, "FairTrade - " + pretty(bucket) + " (page " + (page + 1) + ")");

        // Trades fill slots 0 to 44, and trade i sits in slot i - from. For example, on page 1,
        // trade 50 goes in slot 5.
        int from = page * PAGE_SIZE;
        int to = Math.min(entries.size(), from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            inv.setItem(i - from, tradeItem(entries.get(i)));
        }

        // Arrows are drawn only where another page exists. The listener still reacts to those
        // slots, but the clamp keeps the page unchanged.
        if (page > 0) {
            inv.setItem(45, Items.button(Material.ARROW, "Previous page", NamedTextColor.WHITE));
        }
        inv.setItem(48, Items.button(Material.BARRIER, "Back", NamedTextColor.RED));
        inv.setItem(50, Items.button(Material.CHEST_MINECART, "Bulk edit", NamedTextColor.GOLD, List.of(
                "Enable, disable or reprice",
                "every " + pretty(bucket) + " trade at once.")));
        if (page < maxPage) {
            inv.setItem(53, Items.button(Material.ARROW, "Next page", NamedTextColor.WHITE));
        }

        player.openInventory(inv);
    }

    /** Builds the display item for a trade: result stack plus its current rule state. */
    private ItemStack tradeItem(TradeEntry entry) {
        // The lore is rebuilt from the entry's current state and set on the result stack before it
        // is placed.
        ItemStack item = entry.getResult();
        item.editMeta(meta -> {
            List<Component> lore = new ArrayList<>();
            // Ingredients are joined as amount, x and material name, giving for example "Wants:
            // 12xEmerald + 1xBook".
            StringBuilder wants = new StringBuilder("Wants: ");
            List<ItemStack> ingredients = entry.getIngredients();
            for (int i = 0; i < ingredients.size(); i++) {
                if (i > 0) wants.append(" + ");
                wants.append(ingredients.get(i).getAmount()).append('x')
                        .append(prettyMaterial(ingredients.get(i).getType()));
            }
            lore.add(Items.text(wants.toString(), NamedTextColor.GRAY));
            if (!entry.getLevels().isEmpty()) {
                lore.add(Items.text("Villager levels: " + entry.getLevels(), NamedTextColor.GRAY));
            }
            lore.add(Component.empty());
            if (entry.isDisabled()) {
                lore.add(Items.text("DISABLED", NamedTextColor.RED));
            } else {
                lore.add(Items.text("Enabled", NamedTextColor.GREEN));
            }
            // Rule lines appear only when a value differs from natural: a multiplier other than
            // 1.0, or a stock limit or restock time above 0.
            if (entry.getPriceMultiplier() != 1.0) {
                lore.add(Items.text("Price " + Items.formatMultiplier(entry.getPriceMultiplier()), NamedTextColor.GOLD));
            }
            if (entry.getStockLimit() > 0) {
                lore.add(Items.text("Stock limit: " + entry.getStockLimit() + " uses", NamedTextColor.AQUA));
            }
            if (entry.getRestockSeconds() > 0) {
                lore.add(Items.text("Restock timer: " + Items.formatSeconds(entry.getRestockSeconds()), NamedTextColor.AQUA));
            }
            lore.add(Component.empty());
            lore.add(Items.text("Click to edit", NamedTextColor.YELLOW));
            meta.lore(lore);
        });
        return item;
    }

    // --- Screen 3: edit one trade ---

    public void openDetail(Player player, String bucket, String key) {
        // If the trade no longer exists, this falls back to the group's first page instead of
        // drawing an editor.
        TradeEntry entry = store.byKey(bucket, key);
        if (entry == null) {
            openBucket(player, bucket, 0);
            return;
        }
        // Page is 0 because this screen is not paged, and Back from here returns to the first page
        // of the group.
        GuiHolder holder = new GuiHolder(GuiHolder.Type.DETAIL, bucket, key, 0);
        Inventory inv = create(holder, 27, "FairTrade - Edit Trade");

        // Slot 4 is only a preview; handleDetail has no case for it.
        inv.setItem(4, tradeItem(entry)); // preview

        // These slots are the cases handled in handleDetail: 10 toggles, 12 and 14 change the
        // price, 15 sets stock, 16 sets restock, 22 resets and 26 goes back.
        inv.setItem(10, entry.isDisabled()
                ? Items.button(Material.GRAY_DYE, "Trade is DISABLED", NamedTextColor.RED, List.of("Click to enable it again"))
                : Items.button(Material.LIME_DYE, "Trade is enabled", NamedTextColor.GREEN, List.of("Click to disable it")));

        inv.setItem(12, Items.button(Material.RED_CONCRETE, "- price", NamedTextColor.RED,
                List.of("Left click: -0.1", "Shift click: -0.5")));
        inv.setItem(13, Items.button(Material.GOLD_INGOT,
                "Price " + Items.formatMultiplier(entry.getPriceMultiplier()), NamedTextColor.GOLD,
                List.of("Multiplies what the trader asks.", "x1.0 is the natural price.")));
        inv.setItem(14, Items.button(Material.GREEN_CONCRETE, "+ price", NamedTextColor.GREEN,
                List.of("Left click: +0.1", "Shift click: +0.5")));

        inv.setItem(15, Items.button(Material.CHEST,
                entry.getStockLimit() > 0 ? "Stock: " + entry.getStockLimit() + " uses" : "Stock: natural",
                NamedTextColor.AQUA, List.of(
                        "Caps how many times the trade can",
                        "be used before restocking. Premium.",
                        "Left click: +1",
                        "Right click: -1")));
        inv.setItem(16, Items.button(Material.CLOCK,
                entry.getRestockSeconds() > 0
                        ? "Restock: " + Items.formatSeconds(entry.getRestockSeconds())
                        : "Restock: natural",
                NamedTextColor.AQUA, List.of(
                        "Minimum time between restocks.",
                        "Premium.",
                        "Left click: +1m (shift +10m)",
                        "Right click: -1m (shift -10m)")));

        inv.setItem(22, Items.button(Material.MILK_BUCKET, "Reset to natural", NamedTextColor.WHITE,
                List.of("Clears every rule on this trade.")));
        inv.setItem(26, Items.button(Material.BARRIER, "Back", NamedTextColor.RED));

        player.openInventory(inv);
    }

    // --- Screen 4: bulk group actions ---

    public void openBulk(Player player, String bucket, double multiplier) {
        GuiHolder holder = new GuiHolder(GuiHolder.Type.BULK, bucket, null, 0);
        // The pending multiplier lives in the holder so the +/- buttons can read and step it. It
        // reaches the trades only through Apply in slot 22.
        holder.setBulkValue(multiplier);
        Inventory inv = create(holder, 27, "FairTrade - Bulk " + pretty(bucket));

        int count = store.list(bucket).size();
        inv.setItem(10, Items.button(Material.REDSTONE_BLOCK, "Disable all", NamedTextColor.RED,
                List.of("Disables all " + count + " trades.")));
        inv.setItem(11, Items.button(Material.EMERALD_BLOCK, "Enable all", NamedTextColor.GREEN,
                List.of("Re-enables all " + count + " trades.")));

        inv.setItem(14, Items.button(Material.RED_CONCRETE, "-0.1", NamedTextColor.RED));
        // Slot 15 only displays the pending value, and handleBulk has no case for it.
        inv.setItem(15, Items.button(Material.GOLD_INGOT,
                "Set all prices to " + Items.formatMultiplier(multiplier), NamedTextColor.GOLD,
                List.of("Adjust, then click Apply.")));
        inv.setItem(16, Items.button(Material.GREEN_CONCRETE, "+0.1", NamedTextColor.GREEN));
        inv.setItem(22, Items.button(Material.ANVIL, "Apply price to all", NamedTextColor.YELLOW,
                List.of("Sets every " + pretty(bucket) + " trade",
                        "to " + Items.formatMultiplier(multiplier) + ".")));

        inv.setItem(26, Items.button(Material.BARRIER, "Back", NamedTextColor.RED));
        player.openInventory(inv);
    }

    private static String prettyMaterial(Material material) {
        // Enum names are lower-cased first, so IRON_PICKAXE becomes "Iron Pickaxe".
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
