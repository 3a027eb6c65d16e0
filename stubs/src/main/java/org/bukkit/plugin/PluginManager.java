/*
 * Stand-in for Paper's PluginManager. It loads a plug-in from the plugin.yml its class loader
 * holds (a jar from the plugins folder, or a classpath), enables and disables it, registers its
 * listeners' @EventHandler methods and calls them for an event in priority order.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Reads plugin.yml, creates the main class and declares the plug-in's commands. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            PluginDescriptionFile description =
                    new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getConstructor().newInstance();
            plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), loader);
            for (Map.Entry<String, String> command : description.getCommandPermissions().entrySet()) {
                server.registerCommand(new PluginCommand(command.getKey(), command.getValue()));
            }
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plug-in", e);
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Calls onDisable, then drops the plug-in's listeners and scheduled tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        enabled.remove(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : List.copyOf(enabled)) {
            disablePlugin(plugin);
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        // A stable sort, so handlers of one priority run in the order they were registered.
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** Runs each handler whose parameter takes the event; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.annotation().ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
