/*
 * Small builders the menus share: text components in one colour, named items with lore, and the
 * short forms the screens show for a price multiplier and a restock time.
 */
package studio.quadanor.fairtrade.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Item and text helpers for {@link GuiManager} and {@link GuiListener}. */
public final class Items {

    private Items() {
    }

    /** A text component in one colour, for titles, item names, lore lines and chat. */
    public static Component text(String text, NamedTextColor color) {
        return Component.text(text, color);
    }

    public static ItemStack button(Material material, String name, NamedTextColor color) {
        return button(material, name, color, List.of());
    }

    /** An item whose name is shown in the given colour, with each lore line in gray. */
    public static ItemStack button(Material material, String name, NamedTextColor color, List<String> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(text(name, color));
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(text(line, NamedTextColor.GRAY));
            }
            meta.lore(lines);
        });
        return item;
    }

    /** The multiplier after an "x", so 1.5 gives "x1.5" and the natural price "x1.0". */
    public static String formatMultiplier(double multiplier) {
        return "x" + multiplier;
    }

    /** Hours, minutes and seconds, leaving out the parts that are zero: 5400 gives "1h 30m". */
    public static String formatSeconds(long seconds) {
        StringBuilder sb = new StringBuilder();
        if (seconds >= 3600) {
            sb.append(seconds / 3600).append("h ");
        }
        if (seconds % 3600 >= 60) {
            sb.append(seconds % 3600 / 60).append("m ");
        }
        if (seconds % 60 > 0 || sb.length() == 0) {
            sb.append(seconds % 60).append('s');
        }
        return sb.toString().trim();
    }
}
