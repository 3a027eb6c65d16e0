/*
 * The example start, on the stand-in server (Paper is served by no registry here). It boots a
 * server in the working folder with one world, loads the plug-in jar named on the command line as
 * a server loads one from its plugins folder, enables it, spawns a few merchants that acquire
 * natural trades, then runs each line typed on standard input as a console command, advancing the
 * server 20 ticks after each, until "stop" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        if (args.length != 1) {
            System.err.println("Usage: ExampleServer <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."));
        World world = server.createWorld("world");
        URL jar = new File(args[0]).toURI().toURL();
        JavaPlugin plugin = server.getPluginManager()
                .loadPlugin(new URLClassLoader(new URL[] {jar}, ExampleServer.class.getClassLoader()));
        server.getPluginManager().enablePlugin(plugin);

        AbstractVillager farmer = villager(world, 0, Villager.Profession.FARMER);
        farmer.acquireTrade(recipe(Material.EMERALD, 1, Material.WHEAT, 20));
        farmer.acquireTrade(recipe(Material.BREAD, 6, Material.EMERALD, 1));
        AbstractVillager librarian = villager(world, 16, Villager.Profession.LIBRARIAN);
        librarian.acquireTrade(recipe(Material.EMERALD, 1, Material.PAPER, 24));
        librarian.acquireTrade(recipe(Material.BOOK, 1, Material.EMERALD, 9));
        AbstractVillager trader = world.spawn(new Location(world, 32, 64, 0), WanderingTrader.class, t -> { });
        trader.acquireTrade(recipe(Material.FISHING_ROD, 1, Material.EMERALD, 3));
        server.getScheduler().tick(20);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.dispatchCommand(server.getConsoleSender(), line.trim().replaceFirst("^/", ""));
            }
            server.getScheduler().tick(20);
        }
        server.shutdown();
    }

    private static Villager villager(World world, int x, Villager.Profession profession) {
        return world.spawn(new Location(world, x, 64, 0), Villager.class, v -> v.setProfession(profession));
    }

    private static MerchantRecipe recipe(Material result, int amount, Material wants, int wantsAmount) {
        MerchantRecipe recipe = new MerchantRecipe(new ItemStack(result, amount), 12);
        recipe.addIngredient(new ItemStack(wants, wantsAmount));
        return recipe;
    }
}
