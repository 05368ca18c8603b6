// Stand-in for the Paper API's Location: the stand-in world has only the one place.
package org.bukkit;

public class Location {
}
