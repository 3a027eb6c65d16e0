/*
 * Sets up the plugin. It reads a build flag from a bundled properties resource, loads the trade
 * catalogue, and builds the trade, protection and GUI services around one shared store. It then
 * registers the listeners and the command, and it saves restock cooldowns and the store on
 * shutdown. Premium features need both the build flag and the config to allow them. Other classes
 * reach the services through the getters, which return null until onEnable has run.
 */
package studio.quadanor.fairtrade;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import studio.quadanor.fairtrade.command.FairTradeCommand;
import studio.quadanor.fairtrade.gui.GuiListener;
import studio.quadanor.fairtrade.gui.GuiManager;
import studio.quadanor.fairtrade.listener.TradeListeners;
import studio.quadanor.fairtrade.trade.ProtectionService;
import studio.quadanor.fairtrade.trade.TradeService;
import studio.quadanor.fairtrade.trade.TradeStore;

public final class FairTradePlugin extends JavaPlugin {

    private boolean liteDist;
    private TradeStore store;
    private TradeService tradeService;
    private ProtectionService protection;
    private GuiManager guiManager;

    @Override
    public void onEnable() {
        // The flag is read first because isPremium depends on it, and isPremium decides listener
        // registration and the startup log line below.
        liteDist = loadDistFlag();

        saveDefaultConfig();
        store = new TradeStore(this);
        store.load();

        // All three services get the same store instance, so a catalogue edit made through one of
        // them is seen by the others.
        tradeService = new TradeService(this, store);
        protection = new ProtectionService(this, store);
        guiManager = new GuiManager(this, store);

        // Trade and GUI listeners always register; protection only listens when premium is on.
        getServer().getPluginManager().registerEvents(new TradeListeners(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        // This is decided once, at enable. Turning premium on later through reloadAll does not
        // register the protection listener, because reloadAll never touches listener registration.
        if (isPremium()) {
            getServer().getPluginManager().registerEvents(protection, this);
        }

        // Persist restock cooldowns every ~5 minutes so short restarts keep them.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> protection.getRestockLog().save(), 6000L, 6000L);

        // getCommand gives null when the command is not declared in the plugin descriptor; the
        // plugin still enables, just without a command.
        PluginCommand command = getCommand("fairtrade");
        if (command != null) {
            FairTradeCommand executor = new FairTradeCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        getLogger().info("FairTrade enabled: " + store.entryCount() + " trades catalogued, "
                + store.ruleCount() + " rules active, premium=" + isPremium());
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that threw before these fields were assigned. The
        // restock log is saved before the store.
        if (protection != null) protection.getRestockLog().save();
        if (store != null) store.save();
    }

    /** True when this is not the lite build and premium is enabled in the config. */
    public boolean isPremium() {
        // The lite build always wins. For example, liteDist true with premium.enabled true still
        // returns false. A missing config key counts as false.
        return !liteDist && getConfig().getBoolean("premium.enabled", false);
    }

    /** True when dist.properties marks this as the lite build. */
    public boolean isLiteDist() {
        return liteDist;
    }

    private boolean loadDistFlag() {
        // A missing resource, an IOException while reading, or a lite value other than a
        // case-insensitive "true" all give false, which means the full build.
        try (InputStream in = getResource("dist.properties")) {
            if (in == null) return false;
            Properties p = new Properties();
            p.load(in);
            return Boolean.parseBoolean(p.getProperty("lite", "false"));
        } catch (IOException e) {
            return false;
        }
    }

    public TradeStore getStore() {
        return store;
    }

    public TradeService getTradeService() {
        return tradeService;
    }

    public ProtectionService getProtection() {
        return protection;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    /** Reloads config and the catalogue in place. */
    public void reloadAll() {
        // Only the config and the catalogue are refreshed. The listeners and the executor set up
        // in onEnable stay as they were.
        reloadConfig();
        store.load();
    }
}
