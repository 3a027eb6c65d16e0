/*
 * Test harness: a stand-in server in a temporary folder with one world, and the plug-in loaded
 * from its own plugin.yml and enabled as the example start does it.
 */
package studio.quadanor.fairtrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class PluginHarness {

    @TempDir
    protected Path dir;
    protected Server server;
    protected World world;
    protected FairTradePlugin plugin;

    @BeforeEach
    void startServer() {
        server = new Server(dir.toFile());
        world = server.createWorld("world");
        enable(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    protected void enable(ClassLoader loader) {
        plugin = (FairTradePlugin) server.getPluginManager().loadPlugin(loader);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Disables the plug-in, lets its saves finish, and enables a new instance. */
    protected void restart() {
        server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().awaitAsync();
        enable(getClass().getClassLoader());
    }

    protected File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /** Sets a key in the data folder's config.yml, as an admin editing the file would. */
    protected void editConfig(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(path, value);
        config.save(dataFile("config.yml"));
    }

    /** trades.yml as it is on disk once pending saves have finished. */
    protected YamlConfiguration savedTrades() {
        server.getScheduler().awaitAsync();
        return YamlConfiguration.loadConfiguration(dataFile("trades.yml"));
    }

    /** The messages the line's command sends the sender. */
    protected List<String> run(CommandSender sender, String line) {
        int before = sender.getMessages().size();
        server.dispatchCommand(sender, line);
        return new ArrayList<>(sender.getMessages().subList(before, sender.getMessages().size()));
    }

    protected List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    protected Villager villager(Villager.Profession profession, int x, MerchantRecipe... offers) {
        return world.spawn(new Location(world, x, 64, 0), Villager.class, v -> {
            v.setProfession(profession);
            v.setRecipes(List.of(offers));
        });
    }

    protected static MerchantRecipe recipe(Material result, Material wants, int amount) {
        MerchantRecipe recipe = new MerchantRecipe(new ItemStack(result), 12);
        recipe.addIngredient(new ItemStack(wants, amount));
        return recipe;
    }

    protected static int wants(MerchantRecipe recipe) {
        return recipe.getIngredients().get(0).getAmount();
    }

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** An item's name (its type when it has none) followed by its lore lines, as plain text. */
    protected static List<String> text(ItemStack item) {
        List<String> out = new ArrayList<>();
        Component name = item.getItemMeta().displayName();
        out.add(name == null ? item.getType().name() : plain(name));
        item.getItemMeta().lore().forEach(line -> out.add(plain(line)));
        return out;
    }

    protected static void write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }
}
