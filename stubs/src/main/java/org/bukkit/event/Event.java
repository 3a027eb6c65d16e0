/*
 * Stand-in for Paper's Event. Every stand-in event can be cancelled, which is what the events the
 * plug-in handles have in common.
 */
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
