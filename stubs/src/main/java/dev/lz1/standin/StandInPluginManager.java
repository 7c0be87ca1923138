// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's PluginManager): registers listeners and fires events.
package dev.lz1.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Keeps the @EventHandler methods of registered listeners and calls them by priority, LOWEST first. */
final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, int priority) {
    }

    private final Logger logger;
    private final Predicate<String> enabledPlugins;
    private final List<Handler> handlers = new ArrayList<>();

    /** enabledPlugins tells whether a plugin of a name is loaded and enabled. */
    StandInPluginManager(Logger logger, Predicate<String> enabledPlugins) {
        this.logger = logger;
        this.enabledPlugins = enabledPlugins;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getDeclaredMethods()));
        methods.addAll(List.of(listener.getClass().getMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                logger.severe(plugin.getName() + " tried to register an invalid event handler: " + method);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0], annotation.priority().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabledPlugins.test(name);
    }

    /** Calls every handler that takes this kind of event, by priority; an exception is logged and the rest still run. */
    void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.eventType().isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(Level.SEVERE, "Could not call " + handler.method(), e);
            }
        }
    }

    /** Drops every handler of the plugin. */
    void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
