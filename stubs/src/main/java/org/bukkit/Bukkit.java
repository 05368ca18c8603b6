// Stand-in for the Paper API's Bukkit: answers for the running stand-in server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;

    private Bukkit() {
    }

    // The stand-in server hands over its parts when it starts.
    public static void setServer(PluginManager pluginManager, BukkitScheduler scheduler) {
        Bukkit.pluginManager = pluginManager;
        Bukkit.scheduler = scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
