// Stand-in for the Paper API's Listener: marks a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
