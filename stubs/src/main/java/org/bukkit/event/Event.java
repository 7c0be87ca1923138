// Stand-in for the Bukkit server API's Event, for the srnkSMP stand-in server: the base of the events the host fires.
package org.bukkit.event;

public abstract class Event {
}
